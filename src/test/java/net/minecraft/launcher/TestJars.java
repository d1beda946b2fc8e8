package net.minecraft.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/**
 * Makes the jars that the tests verify and serve: plain ones, and ones signed with the key of a
 * PKCS12 keystore whose alias and password are both "publisher", as in stubs/publisher.p12.
 */
final class TestJars {
	static final File PUBLISHER = new File("stubs/publisher.p12");
	private static final char[] PASSWORD = "publisher".toCharArray();

	/** Writes a jar holding each name with the name itself as content, with a manifest if asked. */
	static File write(File jar, boolean withManifest, String... names) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		OutputStream file = new FileOutputStream(jar);
		try (JarOutputStream out = withManifest ? new JarOutputStream(file, manifest) : new JarOutputStream(file)) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
			}
		}
		return jar;
	}

	/** Returns a signed copy of the jar, beside it. */
	static File sign(File jar, File keystore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, PASSWORD);
		}
		CertPath chain = CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(store.getCertificateChain("publisher")));
		JarSigner signer = new JarSigner.Builder((PrivateKey) store.getKey("publisher", PASSWORD), chain).build();
		File signed = new File(jar.getParentFile(), "signed-" + jar.getName());
		try (ZipFile in = new ZipFile(jar); OutputStream out = new FileOutputStream(signed)) {
			signer.sign(in, out);
		}
		return signed;
	}

	/** Makes a keystore in the folder with a new key that is not the publisher's. */
	static File otherKeystore(File folder) throws Exception {
		File store = new File(folder, "other.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "publisher",
				"-alias", "publisher", "-dname", "CN=Other", "-keyalg", "RSA").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return store;
	}
}
