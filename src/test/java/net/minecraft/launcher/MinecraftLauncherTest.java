/*
 * Runs MinecraftLauncher the way an applet host does, init then run, and reads its log from the
 * TextArea that is its first component. Before each test, user.home moves into a temporary folder,
 * the static field workDir is set to null by reflection, and the HTTP proxy settings point at a
 * free local port. serve starts stubs/LaunchServer.java in a child JVM on that port, and tests
 * that skip it rely on nothing listening there. After each test every descendant process is killed
 * and the system properties are restored.
 */
package net.minecraft.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the applet as its host does, init then run, against stubs/LaunchServer.java on a free
 * port that the HTTP proxy setting points the loader's host name at.
 */
public class MinecraftLauncherTest {
	/**
	 * Built jar whose bytes the download test compares with the local copy; it must exist before
	 * the tests run.
	 */
	private static final File STAND_IN_LAUNCHER = new File("target/launcher.jar");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * JUnit creates a new instance for each test, so this clone holds the properties from before
	 * that test's setup.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();

	@Before
	public void useNewHomeAndProxy() throws Exception {
		System.setProperty("user.home", folder.newFolder("home").getPath());
		Field workDir = MinecraftLauncher.class.getDeclaredField("workDir");
		workDir.setAccessible(true);
		workDir.set(null, null);
		// Port 0 asks for a free port; the socket is closed when the try ends, so the port is free
		// for serve to bind, and with no server there the loader's connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
	}

	@After
	public void endChildProcesses() {
		// Covers children and their children: the server and any launched JVM, such as the one in
		// the timeout test, which sleeps for a minute after signalling.
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
		System.setProperties(saved);
	}

	private void serve(File jar) throws Exception {
		// Runs the server from source in a child JVM on the proxy port; stderr is merged so the
		// line read below still arrives if the server fails.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LaunchServer.java",
				System.getProperty("http.proxyPort"), jar.getPath()).redirectErrorStream(true).start();
		// Its first line says that it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	/**
	 * Each call builds a new launcher, so the second call in the download test starts afresh
	 * against the same home and server.
	 */
	private String run() {
		MinecraftLauncher launcher = new MinecraftLauncher();
		launcher.init();
		launcher.run();
		return ((TextArea) launcher.getComponent(0)).getText();
	}

	private File localCopy() {
		return new File(System.getProperty("user.home"), ".minecraft/launcher/launcher.jar");
	}

	/** Whether this JVM holds the file open, as /proc/self/fd shows on Linux. */
	private static boolean isOpen(File file) throws IOException {
		// Each entry links to a file this JVM has open; resolving both sides to canonical paths
		// makes the link compare equal to the file.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			if (descriptor.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadsVerifiesAndStartsTheLauncherThenKeepsAnUnchangedCopy() throws Exception {
		serve(STAND_IN_LAUNCHER);
		String log = run();
		assertTrue(log, log.contains(localCopy() + "\n"));
		assertTrue(log, log.contains("Downloaded size: " + STAND_IN_LAUNCHER.length() + "\n"));
		assertTrue(log, log.contains("Trying \"java\" with 1024MB ram\n"));
		// endsWith requires this line to be the last thing logged.
		assertTrue(log, log.endsWith("Verified! All is well!\n"));
		assertArrayEquals(Files.readAllBytes(STAND_IN_LAUNCHER.toPath()), Files.readAllBytes(localCopy().toPath()));
		// The loader must have closed the jar by the time run returns.
		assertFalse(isOpen(localCopy()));

		// The copy now exists, so its hash is logged; the server returns 304 when If-None-Match
		// equals the file's MD5.
		log = run();
		assertTrue(log, log.contains("Local hash: "));
		assertTrue(log, log.contains("Local file not modified\n"));
	}

	@Test
	public void startsTheLocalCopyWhenTheServerIsGone() throws Exception {
		localCopy().getParentFile().mkdirs();
		// No server is started, so the download fails and the existing copy must be used.
		Files.copy(STAND_IN_LAUNCHER.toPath(), localCopy().toPath());
		String log = run();
		assertTrue(log, log.contains("Failed to download file: java.net.ConnectException"));
		assertTrue(log, log.contains("Local file exists, ignore error\n"));
		assertTrue(log, log.endsWith("Verified! All is well!\n"));
	}

	@Test
	public void failsWithNeitherServerNorLocalCopy() {
		String log = run();
		// (?s) lets . cross newlines; [^\n]* keeps the FAIL message on one line, and that line
		// must end the log.
		assertTrue(log, log.matches("(?s).*\nFAIL: java\\.net\\.ConnectException[^\n]*\n"));
		assertFalse(log, log.contains("Launching JVM"));
	}

	@Test
	public void refusesAJarNotSignedByThePublisher() throws Exception {
		// The jar has a manifest and the class name the launcher starts, but no signature.
		serve(TestJars.write(folder.newFile("unsigned.jar"), true, "net/minecraft/LauncherFrame.class"));
		String log = run();
		assertTrue(log, log.contains("\nFAIL: java.lang.SecurityException: "));
		assertFalse(log, log.contains("Launching JVM"));
		assertFalse(isOpen(localCopy()));
	}

	@Test
	public void reportsALauncherThatNeverOpens() throws Exception {
		// Signed correctly but holds no class, so the launched JVM ends without printing the line
		// the loader waits for.
		serve(TestJars.sign(TestJars.write(folder.newFile("empty.jar"), true, "readme.txt"), TestJars.PUBLISHER));
		String log = run();
		assertTrue(log, log.contains("Failed to launch: end of stream\n"));
		assertTrue(log, log.endsWith("Failed! The new window never appeared\n"));
	}

	@Test
	public void waitsForTheNextAttemptAfterATimeout() throws Exception {
		// The first start never answers; each later one answers after a second and stays open.
		File source = new File(folder.newFolder("net", "minecraft"), "LauncherFrame.java");
		// createNewFile is true only on the first start, when the class path plus ".tried" does
		// not exist yet, so that start sleeps 60 s and later ones 1 s before printing
		// launchVerified.
		Files.writeString(source.toPath(), "package net.minecraft; public class LauncherFrame {"
				+ " public static void main(String[] args) throws Exception { Thread.sleep(new java.io.File("
				+ "System.getProperty(\"java.class.path\") + \".tried\").createNewFile() ? 60000 : 1000);"
				+ " System.out.println(\"launchVerified\"); Thread.sleep(60000); } }");
		// With no output directory the compiler writes the class beside its source in
		// net/minecraft, which the jar command picks up relative to the folder root.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		File jar = new File(folder.getRoot(), "slow.jar");
		assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
				"cf", jar.getPath(), "-C", folder.getRoot().getPath(), "net/minecraft/LauncherFrame.class"));
		serve(TestJars.sign(jar, TestJars.PUBLISHER));
		String log = run();
		// Expects the 1024MB attempt to time out and the next attempt, at 900MB, to succeed.
		assertTrue(log, log.contains("Trying \"java\" with 1024MB ram\nFailed to launch: timeout\n"
				+ "Trying \"java\" with 900MB ram\n\nVerified! All is well!\n"));
	}
}
