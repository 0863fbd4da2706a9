/*
 * Stand-in for the electric.xml library (not available here): an XML element over the JDK's DOM.
 */
package electric.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class Element {
	private final org.w3c.dom.Element node;

	Element(org.w3c.dom.Element node) {
		this.node = node;
	}

	/** The first element the path selects from this one, or null. */
	public Element getElement(XPath path) {
		return getElements(path).next();
	}

	/** The first child element with this name, or null. */
	public Element getElement(String name) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return new Element((org.w3c.dom.Element) n);
			}
		}
		return null;
	}

	/** Never null: an empty list when nothing matches. */
	public Elements getElements(XPath path) {
		return new Elements(path.select(node));
	}

	/** The element's own text, or null when it has none. */
	public String getTextString() {
		StringBuilder text = null;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text = (text == null ? new StringBuilder() : text).append(n.getNodeValue());
			}
		}
		return text == null ? null : text.toString();
	}

	/** The text of the named child, or null when there is no such child. */
	public String getTextString(String name) {
		Element child = getElement(name);
		return child == null ? null : child.getTextString();
	}

	/** The attribute's value, or null when it is absent. */
	public String getAttributeValue(String name) {
		return node.hasAttribute(name) ? node.getAttribute(name) : null;
	}

	/** The element as XML text. */
	public String toString() {
		try {
			StringWriter out = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
