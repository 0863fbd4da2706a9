/*
 * Stand-in for the electric.xml library (not available here): an XML document parsed with the
 * JDK's DOM parser from a file, a stream or a string.
 */
package electric.xml;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class Document {
	private final org.w3c.dom.Document document;

	public Document(File file) throws Exception {
		document = builder().parse(file);
	}

	public Document(InputStream in) throws Exception {
		try {
			document = builder().parse(in);
		} finally {
			in.close();
		}
	}

	public Document(String xml) throws Exception {
		document = builder().parse(new InputSource(new StringReader(xml)));
	}

	/** A parser that builds the whole tree at once, so that threads can read it together. */
	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		return factory.newDocumentBuilder();
	}

	public Element getRoot() {
		return new Element(document.getDocumentElement());
	}
}
