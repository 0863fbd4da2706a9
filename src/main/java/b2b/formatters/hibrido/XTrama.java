/*
 * Reads the single trama section of the protocol XML. That section gives the positions, lengths
 * and formats of the type, bitmap and data parts of a frame, plus a field separator and an
 * optional bitmap mask. The constructor loads everything once through getTrama, and the getters
 * return the values as unparsed text.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.util.log.Message;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.math.BigInteger;

import org.apache.log4j.Logger;

/**
 * Clase que crea el objeto para manejar las propiedades la trama
 */


public class XTrama {
	static Logger logger = Logger.getLogger(XTrama.class);

	private Element root = null;

	/**
	 * Set from bitmap-mask in getTrama. remap parses it as hex on every call, so it must be
	 * present before remap is used.
	 */
	private String trmBitmapMask = null;

	// realiza un OR entre el Bitmap SIN mascara y el mask
	public String remap(String bitmap) {
		// ORs the frame bitmap with the trama-level mask, both as hexadecimal: bitmap "4000" with
		// mask "8000" gives "C000", and leading zeros are dropped from the result.
		BigInteger bitmapNum = new BigInteger(bitmap, 16);
		BigInteger mask = new BigInteger(trmBitmapMask, 16);

		return bitmapNum.or(mask).toString(16).toUpperCase();
	}

	private String trmTypePos = null;

	public String getTypePos() {
		return trmTypePos;
	}

	private String trmSeparator = null;

	public String getSeparator() {
		return trmSeparator;
	}

	private String trmTypeLen = null;

	public String getTypeLen() {
		return trmTypeLen;
	}

	private String trmTypeFmt = null;

	public String getTypeFmt() {
		return trmTypeFmt;
	}

	private String trmBitmapPos = null;

	public String getBitmapPos() {
		return trmBitmapPos;
	}

	private String trmBitmapLen = null;

	public String getBitmapLen() {
		return trmBitmapLen;
	}

	private String trmBitmapFmt = null;

	public String getBitmapFmt() {
		return trmBitmapFmt;
	}

	private String trmDataPos = null;

	public String getDataPos() {
		return trmDataPos;
	}

	public XTrama(Element root) throws Exception {

		String METODO = "Constructor";

		this.root = root;

		getTrama( );

	}

        /*********************************************
	 * Obtiene las propiedades de la trama       *
	 *                                           *
	 *********************************************/

	private void getTrama() throws B2BException {

		String METODO = "getTrama";

		Elements tramas = root.getElements(new XPath("/protocol/trama"));

		// Exactly one trama section is accepted: two or more throw NonUniqueElement, and none
		// throws a B2BException.
		if (tramas.size() > 1)
			throw new B2BException(new NonUniqueElement("XML error, más de una sección con la etiqueta tramas."));

		Element trama = tramas.next();
		if (trama == null)
			throw new B2BException("XML Error: Falta la sección que describe la trama.");
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("trama: \n " + trama));
		}

		// Positions, lengths and formats stay strings that callers must parse. Unlike maxLen in
		// XMessage, no default is supplied here when one is missing.
		trmTypePos = trama.getTextString("type-pos");

		trmSeparator = trama.getTextString("hexField-separator");

		trmTypeLen = trama.getTextString("type-len");

		trmTypeFmt = trama.getTextString("type-fmt");

		trmBitmapPos = trama.getTextString("bitmap-pos");

		trmBitmapLen = trama.getTextString("bitmap-len");

		trmBitmapFmt = trama.getTextString("bitmap-fmt");

		trmBitmapMask = trama.getTextString("bitmap-mask");

		trmDataPos = trama.getTextString("data-pos");

	}
}
