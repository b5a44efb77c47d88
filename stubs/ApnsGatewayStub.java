/*
 * Stand-in for Apple's push gateway (APNs), which can't be reached here: not Apple's server, only
 * enough of it to see what the push tab sends. A TLS server on 127.0.0.1 (port 2195 unless one is
 * given) with a self-signed key that keytool makes at start, asking no client certificate. It reads
 * the binary notification frames (command 0, and command 1 with its identifier and expiry) and
 * prints one line per notification: the device token in hex and the payload. It answers nothing.
 *
 * Run: java stubs/ApnsGatewayStub.java [port]
 * The program reaches it by the gateway's names through stubs/hosts: -Djdk.net.hosts.file=stubs/hosts
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class ApnsGatewayStub {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2195;
		char[] password = "gateway".toCharArray();
		File keystoreFile = new File(Files.createTempDirectory("apns-stub").toFile(), "gateway.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "gateway", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystoreFile.getPath(), "-storepass", new String(password))
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystoreFile)) {
			keystore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keystore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50,
				InetAddress.getByName("127.0.0.1"));
		server.setNeedClientAuth(false);
		System.out.println("APNs stand-in listening on 127.0.0.1:" + port);
		while (true) {
			final Socket socket = server.accept();
			new Thread(() -> readNotifications(socket)).start();
		}
	}

	private static void readNotifications(Socket socket) {
		try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (true) {
				int command = in.read();
				if (command == 1) {
					in.readInt(); // identifier
					in.readInt(); // expiry
				} else if (command != 0) {
					return; // end of stream, or a frame this stand-in does not read
				}
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				StringBuilder hex = new StringBuilder();
				for (byte b : token) {
					hex.append(String.format("%02x", b));
				}
				System.out.println("token=" + hex + " payload=" + new String(payload, StandardCharsets.UTF_8));
			}
		} catch (EOFException e) {
		} catch (Exception e) {
			System.out.println("connection error: " + e);
		}
	}
}
