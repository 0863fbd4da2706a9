/*
 * Runs the framing sources over Chunks, an ISource that returns one given byte array per read and
 * records every write, so each test decides exactly how a frame is split or joined across reads.
 * Each case reads frames out of the chunks and, where it writes, compares the recorded bytes with
 * the expected framing. The last test uses a real loopback socket pair instead.
 */
package b2b.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The framing sources: SourceHeader's binary length header, SourceDelimited's end mark,
 * SourceLRC's trailing XOR byte, and BinSocketBaseInterface's single reads.
 */
public class SourcesTest {

	/** Hands out the given chunks one read at a time and keeps what is written. */
	static class Chunks implements ISource {
		final Deque<byte[]> chunks = new ArrayDeque<>();
		final ByteArrayOutputStream written = new ByteArrayOutputStream();

		Chunks(byte[]... parts) {
			chunks.addAll(Arrays.asList(parts));
		}

		public void open(Object port) {}
		public byte[] read(int milis) throws Exception {
			// With no chunk left, a read fails as a timeout would, whatever milis is, which shows
			// how each source treats an incomplete frame.
			if (chunks.isEmpty()) throw new TimeOutException("Read IO Timeout");
			return chunks.poll();
		}
		public byte[] read() throws Exception { return read(0); }
		public void write(byte[] data) { written.write(data, 0, data.length); }
		public void close() {}
		public String getSource() { return "chunks"; }
		public String getProtocol() { return ""; }
	}

	@Test
	void writePutsTheLengthBeforeTheData() throws Exception {
		Chunks out = new Chunks();
		byte[] data = new byte[300];
		new SourceHeader(out, 2).write(data);
		byte[] sent = out.written.toByteArray();
		// 300 is 0x012C, so the two big-endian length bytes 0x01 and 0x2C come before the 300 data
		// bytes.
		assertEquals(302, sent.length);
		assertEquals(0x01, sent[0]);
		assertEquals(0x2C, sent[1]);
	}

	@Test
	void framesSplitAndJoinedAcrossReadsComeOutOneByOne() throws Exception {
		// The length's two bytes arrive in separate reads, and the last read holds the end of one
		// frame and all of the next. The bytes left over after "abc" must be kept for the second
		// read.
		Chunks in = new Chunks(new byte[] {0}, new byte[] {3, 'a', 'b'}, new byte[] {'c', 0, 1, 'z'});
		SourceHeader source = new SourceHeader(in, 2);
		assertArrayEquals("abc".getBytes(), source.read(1000));
		assertArrayEquals("z".getBytes(), source.read(1000));
	}

	@Test
	void postHeaderIsSkipped() throws Exception {
		Chunks in = new Chunks(new byte[] {0, 2, 0x60, 0x01, 'o', 'k'});
		// The read skips the bytes 0x60 0x01 after the length, and the write puts them back
		// between the length and the body.
		SourceHeader source = new SourceHeader(in, 2, 6001, 4);
		assertArrayEquals("ok".getBytes(), source.read(1000));
		source.write("ok".getBytes());
		assertArrayEquals(new byte[] {0, 2, 0x60, 0x01, 'o', 'k'}, in.written.toByteArray());

		// the post-header arrives in a later read than the length
		Chunks split = new Chunks(new byte[] {0, 2}, new byte[] {0x60, 0x01, 'o', 'k'});
		assertArrayEquals("ok".getBytes(), new SourceHeader(split, 2, 6001, 4).read(1000));
	}

	@Test
	void asynchronousSourcesAwaitTheirPostHeaderAndForgetAnUnreadBodyOnReopen() throws Exception {
		// Both asynchronous sources take the length, the post-header and the body from three
		// separate reads.
		ISource asynch = new b2b.platform.connector.ConnectorAsynch.SourceHeaderAsynch(
				new Chunks(new byte[] {0, 10}, new byte[] {0x60, 0x01}, "0123456789".getBytes()), 2, 2048, 6001, 4);
		assertArrayEquals("0123456789".getBytes(), asynch.read(1000));
		ISource gateway = new b2b.platform.connector.ConnectorAsynchGateway.SourceHeaderAsynch(
				new Chunks(new byte[] {0, 10}, new byte[] {0x60, 0x01}, "0123456789".getBytes()), 2, 2048, 6001, 4);
		assertArrayEquals("0123456789".getBytes(), gateway.read(1000));

		// The header announces 12 bytes but only 2 follow, so the read fails when the chunks run
		// out. open then drops the partial body, so the next frame is read from its own header.
		Chunks in = new Chunks(new byte[] {0, 12, 'a', 'b'});
		ISource provincial = new b2b.platform.connector.ConnectorAsynchProvincial.SourceHeaderAsynch(in, 2, 2048);
		assertThrows(Exception.class, () -> provincial.read(1000));
		provincial.open(null);
		in.chunks.add(new byte[] {0, 10, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'});
		assertArrayEquals("0123456789".getBytes(), provincial.read(1000));
	}

	@Test
	void frameLongerThanTheBufferIsRefused() throws Exception {
		Chunks in = new Chunks(new byte[] {0x08, 0x01});
		// 0x08 0x01 is 2049, one more than the largest frame accepted.
		IOException e = assertThrows(IOException.class, () -> new SourceHeader(in, 2).read(1000));
		assertEquals("Longitud de trama invalida [2049]. El maximo aceptado es [2048].", e.getMessage());

		// the ISO sources refuse it and read the next frame from its own header
		SourceHeaderInterfaceIso iso = new SourceHeaderInterfaceIso(new Chunks(new byte[] {0x08, 0x01}, new byte[] {0, 2, 'o', 'k'}), 2);
		assertThrows(Exception.class, () -> iso.read(1000));
		assertArrayEquals("ok".getBytes(), iso.read(1000));
		SourceHeaderInterfaceIso connected = new SourceHeaderInterfaceIsoConnected(new Chunks(new byte[] {0x08, 0x01}, new byte[] {0, 2, 'o', 'k'}), 2, 2048);
		assertThrows(Exception.class, () -> connected.read(1000));
		assertArrayEquals("ok".getBytes(), connected.read(1000));
	}

	@Test
	void connectedIsoSourceGivesNullOnEachTimeoutAndThenTheWholeFrame() throws Exception {
		Chunks in = new Chunks(new byte[] {0, 4, 'o'});
		// Each read that times out mid-frame gives null but keeps the bytes already read, so "o"
		// and "kay" join into "okay".
		SourceHeaderInterfaceIsoConnected source = new SourceHeaderInterfaceIsoConnected(in, 2, 2048);
		assertNull(source.read(1000));
		assertNull(source.read(1000));
		in.chunks.add("kay".getBytes());
		assertArrayEquals("okay".getBytes(), source.read(1000));
	}

	@Test
	void delimiterSplitAcrossReadsStillEndsTheFrame() throws Exception {
		// The two-byte end mark is split across the first two reads, and the second read also
		// holds all of "dos".
		Chunks in = new Chunks("uno\r".getBytes(), "\ndos\r\ntr".getBytes(), "es\r\n".getBytes());
		SourceDelimited source = new SourceDelimited(in, new byte[] {0x0D, 0x0A});
		assertArrayEquals("uno".getBytes(), source.read(1000));
		assertArrayEquals("dos".getBytes(), source.read(1000));
		assertArrayEquals("tres".getBytes(), source.read(1000));
		source.write("ok".getBytes());
		assertArrayEquals("ok\r\n".getBytes(), in.written.toByteArray());
	}

	@Test
	void lrcIsAppendedOnWriteAndDroppedOnRead() throws Exception {
		Chunks in = new Chunks(new byte[] {0x02, 0x31, 0x03, 0x30});
		SourceLRC source = new SourceLRC(in);
		// The trailing byte is dropped. It equals 0x02^0x31^0x03, which is 0x30.
		assertArrayEquals(new byte[] {0x02, 0x31, 0x03}, source.read(1000));
		source.write(new byte[] {0x02, 0x31, 0x32, 0x03});
		// The appended byte is 0x02^0x31^0x32^0x03, which steps through 0x33 and 0x01 to 0x02.
		assertArrayEquals(new byte[] {0x02, 0x31, 0x32, 0x03, 0x02}, in.written.toByteArray());
	}

	@Test
	@Timeout(20)
	void binSocketBaseInterfaceGivesNullWhenThePeerClosesAndSourceLRCPassesItOn() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
				Socket accepted = listener.accept()) {
			// A real socket pair is used, so the peer's close reaches the source as end of stream.
			SourceLRC source = new SourceLRC(new BinSocketBaseInterface(accepted, 2048));
			client.getOutputStream().write("hola".getBytes());
			// "hola" arrives in one read, and SourceLRC returns it without its last byte.
			assertArrayEquals("hol".getBytes(), source.read(5000));
			client.close();
			long t0 = System.currentTimeMillis();
			// After the client closes, the read gives null well before its 5-second timeout, which
			// shows the null comes from the close.
			assertNull(source.read(5000));
			assertTrue(System.currentTimeMillis() - t0 < 4000);
		}
	}
}
