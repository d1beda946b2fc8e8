/*
 * Checks that MinecraftLauncher.getWorkingDirectory picks a directory under user.home from os.name
 * and creates it. directoryOn sets both properties, calls it and asserts that the result is a
 * directory. After each test the system properties are restored from the copy taken when the
 * instance was built.
 */
package net.minecraft.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkingDirectoryTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private final Properties saved = (Properties) System.getProperties().clone();

	@After
	public void restoreProperties() {
		System.setProperties(saved);
	}

	private File directoryOn(String osName) {
		System.setProperty("os.name", osName);
		System.setProperty("user.home", home.getRoot().getPath());
		File directory = MinecraftLauncher.getWorkingDirectory("app");
		assertTrue(directory + " was not created", directory.isDirectory());
		return directory;
	}

	@Test
	public void followsTheRuleOfEachPlatform() {
		File root = home.getRoot();
		assertEquals(new File(root, ".app"), directoryOn("Linux"));
		assertEquals(new File(root, ".app"), directoryOn("SunOS"));
		assertEquals(new File(root, "Library/Application Support/app"), directoryOn("Mac OS X"));
		// The Windows case expects the home folder, which this test only checks with APPDATA
		// unset, so a host that sets it fails here.
		assertNull(System.getenv("APPDATA"));
		assertEquals(new File(root, ".app"), directoryOn("Windows 10"));
		// A name matching no known platform gets a plain folder with no leading dot.
		assertEquals(new File(root, "app"), directoryOn("Plan 9"));
	}
}
