/*
 * Checked exception with the three usual constructors: message only, message with cause, or cause
 * alone, in which case Exception builds the message from the cause.
 */
package b2b.platform.base;

/**
 * Error de la plataforma; puede llevar la excepcion que lo causo.
 */
public class B2BException extends Exception {
	public B2BException(String message) {
		super(message);
	}

	public B2BException(String message, Throwable cause) {
		super(message, cause);
	}

	public B2BException(Throwable cause) {
		super(cause);
	}
}
