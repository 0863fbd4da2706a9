/*
 * Opens a loopback connection and exchanges length-prefixed messages: each request goes out after
 * a 2-byte big-endian length, and the reply is read as exactly the number of bytes its own 2-byte
 * header announces.
 */
package b2b.platform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A terminal that frames each message with a 2-byte binary length, as SourceHeader(2) does.
 */
public class Terminal implements AutoCloseable {
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public Terminal(int port) throws Exception {
		socket = new Socket("127.0.0.1", port);
		// A 20-second read timeout makes a silent peer fail the test instead of hanging it.
		socket.setSoTimeout(20000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	public byte[] exchange(byte[] request) throws Exception {
		out.writeShort(request.length);
		out.write(request);
		out.flush();
		byte[] reply = new byte[in.readUnsignedShort()];
		in.readFully(reply);
		return reply;
	}

	public String exchange(String request) throws Exception {
		// ISO-8859-1 maps each byte to one character and back, so any byte value survives the
		// round trip.
		return new String(exchange(request.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
	}

	public void close() throws Exception {
		socket.close();
	}
}
