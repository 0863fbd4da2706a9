/*
 * Stand-in for the outside authorizing host, a server that cannot be had here. It listens on three
 * loopback ports, one for each way the connectors frame their messages, and answers every request
 * with a reply computed from it: the request's own fields as the response message its definition
 * names (0210 for 0200), with response code 00 (b039) and an approval code (b038) derived from the
 * card number, amount and audit number.
 *   ISO port:    2-byte binary length, then an ISO-8583 message (config/iso8583.xml); the
 *                connection stays open for as many requests as come.
 *   serial port: 2-byte binary length, then a serialized IsoCmdTransport, answered the same way.
 *   line port:   an ISO-8583 message ending in CR LF, answered the same way; one per connection.
 * On its standard input, the line "no-solicitado" sends one unsolicited 0210 on every open ISO or
 * serial connection, and "cerrar" closes them.
 *
 *   java -cp ... simulador.HostAutorizador [isoPort [serialPort [linePort [definition]]]]
 *   (defaults 9200 9201 9202 config/iso8583.xml)
 */
package simulador;

import b2b.formatters.hibrido.Formatter;
import b2b.platform.base.IsoCmd;
import b2b.platform.base.IsoCmdTransport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HostAutorizador implements AutoCloseable {
	private final String definition;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final List<Socket> open = new ArrayList<Socket>();

	public HostAutorizador(int isoPort, int serialPort, int linePort, String definition) throws Exception {
		this.definition = definition;
		listen(isoPort, "iso");
		listen(serialPort, "serial");
		listen(linePort, "linea");
	}

	public static void main(String[] args) throws Exception {
		HostAutorizador host = new HostAutorizador(args.length > 0 ? Integer.parseInt(args[0]) : 9200,
				args.length > 1 ? Integer.parseInt(args[1]) : 9201, args.length > 2 ? Integer.parseInt(args[2]) : 9202,
				args.length > 3 ? args[3] : "config/iso8583.xml");
		System.out.println("Host autorizador escuchando");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("no-solicitado")) host.noSolicitado();
			if (line.trim().equals("cerrar")) host.cerrar();
		}
		Thread.currentThread().join();
	}

	private void listen(int port, final String kind) throws Exception {
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		listeners.add(listener);
		thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = listener.accept();
						thread(new Runnable() {
							public void run() {
								serve(s, kind);
							}
						});
					}
				} catch (Exception e) {
					// the listener was closed
				}
			}
		});
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "host");
		t.setDaemon(true);
		t.start();
	}

	private Formatter formatter() throws Exception {
		Formatter fmt = new Formatter();
		try (InputStream in = new FileInputStream(definition)) {
			fmt.setXMLFile(in);
		}
		return fmt;
	}

	private void serve(Socket s, String kind) {
		try {
			Formatter fmt = formatter();
			DataInputStream in = new DataInputStream(s.getInputStream());
			if (kind.equals("linea")) {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				byte[] chunk = new byte[2048];
				while (!endsWithCrLf(request.toByteArray())) {
					int n = in.read(chunk);
					if (n < 0) return;
					request.write(chunk, 0, n);
				}
				byte[] frame = request.toByteArray();
				byte[] reply = answer(fmt, Arrays.copyOf(frame, frame.length - 2));
				byte[] line = Arrays.copyOf(reply, reply.length + 2);
				line[reply.length] = 0x0D;
				line[reply.length + 1] = 0x0A;
				s.getOutputStream().write(line);
				s.close();
				return;
			}
			synchronized (open) {
				open.add(s);
			}
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				write(s, kind.equals("iso") ? answer(fmt, frame) : answerSerial(frame));
			}
		} catch (Exception e) {
			// the connector closed the connection
		} finally {
			synchronized (open) {
				open.remove(s);
			}
			try {
				s.close();
			} catch (Exception ignored) {
			}
		}
	}

	private static boolean endsWithCrLf(byte[] b) {
		return b.length >= 2 && b[b.length - 2] == 0x0D && b[b.length - 1] == 0x0A;
	}

	private static void write(Socket s, byte[] frame) throws Exception {
		synchronized (s) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeShort(frame.length);
			out.write(frame);
			out.flush();
		}
	}

	/** The request approved: its fields as its response message, with b038 and b039. */
	private static void approve(IsoCmd ic) {
		String seed = ic.getString("b002") + "|" + ic.getString("b004") + "|" + ic.getString("b011");
		ic.addField("b038", String.format("%06d", Math.floorMod(seed.hashCode(), 1000000)));
		ic.addField("b039", "00");
		System.out.println("Host autorizador: aprobado b011=" + ic.getString("b011") + " b038=" + ic.getString("b038"));
	}

	private static byte[] answer(Formatter fmt, byte[] request) throws Exception {
		IsoCmd ic = fmt.decode(request);
		approve(ic);
		return fmt.encode(ic, ic.getMsgIdResponse());
	}

	private static byte[] answerSerial(byte[] request) throws Exception {
		IsoCmdTransport ic = (IsoCmdTransport) new ObjectInputStream(new ByteArrayInputStream(request)).readObject();
		approve(ic);
		return serialize(ic);
	}

	private static byte[] serialize(IsoCmdTransport ic) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(ic);
		out.flush();
		return bytes.toByteArray();
	}

	/** Sends one unsolicited 0210 (audit number 999999, terminal HOST0001) on every open connection. */
	public void noSolicitado() throws Exception {
		IsoCmdTransport ic = new IsoCmdTransport("b002|0000000000000000|b003|0|b004|0|b011|999999|b041|HOST0001");
		approve(ic);
		Formatter fmt = formatter();
		List<Socket> sockets;
		synchronized (open) {
			sockets = new ArrayList<Socket>(open);
		}
		for (Socket s : sockets) {
			write(s, s.getLocalPort() == listeners.get(0).getLocalPort() ? fmt.encode(ic, "0210") : serialize(ic));
		}
	}

	/** Closes every open ISO or serial connection. */
	public void cerrar() throws Exception {
		synchronized (open) {
			for (Socket s : open) s.close();
		}
	}

	public void close() throws Exception {
		for (ServerSocket l : listeners) l.close();
		cerrar();
	}
}
