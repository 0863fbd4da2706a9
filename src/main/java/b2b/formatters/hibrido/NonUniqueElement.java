/*
 * Checked exception whose message, passed unchanged to Exception, names the section or id that
 * appears more than once.
 */
package b2b.formatters.hibrido;

/**
 * El XML del protocolo repite una seccion o un id que debe ser unico.
 */
public class NonUniqueElement extends Exception {
	public NonUniqueElement(String message) {
		super(message);
	}
}
