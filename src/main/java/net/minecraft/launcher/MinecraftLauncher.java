/*
 * An applet that downloads a launcher JAR into a per-user working directory, checks its signature
 * against a bundled certificate, and starts it in a separate JVM, logging each step to a text
 * area. start spawns one worker thread running run, which calls download with the local file's MD5
 * as an entity tag, then verify through JarVerifier, then startSecondJVM. startSecondJVM tries
 * combinations of Java path, executable and heap size through attemptStart. attemptStart and the
 * thread started by pipe share the volatile result and exception fields: the pipe thread sets
 * result from the child's output, while attemptStart polls it.
 */
package net.minecraft.launcher;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class MinecraftLauncher extends Applet implements Runnable {
	//Cet applet est un lanceur d'outils qui verifie et lance le vrai lanceur
	
	//Ces valeurs sont utilisees pour le systeme operateur
	private static final int linux = 0;
	private static final int solaris = 1;
	private static final int windows = 2;
	private static final int macos = 3;
	private static final int unknown = 4;
	
	//Le lanceur lui-meme renvoie ces valeurs quand il essaye de lancer java
	private static final int RESULT_NONE = -1;
	private static final int RESULT_OK = 0;
	private static final int RESULT_END = 1;
	private static final int RESULT_EXCEPTION = 2;
	
	//Quand ca lance une JVM en cascade, ca va essayer chaque combinaison
	private int[] memorySizes = new int[] { 1024, 900, 600 };
	private String[] javaExecutables = new String[] { "javaw", "java" };
	/**
	 * An empty first path leaves the executable to be found through the system path.
	 * startSecondJVM fills the second path with the running JVM's bin directory.
	 */
	private String[] paths = new String[] { "", "" };
	
	private static final long serialVersionUID = 1L;
	private Label label;
	private TextArea text;
	/**
	 * Cached by the no-argument getWorkingDirectory after the first call.
	 */
	private static File workDir = null;
	/**
	 * Makes repeated applet start calls spawn only one worker thread.
	 */
	private boolean started = false;
	
	/**
	 * Volatile because the pipe thread writes it while attemptStart polls it on the worker thread.
	 */
	private volatile int result = RESULT_NONE;
	private volatile Throwable exception;
	/**
	 * Counts attempts, so the pipe thread of an earlier attempt no longer sets result.
	 */
	private volatile int attempt = 0;
	
	//Obtient le repertoire de travail
	public static File getWorkingDirectory() {
		// Lazily initialised without synchronisation.
		if (workDir == null) {
			workDir = getWorkingDirectory("minecraft");
		}
		
		return workDir;
	}
	
	public static File getWorkingDirectory(String applicationName) {
		String userHome = System.getProperty("user.home", ".");
		File workingDirectory;
		
		//Verifie le systeme de l'utilisateur
		switch (getPlatform()) {
			case linux:
			case solaris:
				// Example: home "/home/u" and name "app" give "/home/u/.app".
				workingDirectory = new File(userHome, '.' + applicationName + '/');
				break;
			case windows:
				// Falls back to the home directory when APPDATA is unset.
				String applicationData = System.getenv("APPDATA");
				if (applicationData != null) {
					workingDirectory = new File(applicationData, "." + applicationName + '/');
				} else {
					workingDirectory = new File(userHome, '.' + applicationName + '/');
				}
				break;
			case macos:
				workingDirectory = new File(userHome, "Library/Application Support/" + applicationName);
				break;
			default:
				workingDirectory = new File(userHome, applicationName + '/');
		}
		
		//Creez le repertoire de travail
		if (!workingDirectory.exists() && !workingDirectory.mkdirs()) {
			throw new RuntimeException("The working directory could not be created: " + workingDirectory);
		} else {
			return workingDirectory;
		}
	}
	
	private static int getPlatform() {
		// Substring tests run in order and the first match wins. Any name containing "win" maps to
		// windows before the other tests run.
		String osName = System.getProperty("os.name").toLowerCase();
		
		if (osName.contains("win")) {
			return windows;
		} else if (osName.contains("mac")) {
			return macos;
		} else if (osName.contains("solaris")) {
			return solaris;
		} else if (osName.contains("sunos")) {
			return solaris;
		} else if (osName.contains("linux")) {
			return linux;
		} else if (osName.contains("unix")) {
			return linux;
		} else {
			return unknown;
		}
	}
	
	/**
	 * Reads the stream to its end into memory and closes it. Here it loads the certificate
	 * resource.
	 */
	private byte[] read(InputStream inputStream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		//Buffer de 1024 octets
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		
		//Lis les donnees jusqu'a ce que nous avons trouve la fin du flux
		while (bytesRead != -1) {
			bytesRead = inputStream.read(buffer);
			
			//Si nous avons des donnees
			if (bytesRead != -1) {
				output.write(buffer, 0, bytesRead);
			}
		}
		
		//ferme les flux
		inputStream.close();
		output.close();
		
		return output.toByteArray();
	}
	
	private void attemptStart(String javaPath, String classPath, int ramSize) {
		//Construit la ligne de commande
		ArrayList<String> params = new ArrayList<String>();
		params.add(javaPath);
		// Equal -Xmx and -Xms values fix the child's heap at ramSize megabytes.
		params.add("-Xmx" + ramSize + "m");
		params.add("-Xms" + ramSize + "m");
		params.add("-cp");
		params.add(classPath);
		
		//Desactive toutes les derniers OpenGL et d'autres trucs
		params.add("-Dsun.java2d.noddraw=true");
		params.add("-Dsun.java2d.d3d=false");
		params.add("-Dsun.java2d.opengl=false");
		params.add("-Dsun.java2d.pmoffscreen=false");
		
		//Classe principale du vrai lanceur
		params.add("net.minecraft.LauncherFrame");
		
		//Construit le processus
		ProcessBuilder builder = new ProcessBuilder(params);
		log("Trying \"" + javaPath + "\" with " + ramSize + "MB ram");
		
		//Fusionne la sortie d'erreur avec la sortie standard
		builder.redirectErrorStream(true);
		// Reset before starting, so a value left by a previous attempt cannot end this attempt's
		// wait early.
		synchronized (this) {
			attempt++;
			result = RESULT_NONE;
		}
		Process process = null;
		try {
			process = builder.start();
			
			process.getOutputStream();
			
			//Lis la sortie du processus dans un autre thread
			pipe(process.getInputStream(), System.out);
			
			int waited = 0;
			
			//Attendez pour le launcherFrame ou un arret (5 secondes au plus)
			while (result == RESULT_NONE && waited < 5000) {
				waited += 10;
				Thread.sleep(10);
			}
		} catch (Exception thrownexception) {
			result = RESULT_EXCEPTION;
			exception = thrownexception;
			thrownexception.printStackTrace();
		} finally {
			// The child is kept only when it reported success; on timeout, end of output or an
			// exception it is destroyed.
			if (result != RESULT_OK && process != null) {
				process.destroy();
			}
		}
		
		if (result == RESULT_EXCEPTION) {
			log("Failed to launch: " + exception.toString());
		} else if (result == RESULT_NONE) {
			log("Failed to launch: timeout");
		} else if (result == RESULT_END) {
			log("Failed to launch: end of stream");
		}
	}
	
	public void startSecondJVM(File minecraft) throws Exception {
		String sourcePath = minecraft.getAbsolutePath();
		
		//Configurer des Java
		String seperator = System.getProperty("file.separator");
		// The trailing separator lets paths[1] plus "java" form a full executable path under the
		// running JVM's home.
		paths[1] = System.getProperty("java.home") + seperator + "bin" + seperator;
		
		//Essayez chaque path, chaque memoire, chaque exe
		for (int path = 0; path < paths.length; path++) {
			for (int exe = 0; exe < javaExecutables.length; exe++) {
				for (int memory = 0; memory < memorySizes.length; memory++) {
					int ramSize = memorySizes[memory];
					attemptStart(paths[path] + javaExecutables[exe], sourcePath, ramSize);
					
					//Si il peut le lancer, fermez tout sans qu'une erreur survienne
					if (result == RESULT_OK) {
						return;
					}
				}
			}
		}
	}
	
	private void pipe(final InputStream src, final PrintStream out) {
		final int own = attempt;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader buffer = new BufferedReader(new InputStreamReader(src));
					String line = "";
					
					while ((line = buffer.readLine()) != null) {
						System.out.println(line);
						
						// Seeing the marker line "launchVerified" in the child's output sets
						// success.
						if (line.equals("launchVerified")) {
							setResult(own, RESULT_OK, null);
						}
					}
					
					// The end of the child's output overwrites any earlier value with RESULT_END.
					setResult(own, RESULT_END, null);
				} catch (Throwable t) {
					setResult(own, RESULT_EXCEPTION, t);
				}
			}
		});
		
		// A daemon thread, so it does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}
	
	private synchronized void setResult(int forAttempt, int value, Throwable thrown) {
		// A pipe thread left from an earlier attempt changes nothing.
		if (forAttempt == attempt) {
			exception = thrown;
			result = value;
		}
	}
	
	@Override
	public void init() {
		setLayout(new BorderLayout());
		
		//Zone de texte du journal
		text = new TextArea();
		text.setEditable(false);
		text.setFont(new Font("monospaced", Font.PLAIN, 12));
		
		//Affiche l'en-tete
		log("Minecraft Launcher Loader 3.0");
		log("-----------------------------");
		log("");
		log("Running tests..");
		log("");
		
		add(text, BorderLayout.CENTER);
	}
	
	@Override
	public synchronized void start() {
		//Cela le place en route le programme
		if (started)
			return;
		// Set inside the synchronized method, so concurrent start calls cannot both pass the
		// check.
		started = true;
		
		new Thread(this).start();
	}
	
	private String getMd5Hash(File file) throws IOException, NoSuchAlgorithmException {
		// A null return makes download send no If-None-Match header.
		if (!file.exists()) {
			return null;
		}
		
		DigestInputStream digest = null;
		
		//Obtient le digest
		MessageDigest digester = MessageDigest.getInstance("MD5");
		
		//Ouvre le fichier
		InputStream fis = new FileInputStream(file);
		
		try {
			//Digests le flux
			digest = new DigestInputStream(fis, digester);
			
			//Lecture des bytes
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// Reading through the DigestInputStream feeds every byte to digester; the data itself
			// is discarded.
			while (bytesRead != -1) {
				bytesRead = digest.read(buffer);
			}
		} finally {
			fis.close();
		}
		
		//Obtenez le resultat
		byte[] md5 = digester.digest();
		
		//Passez de byte en hexadecimal
		BigInteger bigInt = new BigInteger(1, md5);
		return String.format("%032x", bigInt);
	}
	
	private void download(String source, File dest, String hash) throws IOException {
		// Fait le storage de l'url
		URL url = new URL(source);
		
		// Ouvre la connexion
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		
		// Si ce n'est pas vide, attribuez la propriete de l'etiquette de l'entite
		if (hash != null) {
			log("Local hash: " + hash);
			// The local hash serves as the entity tag. A 304 reply keeps the existing file
			// untouched.
			connection.setRequestProperty("If-None-Match", hash);
		}
		
		// Se connecte au serveur
		connection.connect();
		
		// Verifie si le fichier local n'a pas ete modifie
		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			log("Local file not modified");
			return;
		}
		
		// Obtient le stream et recois l'information
		InputStream inputStream = connection.getInputStream();
		
		// Cela s'ouvre pour le ficher, et le remplace si il existe deja
		// The new content goes to a file beside dest, which replaces dest only once complete.
		File part = new File(dest.getPath() + ".part");
		if (part.exists()) {
			// A part left by a failed download is removed before the new content is written.
			part.delete();
		}
		
		OutputStream outputStream = new FileOutputStream(part, false);
		try {
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while (bytesRead != -1) {
				bytesRead = inputStream.read(buffer);
				if (bytesRead != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}
		} finally {
			//Ferme les canaux
			outputStream.close();
			inputStream.close();
		}
		// A connection closed early can end the stream with no error.
		long length = connection.getContentLengthLong();
		if (length >= 0 && part.length() != length) {
			throw new IOException("Download ended after " + part.length() + " of " + length + " bytes");
		}
		Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	private void verify(File original) throws MalformedURLException, IOException, CertificateException {
		JarVerifier verifier = new JarVerifier(original);
		try {
			// A failed check surfaces as SecurityException, which run's catch logs as FAIL.
			verifier.verify(setupProviderCert());
		} finally {
			verifier.close();
		}
	}
	
	private X509Certificate setupProviderCert() throws IOException, CertificateException {
		X509Certificate cert = null;
		
		// Obtient la fabrique de certificats
		CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
		
		// Lit le certificat
		ByteArrayInputStream byteinputstream = new ByteArrayInputStream(read(MinecraftLauncher.class.getResourceAsStream("/mojang.cert")));
		
		// Genere le certificat
		cert = (X509Certificate) certificatefactory.generateCertificate(byteinputstream);
		
		// Ferme le flux
		byteinputstream.close();
		
		return cert;
	}
	
	@Override
	public void run() {
		try {
			log("Finding minecraft launcher file..");
			File dir = new File(getWorkingDirectory(), "launcher");
			dir.mkdirs();
			File dest = new File(dir, "launcher.jar");
			log(dest.toString());
			
			String launcherUrl = "http://launch.minecraft.net/mclauncher.jar";
			log("Downloading mclaunchtest.jar..");
			try {
				// Downloading is conditional on the hash of any local copy, so an unchanged file
				// is not transferred again.
				download(launcherUrl, dest, getMd5Hash(dest));
			} catch (Exception downloadError) {
				log("Failed to download file: " + downloadError);

				//Si le fichier existe localement, ne tenez pas compte de l'erreur
				if(dest.exists()){
					log("Local file exists, ignore error");
				}else{
					throw downloadError;
				}
			}
			log("Downloaded size: " + dest.length());
			
			log("Verifying file..");
			verify(dest);
			
			log("Launching JVM..");
			startSecondJVM(dest);
			log("");
			
			// result holds the last attempt's outcome after startSecondJVM returns or runs out of
			// combinations.
			if (result == RESULT_OK) {
				log("Verified! All is well!");
			} else {
				log("Failed! The new window never appeared");
			}
		} catch (Exception e) {
			log("");
			log("FAIL: " + e.toString());
			e.printStackTrace();
		}
	}
	
	private void log(String line) {
		// Called from init and from the worker thread alike.
		text.append(line + "\n");
		// Moves the caret to the end so the newest line stays visible.
		text.setCaretPosition(text.getText().length() - 1);
	}
	
}
