/*
 * Reads raw bytes from the socket set up by BinSocketBase and returns them through ISource's
 * no-argument read, with two byte-array concatenation helpers. read uses the inherited s, sIn and
 * bufferSize, returns the bytes of the first stream read that yields data, logs them in hex, and
 * turns a socket timeout into TimeOutException.
 */
package b2b.util;

import b2b.util.log.Message;

import java.io.InterruptedIOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class BinSocketBaseInterface extends BinSocketBase implements ISource {

	static Logger logger = Logger.getLogger(BinSocketBaseInterface.class);

	public BinSocketBaseInterface() {
		super();
	}

	public BinSocketBaseInterface(int bufferSize) throws Exception {
		super(bufferSize);
	}

	public BinSocketBaseInterface(Socket s, int bufferSize) throws Exception {
		super(s, bufferSize);
	}

	public BinSocketBaseInterface(String servidor, int puerto, int bufferSize) throws Exception {
		super(servidor, puerto, bufferSize);
	}

	public byte[] read() throws Exception {

		long t1 = System.currentTimeMillis();
		long t2 = 0L;

		byte[] datos = new byte[bufferSize];
		byte[] response = new byte[0];
		int bytesLeidos = 0;
		int counter = 0;

		int timeout = s.getSoTimeout();
		try {

			do {
				counter++;
				long ta = System.currentTimeMillis();
				bytesLeidos = sIn.read(datos, 0, bufferSize);

				// Each read that comes back without data uses up part of the socket's timeout:
				// with 5000 ms and a read taking 1200 ms, the next read gets 3800 ms. A timeout of
				// zero, or a read lasting the whole timeout, leaves it as it is.
				int tRead = (int) (System.currentTimeMillis() - ta);
				if (tRead < timeout && timeout > 0) {
					timeout -= tRead;
					s.setSoTimeout(timeout);
				}
				// Only the first read that yields bytes is kept, so a message split across several
				// segments comes back in pieces; the loop repeats only on zero-byte reads and ends
				// on -1.
				if (bytesLeidos > 0) {
					response = arrayAppend(response, response.length, datos, bytesLeidos);
					break;

				}

			} while (bytesLeidos != -1);
		} catch (InterruptedIOException e) {
			// Socket timeouts arrive as InterruptedIOException and are rethrown with the elapsed
			// time and number of reads.
			t2 = System.currentTimeMillis();
			throw new TimeOutException("Read IO Timeout. ReadTime[" + (t2 - t1) + "]ms soTimeout[" + s.getSoTimeout() + "] bytesLeidos["
					+ bytesLeidos + "]  bufferSize[" + bufferSize + "] IteracionesRead[" + counter + "]" + getSocketInfo());
		}

		datos = null;

		t2 = System.currentTimeMillis();
	    System.out.println("Incoming [" + s.getPort() + " -> " + s.getLocalPort() + "]  [" + (t2 - t1) + "]ms   [" + BcdLib.bytes_hexStr(response) + "]");
		if (logger.isInfoEnabled())
			logger.info(Message.format("Bytes recibidos [" + (t2 - t1) + "]ms  " + getSocketInfo() + " IteracionesRead[" + counter + "] (en hex): ["
					+ BcdLib.bytes_hexStr(response) + "]"));

		// Null means the stream ended before any byte arrived.
		if ((bytesLeidos == -1) && (response.length == 0)) {
			return null;
		} else {
			return response;
		}
	}

	public static byte[] arrayAppend(byte[] data1, int len1, byte[] data2, int len2) throws Exception {
		int newSize = len1 + len2;
		byte[] newData = new byte[newSize];
		System.arraycopy(data1, 0, newData, 0, len1);
		System.arraycopy(data2, 0, newData, len1, len2);
		return newData;
	}

	/**
	 * Null in either argument gives null instead of treating it as empty.
	 */
	public static byte[] arrayAppend(byte[] data1, byte[] data2) throws Exception {
		if (data1 != null && data2 != null) {
			int newSize = data1.length + data2.length;
			byte[] newData = new byte[newSize];
			System.arraycopy(data1, 0, newData, 0, data1.length);
			System.arraycopy(data2, 0, newData, data1.length, data2.length);
			return newData;
		} else
			return null;
	}

}
