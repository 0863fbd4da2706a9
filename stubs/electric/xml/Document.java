/*
 * Stand-in for the electric.xml library (not available here): an XML document parsed with the
 * JDK's DOM parser from a file, a stream or a string.
 */
package electric.xml;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class Document {
	private final org.w3c.dom.Document document;

	public Document(File file) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public Document(InputStream in) throws Exception {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	public Document(String xml) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public Element getRoot() {
		return new Element(document.getDocumentElement());
	}
}
