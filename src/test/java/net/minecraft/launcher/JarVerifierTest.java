/*
 * Tests that JarVerifier accepts a jar signed with the publisher keystore and rejects jars that
 * are unsigned, have no manifest, are signed by another key or were altered after signing. Each
 * test builds its jars with TestJars in a temporary folder for that test. verify loads the X.509
 * certificate from the classpath and passes it to JarVerifier.verify. assertRejected expects a
 * SecurityException and checks its message when one is given.
 */
package net.minecraft.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarVerifierTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Verifies the jar against the certificate that the loader bundles, as its verify does. */
	private void verify(File jar) throws Exception {
		// The leading slash makes the resource path absolute, so it is looked up at the classpath
		// root and not beside the class's package; the cast holds because an X.509 factory yields
		// X509Certificate objects.
		X509Certificate publisher = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(MinecraftLauncher.class.getResourceAsStream("/mojang.cert"));
		new JarVerifier(jar).verify(publisher);
	}

	/**
	 * Passes only when verify throws SecurityException; fail throws AssertionError, which this
	 * catch does not take, and any other exception goes up as a test error; a null message skips
	 * the message check.
	 */
	private void assertRejected(File jar, String message) throws Exception {
		try {
			verify(jar);
			fail("accepted " + jar.getName());
		} catch (SecurityException e) {
			if (message != null) {
				assertEquals(message, e.getMessage());
			}
		}
	}

	@Test
	public void acceptsAJarSignedByThePublisher() throws Exception {
		verify(TestJars.sign(TestJars.write(folder.newFile("a.jar"), true, "a/A.class"), TestJars.PUBLISHER));
	}

	@Test
	public void rejectsUnsignedForeignAndAlteredJars() throws Exception {
		assertRejected(TestJars.write(folder.newFile("unsigned.jar"), true, "a/A.class"),
				"The provider has unsigned class files.");
		// Without a manifest the jar has no place for signature data, and the expected message
		// differs from the unsigned case above.
		assertRejected(TestJars.write(folder.newFile("bare.jar"), false, "a/A.class"), "The provider is not signed");
		// The other keystore uses the same alias and password, so sign can load it; only the key
		// differs.
		assertRejected(TestJars.sign(TestJars.write(folder.newFile("other.jar"), true, "a/A.class"),
				TestJars.otherKeystore(folder.getRoot())), "The provider is not signed by a trusted signer");

		File signed = TestJars.sign(TestJars.write(folder.newFile("b.jar"), true, "a/A.class"), TestJars.PUBLISHER);
		File altered = folder.newFile("altered.jar");
		// Copies every entry, including the signature files, under the same names but replaces the
		// class's bytes, so the signature is still there but no longer matches; a fresh ZipEntry
		// drops the old size and CRC so the new bytes can be written.
		try (ZipFile in = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(altered))) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(entry.getName().equals("a/A.class") ? "changed".getBytes("UTF-8")
						: in.getInputStream(entry).readAllBytes());
			}
		}
		assertRejected(altered, null);
	}
}
