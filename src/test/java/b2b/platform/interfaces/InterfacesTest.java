/*
 * Drives the interfaces of the shared platform with framed text, serialized objects, TLS and ISO
 * bytes. frame builds each source's framing, and send reads the answer until the platform closes
 * the connection; the connected interface on 9115 answers two requests on one connection. Without
 * a formatter, the reply body is the transaction's own text, which starts with its class name, so
 * its offset in the reply measures the header the source added.
 */
package b2b.platform.interfaces;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import b2b.platform.PlatformProcess;
import b2b.platform.PlatformTest;
import b2b.platform.Terminal;
import b2b.formatters.hibrido.FormatterTest;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.BinSocketBase;
import b2b.util.SourceHeaderInterfaceIso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The interfaces of the sample configuration without a formatter, each over its framing source.
 */
public class InterfacesTest extends PlatformTest {
	/** Frames a message as the source on that port expects it. */
	static byte[] frame(String framing, byte[] m) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		switch (framing) {
		// The "header" framing is a 2-byte big-endian length followed by the message.
		case "header": out.writeShort(m.length); out.write(m); break;
		// For "postheader" the length counts only the message, and the bytes 0x60 0x01 sit between
		// the length and the message, so 4 bytes precede the body.
		case "postheader": out.writeShort(m.length); out.write(new byte[] {0x60, 0x01}); out.write(m); break;
		// "delimited" ends the message with a newline. "raw", the default, sends the bytes as they
		// are.
		case "delimited": out.write(m); out.write('\n'); break;
		case "lrc":
			byte lrc = 0;
			// The check byte is the XOR of every message byte, and the length counts it: a 10-byte
			// message is sent with length 11.
			for (byte x : m) lrc ^= x;
			out.writeShort(m.length + 1); out.write(m); out.write(lrc); break;
		default: out.write(m);
		}
		return b.toByteArray();
	}

	/** Sends one framed message on a new connection and reads the whole answer up to the close. */
	static String send(int port, String framing, String text) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(frame(framing, text.getBytes(StandardCharsets.ISO_8859_1)));
			// readAllBytes returns only when the platform closes its side, so the whole answer
			// frame is collected.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@ParameterizedTest
	@CsvSource({"9101, header, 2", "9102, postheader, 4", "9103, delimited, 0", "9104, lrc, 2", "9105, raw, 0",
			"9106, raw, 0", "9107, header, 2", "9108, header, 2"})
	void eachSourceAnswersTwoMessagesFramedTheSameWay(int port, String framing, int headerLen) throws Exception {
		for (int seq = 1; seq <= 2; seq++) {
			String reply = send(platform.port(port), framing, "transcode|0200|vtid|T1|seqnum|" + seq);
			// The body starts with the transaction's class name, so its offset equals the header
			// length: 2 for a length, 4 with the post-header, and 0 for unframed sources.
			int at = reply.indexOf("b2b.platform.base.IsoCmdTransport@");
			assertEquals(headerLen, at, reply);
			// Delimited and LRC replies end with one byte that isn't body, the newline or the
			// check byte, and that byte is cut off.
			String body = reply.substring(at, reply.length() - (framing.equals("delimited") || framing.equals("lrc") ? 1 : 0));
			assertTrue(body.contains("{, algoritmoconexion=, seqnum=" + seq + ", transcode=0200, vtid=T1}"), reply);
			// Reframing the body must reproduce the reply byte for byte. This proves the answer
			// uses the same framing and, for LRC, a correct check byte.
			assertArrayEquals(frame(framing, body.getBytes(StandardCharsets.ISO_8859_1)), reply.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	void frameLongerThanTheSourceSizeIsRefused() throws Exception {
		try (Socket s = new Socket("127.0.0.1", platform.port(9101))) {
			s.setSoTimeout(20000);
			// The bytes 0x08 0x01 announce 2049 bytes, one more than the maximum. The platform
			// closes without answering, so the first read returns -1.
			s.getOutputStream().write(new byte[] {0x08, 0x01, 'x'});
			assertEquals(-1, s.getInputStream().read());
		}
		assertTrue(platform.log().contains("Longitud de trama invalida [2049]. El maximo aceptado es [2048]."));
	}

	@Test
	void serialInterfaceAnswersWithTheProcessedTransaction() throws Exception {
		// The request is sent as a Java-serialized IsoCmdTransport inside a 2-byte length frame,
		// and the answer comes back the same way.
		IsoCmdTransport request = new IsoCmdTransport("transcode|0200|vtid|T1|seqnum|3|b004|000000001000");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(request);
		try (Terminal t = new Terminal(platform.port(9109))) {
			byte[] reply = t.exchange(bytes.toByteArray());
			IsoCmdTransport answer = (IsoCmdTransport) new ObjectInputStream(new ByteArrayInputStream(reply)).readObject();
			assertEquals("000000001000", answer.getString("b004"));
			assertEquals("T1", answer.getString("vtid"));
			assertEquals("127.0.0.1", answer.getSource());
			// The answer carries the peer address as its source and "serial" at the head of its
			// output.
			assertEquals("serial", answer.getOutput().peek());
		}
	}

	@Test
	void instanceProcessorsAnswerWithoutAQueue() throws Exception {
		// estatico and dinamico have no pool behind a queue: only the direct call can answer
		for (int port : new int[] {9110, 9111}) {
			try (Terminal t = new Terminal(platform.port(port))) {
				assertTrue(t.exchange("transcode|0200|vtid|T2|seqnum|4").contains("{, algoritmoconexion=, seqnum=4, transcode=0200, vtid=T2}"));
			}
		}
	}

	@Test
	void unknownInstanceValueRunsTheProcessorInThreadMode() throws Exception {
		// The configuration is edited before start, so the dinamico interface gets the instance
		// value "otra" and a value of 1 for both inicial and maximo.
		try (PlatformProcess other = new PlatformProcess(config -> config.replace("<instance>dinamica</instance>",
				"<instance>otra</instance><inicial>1</inicial><maximo>1</maximo>"))) {
			try (Terminal t = new Terminal(other.port(9111))) {
				assertTrue(t.exchange("transcode|0200|vtid|T2|seqnum|5").contains("seqnum=5"));
			}
			// The row counts one request followed by a 1 where the procesador row shows its
			// created threads.
			assertTrue(other.command("cmd=status").matches("(?s).*<tr><td>dinamico</td><td>\\d+</td><td>1<td>1</td>.*"));
		}
	}

	@Test
	void tlsTerminalWithBinSocketBaseClient() throws Exception {
		// keytool exports the platform's certificate from config/keystore.p12 and imports it into
		// a new JKS trust store, which the client then uses.
		platform.keytool("-exportcert", "-alias", "b2b", "-storepass", "cambiame", "-keystore", "config/keystore.p12", "-file", "b2b.cer");
		platform.keytool("-importcert", "-noprompt", "-alias", "b2b", "-storetype", "JKS", "-storepass", "confianza",
				"-keystore", "confianza.jks", "-file", "b2b.cer");
		BinSocketBase tls = new BinSocketBase(2048);
		tls.setSSLConfig(true, platform.dir.resolve("confianza.jks").toString());
		tls.open("127.0.0.1", platform.port(9112));
		// SourceHeaderInterfaceIso adds the 2-byte length framing on top of the TLS socket.
		SourceHeaderInterfaceIso terminal = new SourceHeaderInterfaceIso(tls, 2);
		terminal.open(tls.s);
		terminal.write("transcode|0200|vtid|T3|seqnum|9".getBytes());
		String reply = new String(terminal.read(20000));
		terminal.close();
		// Plain connections leave algoritmoconexion empty; over TLS it holds the protocol name.
		assertTrue(reply.contains("{, algoritmoconexion=TLSv1.2, seqnum=9, transcode=0200, vtid=T3}"), reply);

		// the certificate names 127.0.0.1, not localhost
		BinSocketBase otroHost = new BinSocketBase(2048);
		otroHost.setSSLConfig(true, platform.dir.resolve("confianza.jks").toString());
		otroHost.open("localhost", platform.port(9112));
		// Connecting by a host name the certificate doesn't hold fails the handshake. The failure
		// comes on the first write, not in open.
		assertThrows(javax.net.ssl.SSLHandshakeException.class, () -> otroHost.write("x".getBytes()));
	}

	@Test
	void isoInterfaceAnswersWithTheResponseTypeAndRefusesAnUnknownType() throws Exception {
		try (Terminal t = new Terminal(platform.port(9113))) {
			// The request is hex text turned into bytes. The answer is compared as hex, with its
			// last two fields given as ASCII converted to hex.
			String reply = BcdLib.bytes_hexStr(t.exchange(BcdLib.hexStr_bytes(FormatterTest.REQUEST)));
			assertEquals("6000010000" + "0210" + "7020000006800000" + "164111111111111111" + "000000" + "000000001000"
					+ "000123" + BcdLib.ascii_hexStr("00000000") + BcdLib.ascii_hexStr("TERM0001"), reply);
		}
		try (Terminal t = new Terminal(platform.port(9113))) {
			// Changing the message type from 0200 to 0800 leaves no matching message definition.
			// The interface closes without answering, which the terminal sees as an EOFException.
			assertThrows(EOFException.class, () -> t.exchange(BcdLib.hexStr_bytes(FormatterTest.REQUEST.replace("60000100000200", "60000100000800"))));
		}
		assertTrue(platform.log().contains("XML error: No se encontro un Mensaje con msgType: 0800"));
	}

	@Test
	void separatorInterfaceAnswersThroughFormatterSinBitmap() throws Exception {
		try (Terminal t = new Terminal(platform.port(9114))) {
			// Fields are separated by the 0x1C byte. The answer changes the type to 0210 and
			// appends one field.
			assertEquals("0210\u001CT0000001\u001C071214223000\u001C11000456\u001C3900",
					t.exchange("0200\u001CT0000001\u001C071214223000\u001C11000456"));
		}
	}

	@Test
	void connectedInterfaceAnswersTwoRequestsOnOneConnection() throws Exception {
		// Both requests use the same connection, which the connected interface keeps open between
		// answers.
		try (Terminal t = new Terminal(platform.port(9115))) {
			for (int i = 0; i < 2; i++) {
				String reply = BcdLib.bytes_hexStr(t.exchange(BcdLib.hexStr_bytes(FormatterTest.REQUEST)));
				assertTrue(reply.startsWith("6000010000" + "0210"), reply);
			}
		}
	}
}
