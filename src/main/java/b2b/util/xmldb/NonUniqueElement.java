/*
 * Checked exception with a fixed message. It does not carry the id that was repeated.
 */
package b2b.util.xmldb;

/**
 * More than one query or sp in the XML query file has the id asked for.
 */
public class NonUniqueElement extends Exception {
	public NonUniqueElement() {
		super("XML Error: el id no es unico");
	}
}
