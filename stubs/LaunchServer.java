/*
 * Stand-in for the download server, which can't be had here. Run as
 * "java stubs/LaunchServer.java PORT FILE": it listens on 127.0.0.1:PORT (0 picks a free port,
 * which its first line names) and serves FILE at /mclauncher.jar to requests that a proxy setting
 * points at it. A request whose If-None-Match equals FILE's MD5, as the loader's getMd5Hash writes
 * it, gets 304 with no body; any other path gets 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LaunchServer {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path file = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(exchange, file));
		server.start();
		System.out.println("Serving " + file + " at /mclauncher.jar on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void serve(HttpExchange exchange, Path file) throws IOException {
		try (exchange) {
			if (!exchange.getRequestURI().getPath().equals("/mclauncher.jar")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file);
			if (md5(body).equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				exchange.sendResponseHeaders(304, -1);
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
