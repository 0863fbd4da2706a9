/*
 * Because it extends InterruptedIOException, any code that catches IOException or
 * InterruptedIOException also catches a read timeout.
 */
package b2b.util;

import java.io.InterruptedIOException;

/**
 * Se agoto el tiempo de espera de una lectura.
 */
public class TimeOutException extends InterruptedIOException {
	public TimeOutException() {
		super("Read IO Timeout");
	}

	public TimeOutException(String message) {
		super(message);
	}
}
