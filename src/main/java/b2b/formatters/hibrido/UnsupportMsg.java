/*
 * Checked exception: the no-argument form always carries the same fixed message, and the other
 * form carries the caller's text.
 */
package b2b.formatters.hibrido;

/**
 * El protocolo no define el mensaje pedido.
 */
public class UnsupportMsg extends Exception {
	public UnsupportMsg() {
		super("Mensaje no soportado.");
	}

	public UnsupportMsg(String message) {
		super(message);
	}
}
