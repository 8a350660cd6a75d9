import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// Stand-in for the update server that Updates reads, reached as an HTTP proxy (http.proxyHost, http.proxyPort).
// Serves the folder's files by the request's path; NAME.enc, where the folder holds NAME, is NAME encrypted as FileDecryptor reads it; anything else is 404.
// Run, after the build: java -cp target/classes:target/test-classes UpdateServer PORT FOLDER
public class UpdateServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Update server stand-in on port " + server.getAddress().getPort() + ", serving " + args[1]);
	}

	public static HttpServer start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path folder) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
		Path plain = Paths.get(file.toString().replaceAll("\\.enc$", ""));
		byte body[] = null;
		try {
			if (Files.isRegularFile(file))
				body = Files.readAllBytes(file);
			else if (file.toString().endsWith(".enc") && Files.isRegularFile(plain))
				body = encrypt(Files.readAllBytes(plain));
		}
		catch (GeneralSecurityException ex) {
			throw new IOException(ex);
		}
		System.out.println(exchange.getRequestURI() + (body == null ? ": 404" : ": " + body.length + " bytes"));
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// The IV, then the cipher text
	private static byte[] encrypt(byte plain[]) throws GeneralSecurityException {
		byte body[] = new byte[FileDecryptor.IV_LENGTH + plain.length + FileDecryptor.TAG_BITS / 8];
		new SecureRandom().nextBytes(body);
		Cipher cipher = Cipher.getInstance(FileDecryptor.CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, FileDecryptor.KEY, new GCMParameterSpec(FileDecryptor.TAG_BITS, body, 0, FileDecryptor.IV_LENGTH));
		cipher.doFinal(plain, 0, plain.length, body, FileDecryptor.IV_LENGTH);
		return body;
	}
}
