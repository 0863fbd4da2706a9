/*
 * Stand-in for the security module (HSM), a device that cannot be had here. It answers each line
 * "[CMD;BSkey;AKdata;]" that TcpIpComm sends with "[AP;AK<result>;]", where <result> is the data
 * XORed byte by byte with the key (both hexadecimal, the key repeated), in hexadecimal; a line
 * without them gets an empty result.
 *
 *   java -cp ... simulador.ModuloSeguridad [port]   (default 9300, on 127.0.0.1)
 */
package simulador;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ModuloSeguridad implements AutoCloseable {
	private final ServerSocket listener;

	public ModuloSeguridad(int port) throws Exception {
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "hsm");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		new ModuloSeguridad(args.length > 0 ? Integer.parseInt(args[0]) : 9300);
		System.out.println("Modulo de seguridad escuchando");
		Thread.currentThread().join();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	private void accept() {
		try {
			while (true) {
				Socket s = listener.accept();
				Thread t = new Thread(() -> serve(s), "hsm");
				t.setDaemon(true);
				t.start();
			}
		} catch (Exception e) {
			// the listener was closed
		}
	}

	private static void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.ISO_8859_1);
			for (String line; (line = in.readLine()) != null;) {
				out.print("[AP;AK" + result(line) + ";]\r\n");
				out.flush();
			}
		} catch (Exception e) {
			// the client closed the connection
		}
	}

	/** The AK field XORed with the BS field, both read as hexadecimal. */
	static String result(String line) {
		String key = "", data = "";
		for (String field : line.replace("[", "").replace("]", "").split(";")) {
			if (field.startsWith("BS")) key = field.substring(2);
			if (field.startsWith("AK")) data = field.substring(2);
		}
		StringBuilder out = new StringBuilder();
		int keyBytes = key.length() / 2;
		for (int i = 0; i + 1 < data.length(); i += 2) {
			int j = keyBytes == 0 ? 0 : (i / 2 % keyBytes) * 2;
			int k = keyBytes == 0 ? 0 : Integer.parseInt(key.substring(j, j + 2), 16);
			out.append(String.format("%02X", Integer.parseInt(data.substring(i, i + 2), 16) ^ k));
		}
		return out.toString();
	}

	public void close() throws Exception {
		listener.close();
	}
}
