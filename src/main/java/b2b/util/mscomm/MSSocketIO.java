/*
 * Wraps one socket in an ISO-8859-1 line reader and writer. The connection opens in the
 * constructor, and close must be called to release it.
 */
package b2b.util.mscomm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Una conexion TCP que intercambia lineas de texto (terminadas en fin de linea).
 */
public class MSSocketIO {
	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	public MSSocketIO(String host, int puerto) throws Exception {
		socket = new Socket(host, puerto);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.ISO_8859_1);
	}

	public void writeLine(String linea) {
		// Sends CR LF explicitly, because println would use the platform's own line separator.
		out.print(linea + "\r\n");
		out.flush();
	}

	/** La siguiente linea, esperando a lo sumo milis; null si el otro lado cerro la conexion. */
	public String readLine(int milis) throws Exception {
		// The timeout is set again on every read. When it runs out the read throws
		// SocketTimeoutException, and 0 means wait with no limit.
		socket.setSoTimeout(milis);
		return in.readLine();
	}

	public void close() throws Exception {
		// Closing the socket also closes the reader and writer built on its streams.
		socket.close();
	}
}
