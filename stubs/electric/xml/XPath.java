/*
 * Stand-in for the electric.xml library (not available here): an XPath expression, evaluated with
 * the JDK's javax.xml.xpath against the element it is applied to.
 */
package electric.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

public class XPath {
	private final String expression;

	public XPath(String expression) {
		this.expression = expression;
	}

	/** Evaluations on one document do not run at the same time: the DOM is not safe for that. */
	NodeList select(org.w3c.dom.Node context) {
		try {
			synchronized (context.getOwnerDocument()) {
				return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, context, XPathConstants.NODESET);
			}
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("XPath invalido [" + expression + "]", e);
		}
	}

	public String toString() {
		return expression;
	}
}
