/*
 * Stand-in for the outside authorizing host, a server that cannot be had here. It listens on four
 * loopback ports, one for each way the connectors frame their messages, and answers every request
 * with a reply computed from it: the request's own fields as the response message its definition
 * names (0210 for 0200), with response code 00 (b039) and an approval code (b038) derived from the
 * card number, amount and audit number.
 *   ISO port:    2-byte binary length, then an ISO-8583 message (config/iso8583.xml); the
 *                connection stays open for as many requests as come.
 *   serial port: 2-byte binary length, then a serialized IsoCmdTransport, answered the same way.
 *   line port:   an ISO-8583 message ending in CR LF, answered the same way; one per connection.
 *   async port:  2-byte binary length, then a message of the asynchronous connectors' ASCII
 *                protocol (config/asincrono.xml): requests and logons are answered, responses
 *                (messages whose definition names no response) are only logged.
 * On its standard input, the line "no-solicitado" sends one unsolicited message on every open
 * connection (a 0210 on the ISO and serial ones, a 0200 request on the async ones, whose answer
 * the host then takes without answering it again); "cerrar" closes them; "callar" stops answering
 * and "responder" starts again.
 *
 *   java -cp ... simulador.HostAutorizador [isoPort serialPort linePort asyncPort]
 *   (defaults 9200 9201 9202 9203; definitions config/iso8583.xml and config/asincrono.xml)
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
	private final String isoDefinition;
	private final String asyncDefinition;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final List<Socket> open = new ArrayList<Socket>();
	/** The keys (audit number=terminal) of the requests the host sent itself. */
	private final List<String> own = new ArrayList<String>();
	private volatile boolean silent = false;

	public HostAutorizador(int isoPort, int serialPort, int linePort, int asyncPort, String configDir) throws Exception {
		isoDefinition = configDir + "/iso8583.xml";
		asyncDefinition = configDir + "/asincrono.xml";
		listen(isoPort, "iso");
		listen(serialPort, "serial");
		listen(linePort, "linea");
		listen(asyncPort, "asincrono");
	}

	public static void main(String[] args) throws Exception {
		int[] ports = {9200, 9201, 9202, 9203};
		for (int i = 0; i < args.length && i < ports.length; i++) ports[i] = Integer.parseInt(args[i]);
		HostAutorizador host = new HostAutorizador(ports[0], ports[1], ports[2], ports[3], "config");
		System.out.println("Host autorizador escuchando");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("no-solicitado")) host.noSolicitado();
			if (line.trim().equals("cerrar")) host.cerrar();
			if (line.trim().equals("callar")) host.callar(true);
			if (line.trim().equals("responder")) host.callar(false);
		}
		Thread.currentThread().join();
	}

	/** While silent, the host reads every message and answers none. */
	public void callar(boolean silent) {
		this.silent = silent;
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

	private static Formatter formatter(String definition) throws Exception {
		Formatter fmt = new Formatter();
		try (InputStream in = new FileInputStream(definition)) {
			fmt.setXMLFile(in);
		}
		return fmt;
	}

	private void serve(Socket s, String kind) {
		try {
			Formatter fmt = formatter(kind.equals("asincrono") ? asyncDefinition : isoDefinition);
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
				if (reply == null) return;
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
				byte[] reply = kind.equals("serial") ? answerSerial(frame) : answer(fmt, frame);
				if (reply != null) write(s, reply);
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

	/** The answer to a request, or null for a response, for the answer to a request of the host's own, or while silent. */
	private byte[] answer(Formatter fmt, byte[] request) throws Exception {
		IsoCmd ic = fmt.decode(request);
		String key = ic.getTransactionId() + "=" + (ic.getTerminalId() == null ? null : ic.getTerminalId().trim());
		boolean ownAnswered;
		synchronized (own) {
			ownAnswered = own.remove(key);
		}
		if (ic.getMsgIdResponse() == null || ownAnswered || silent) {
			System.out.println("Host autorizador: recibido sin responder " + key);
			return null;
		}
		approve(ic);
		return fmt.encode(ic, ic.getMsgIdResponse());
	}

	private byte[] answerSerial(byte[] request) throws Exception {
		IsoCmdTransport ic = (IsoCmdTransport) new ObjectInputStream(new ByteArrayInputStream(request)).readObject();
		if (silent) return null;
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

	/**
	 * Sends one unsolicited message on every open connection: a 0210 (audit number 999999,
	 * terminal HOST0001) on the ISO and serial ones, a 0200 request (audit number 9999) on the
	 * async ones.
	 */
	public void noSolicitado() throws Exception {
		IsoCmdTransport ic = new IsoCmdTransport("b002|0000000000000000|b003|0|b004|0|b011|999999|b041|HOST0001");
		approve(ic);
		IsoCmdTransport request = new IsoCmdTransport("b004|0|b011|9999|b041|HOST0001");
		List<Socket> sockets;
		synchronized (open) {
			sockets = new ArrayList<Socket>(open);
		}
		for (Socket s : sockets) {
			int port = s.getLocalPort();
			if (port == listeners.get(0).getLocalPort()) {
				write(s, formatter(isoDefinition).encode(ic, "0210"));
			} else if (port == listeners.get(3).getLocalPort()) {
				synchronized (own) {
					own.add("9999=HOST0001");
				}
				write(s, formatter(asyncDefinition).encode(request, "1"));
			} else {
				write(s, serialize(ic));
			}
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
