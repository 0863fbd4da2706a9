/*
 * Stand-in for the electric.xml library (not available here): the elements an XPath selected,
 * walked with next(), which gives null past the end.
 */
package electric.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Elements {
	private final List<Element> elements = new ArrayList<Element>();
	private int position = 0;

	Elements(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add(new Element((org.w3c.dom.Element) nodes.item(i)));
			}
		}
	}

	public boolean hasMoreElements() {
		return position < elements.size();
	}

	public Element next() {
		return hasMoreElements() ? elements.get(position++) : null;
	}

	public int size() {
		return elements.size();
	}
}
