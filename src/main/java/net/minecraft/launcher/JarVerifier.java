/*
 * Checks that every file in a JAR carries a certificate chain whose first certificate equals a
 * given X.509 certificate. The constructor opens the archive. verify first reads each
 * non-directory entry to its end, then inspects each entry's certificates. isSignatureRelated
 * exempts the manifest and signature files in META-INF from needing a signature. getAChain splits
 * an entry's flat certificate array into consecutive chains. Failure is reported only by throwing
 * SecurityException, so a normal return means the archive passed.
 */
package net.minecraft.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

final class JarVerifier {
	/**
	 * The open archive, used by verify and closed by close, or else in finalize.
	 */
	private JarFile jarFile = null;

	/**
	 * Ouvre le JAR a verifier.
	 */
	JarVerifier(File jar) throws IOException {
		this.jarFile = new JarFile(jar);
	}

	/**
	 * Verifie le jar par rapport au certificat. Cela lit tous les fichiers et verifie que tous les fichiers hors manifeste et fichiers de signature de META-INF sont signes par le certificat specifie.
	 * 
	 * Une SecurityException est envoyee si l'operation echoue. Si il se complete correctement, c'est verifie.
	 * 
	 * @param certificate
	 *            le certificat par lequel le jar devrait etre signe.
	 */
	public void verify(X509Certificate certificate) throws IOException,
			CertificateEncodingException {
		Certificate[] certificates;
		// Holds every non-directory entry from the first pass, so the second pass inspects exactly
		// the entries that were fully read.
		Vector<JarEntry> verified = new Vector<JarEntry>();

		Manifest man = jarFile.getManifest();
		// An archive with no manifest is rejected before any entry is read.
		if (man == null) {
			throw new SecurityException("The provider is not signed");
		}

		byte[] buffer = new byte[8192];

		// Parcourez le fichier et notez les signatures
		Enumeration<JarEntry> entries = jarFile.entries();

		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();

			// Ignore les repertoires
			if (entry.isDirectory())
				continue;

			// Unzip le fichier
			verified.addElement(entry);
			// Each entry must be read to its end because JarEntry.getCertificates only returns
			// certificates after that. A digest mismatch raises SecurityException during the read
			// itself.
			InputStream zipStream = jarFile.getInputStream(entry);

			// Verify le fichier.
			while (zipStream.read(buffer, 0, buffer.length) != -1) {
				// Nous n'avons pas vraiment besoin de faire quoi que ce soit
			}

			zipStream.close();
		}

		Enumeration<JarEntry> checkEntries = verified.elements();

		while (checkEntries.hasMoreElements()) {
			JarEntry entry = checkEntries.nextElement();

			certificates = entry.getCertificates();

			// Entries with no certificates pass only if they are the manifest or signature files.
			if (certificates == null || certificates.length == 0) {
				if (!isSignatureRelated(entry.getName())) {
					throw new SecurityException(
							"The provider has unsigned class files.");
				}
			} else {
				// Verifie qu'une des chaines de certificats commence par le certificat attendu
				boolean signedAsExpected = false;
				// Index into the flat certificate array where the next chain begins.
				int start = 0;
				X509Certificate[] chain;
				while( (chain = getAChain(certificates, start)) != null){
					// Only the first certificate of each chain is compared. Example: for [A, B,
					// C], where B's subject is A's issuer and C is unrelated, the chains are [A,
					// B] and then [C]; start goes 0, 2, 3, and then getAChain returns null.
					if (chain[0].equals(certificate)) {
						signedAsExpected = true;
						break;
					}
					start += chain.length;
				}
				
				if (!signedAsExpected) {
					throw new SecurityException(
							"The provider is not signed by a trusted signer");
				}
			}
		}
		
		//Our jar is ok
	}
	/**
	 * Indique si l'entree est le manifeste ou un fichier de signature de META-INF.
	 */
	private static boolean isSignatureRelated(String name) {
		// Upper-casing with a fixed locale makes the name checks case-insensitive whatever the
		// default locale is.
		String upper = name.toUpperCase(Locale.ENGLISH);
		if (!upper.startsWith("META-INF/")) {
			return false;
		}
		String file = upper.substring("META-INF/".length());
		// Only direct children of META-INF count, so "META-INF/sub/X.SF" returns false.
		if (file.indexOf('/') >= 0) {
			return false;
		}
		// Example: "meta-inf/cert.rsa" becomes "CERT.RSA", which ends with ".RSA" and returns
		// true.
		return file.equals("MANIFEST.MF") || file.endsWith(".SF")
				|| file.endsWith(".DSA") || file.endsWith(".RSA")
				|| file.endsWith(".EC") || file.startsWith("SIG-");
	}

	/**
	 * Renvoie la chaine de certificats X.509 qui commence a startIndex, ou null s'il n'y en a plus.
	 */
	private static X509Certificate[] getAChain(Certificate[] certificates, int startIndex) {
		// A null return past the end of the array ends the chain loop in verify.
		if (startIndex > certificates.length - 1)
			return null;
		int i;
		// Recherchez jusqu'a la premiere fin d'une chaine
		for (i = startIndex; i < certificates.length - 1; i++) {
			// The chain continues while the next certificate's subject equals the current one's
			// issuer. At the first mismatch, i is the chain's last index.
			if (!((X509Certificate) certificates[i + 1]).getSubjectDN().equals(
					((X509Certificate) certificates[i]).getIssuerDN())) {
				break;
			}
		}
		// Creez une chaine
		X509Certificate[] ret = new X509Certificate[i - startIndex + 1];
		for (int j = 0; j < ret.length; j++) {
			ret[j] = (X509Certificate) certificates[startIndex + j];
		}
		return ret;
	}
	
	/**
	 * Ferme le JAR, et les flux de ses entrees.
	 */
	void close() throws IOException {
		jarFile.close();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closes the archive if close was never called.
		jarFile.close();
	}
	
}
