/*
 * Holds one named query from the XML query file: its name, given by toString, and its SQL text,
 * given by getValue.
 */
package b2b.util.xmldb;

/**
 * A query of the XML query file: its query-name and its SQL text (query-value).
 */
public class XPair {
	private String name;
	private String value;

	public XPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return name;
	}
}
