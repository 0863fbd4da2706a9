/*
 * Loads a protocol description from a parsed XML tree and exposes one message definition at a
 * time. The constructor reads the protocol-wide values once: name, hex header, hex trailer and
 * maximum length. After that, getxMsgId or getxMsgType finds a message element, and fill and
 * getKtesFields copy its settings and constant fields into the instance. Every lookup overwrites
 * all message-level fields and replaces the constant-field map. The getters therefore reflect only
 * the latest lookup and return null before the first one.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.util.log.Message;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.math.BigInteger;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Clase que crea el objeto para manejar las propiedades del mensaje
 */

public class XMessage {
	static Logger logger = Logger.getLogger(XMessage.class);
	
	private Element root = null;
	/**
	 * Constant fields of the current message, keyed by field-id text with field-value text. It is
	 * null until a lookup runs, and each lookup builds a new map.
	 */
	private HashMap hmfields = null;

	public HashMap getKFields() {
		return hmfields;
	}

	private String protocolName = null;

	public String getProtocolName() {
		return protocolName;
	}

	private String msgHeader = null;

	public String getHeader() {
		return msgHeader;
	}

	private String msgTrailer = null;

	public String getTrailer() {
		return msgTrailer;
	}

	private String msgTransId = null;

	public String getTransactionId() {
		return msgTransId;
	}

	private String msgTerminalId = null;

	public String getTerminalId() {
		return msgTerminalId;
	}

	private String msgBitMapType = null;

	public String getMsgBitMapType() {
		return msgBitMapType;
	}

	private String msgMaxLen = null;

	public String getMaxLen() {
		return msgMaxLen;
	}

	private String msgDesc = null;

	public String getDesc() {
		return msgDesc;
	}

	private String msgBitmap = null;

	public String getBitmap() {
		return msgBitmap;
	}

	private String msgBitmapLen = null;

	public String getBitmapLen() {
		return msgBitmapLen;
	}

	private String msgBitmapMask = null;

	/**
	 * True only when the last fill stored a non-null bitmap-mask text; remap can only be called
	 * when this is true.
	 */
	public boolean hasMask() {
		return msgBitmapMask != null;
	}

	private String msgResponse = null;

	public String getResponse() {
		return msgResponse;
	}

	// realiza un OR entre el Bitmap SIN mascara y el mask
	public String remap(String bitmap) {

		// Both the bitmap and the stored mask are parsed as hexadecimal, so a null mask (hasMask
		// false) makes the call fail. Example: bitmap "0010" with mask "8000" gives 0x8010.
		BigInteger bitmapNum = new BigInteger(bitmap, 16);
		BigInteger mask = new BigInteger(msgBitmapMask, 16);

		// Hex letters come back upper case and leading zeros are dropped, so bitmap "0001" with
		// mask "0100" yields "101", not "0101".
		return bitmapNum.or(mask).toString(16).toUpperCase();
	}

	private String msgType = null;
	private String msgAlias = null;

	/**
	 * An alias, when one was loaded, is returned instead of the raw msg-type text.
	 */
	public String getType() {
		if (msgAlias == null) {
			return msgType;
		}
		return msgAlias;
	}
	private String msgTableId = null;

	public String getTableId() {
		return msgTableId;
	}

        /**
         * Constructor: lee del XML el nombre del protocolo, header, trailer y longitud maxima.
         * @param root elemento raiz del XML del protocolo
         */
	public XMessage(Element root) throws Exception {
		String METODO = "Constructor";

		// The root is stored first because every reader below queries it. A missing protocol-name
		// aborts construction with a B2BException, while header, trailer and maxLen are optional.
		this.root = root;
		
		getProtoName();
		getMsgsHeader();
		getMsgsTrailer();
                getMsgsMaxLen();
	}

        /********************************************
	 * Obtiene el nombre del protocolo           *
	 *                                           *
	 ********************************************/

	private void getProtoName() throws B2BException {

		String METODO = "getProtoName";

		Element msg = root.getElement(new XPath("/protocol/protocol-name"));

		// protocol-name is the only mandatory protocol-level value; without it no XMessage is
		// built.
		if (msg == null)
			throw new B2BException("XML error: Se requiere un Protocol Name que identifique este XML.");
		protocolName = msg.getTextString();
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("Protocol Name: " + protocolName));
		}
	}

        /********************************************
	 * Obtiene el Header de los mensajes         *
	 *                                           *
	 ********************************************/

	private void getMsgsHeader() throws Exception {

		String METODO = "getHeader";

		Element msg = root.getElement(new XPath("/protocol/messages/hexHeader"));

		// Without a hexHeader element msgHeader stays null, and the debug log prints null.
		if (msg != null) {
			msgHeader = msg.getTextString();
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("hexHeader: " + msgHeader));
		}
	}

        /********************************************
	 * Obtiene el Trailer de los mensajes         *
   	 *                                           *
   	 ********************************************/

	private void getMsgsTrailer() throws Exception {

		String METODO = "getTrailer";

		Element msg = root.getElement(new XPath("/protocol/messages/hexTrailer"));

		if (msg != null) {
			msgTrailer = msg.getTextString();
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("hexTrailer: " + msgTrailer));
		}
	}

        /*********************************************
         * Obtiene la longitud maxima de los mensajes*
         *********************************************/

	private void getMsgsMaxLen() throws Exception  {
		String METODO = "getMaxLen";

		Element msg = root.getElement( new XPath("/protocol/messages/maxLen") );

		// When maxLen is absent the length defaults to the text "1024"; the value is kept as a
		// string and never parsed here.
		if (msg != null) {
			msgMaxLen=msg.getTextString();
		}
		else {
			msgMaxLen="1024";
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("maxLen: " + msgMaxLen));
		}
	}

	public void getxMsgId( String msgId ) throws Exception {

		String METODO="getxMsgID";
		// Selects message elements whose id attribute equals msgId exactly. More than one match is
		// a configuration error reported through NonUniqueElement.
		Elements msgs = root.getElements(new XPath("/protocol/messages/message[@id='"+msgId+"']"));
		if (msgs.size()>1)
			throw new B2BException(new NonUniqueElement("XML error, más de un Mensaje con msgId: "+msgId));
		Element msg = msgs.next();
		// The null check covers the case where no message has this id, so fill never receives a
		// null element.
		if (msg == null)
			throw new B2BException("XML error: Estructura incorrecta en el Mensaje con con msgId: "+msgId);
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("Mensaje " + msgId + ": \n" + msg));
		}
		// fill and getKtesFields read the same element; together they replace every message-level
		// field and the constant map.
		fill( msg );
		getKtesFields( msg );
	}


        /*********************************************
	 * Obtiene el mensaje por su msgType         *
	 *                                           *
	 *********************************************/

	public void getxMsgType( String msgType ) throws Exception {

		String METODO="getxMsgType";

		// Matches msg-type child elements rather than messages, so the message itself is reached
		// later through the parent step.
		Elements msgs = root.getElements( new XPath("/protocol/messages/message/msg-type[text()='"+msgType+"']"));

		// Unlike duplicate ids, several messages sharing a msg-type are not an error: the count is
		// only traced and the first match is used.
		if (msgs.size()>1) {
			if (logger.isTraceEnabled()) {
				logger.trace(Message.format(msgs.size() + " mensajes con MsgType " + msgType));
			}
		}

		Element msg = msgs.next();
		if (msg == null)
			throw new B2BException("XML error: No se encontro un Mensaje con msgType: "+msgType);

		// ".." climbs from the matched msg-type element to its enclosing message element, which is
		// what fill and getKtesFields read from.
		Element parent=msg.getElement( new XPath("..") );

		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("Mensaje con MsgType " + msgType + ": \n" + parent));
		}

		fill( parent );
		getKtesFields( parent );
	}

	// Carga los campos constantes (kField) del mensaje: field-id -> field-value
	private void getKtesFields( Element msg ) {

		String METODO="getKtesFields";

		// Only direct kField children of the message are read.
		Elements fields = msg.getElements(new XPath("./kField"));
		hmfields = new HashMap();

		Element field;

		while( fields.hasMoreElements() ) {

			field = fields.next();

			if (logger.isTraceEnabled()) {
				logger.trace(Message.format("field:\n " + field));
			}

			// A duplicate field-id keeps the value of the later kField, because HashMap.put
			// replaces the earlier entry.
			hmfields.put( field.getTextString("field-id"), field.getTextString("field-value") );
		}
	}

/********************************************************************************
***** Asigna los atributos del mensaje tomados de la sección messages
******** (msgType, alias, descripción, transId, terminalId, bitmap, tabla, etc.).
********************************************************************************/

	private void fill( Element msg ) {

		msgType = msg.getTextString("msg-type");

		msgAlias = msg.getTextString("msg-alias");

		msgDesc = msg.getTextString("msg-desc");

		msgTransId = msg.getTextString("msg-transId");

		msgTerminalId = msg.getTextString("msg-terminalId");

		msgBitMapType = msg.getTextString("bmp-type");

		msgResponse = msg.getTextString("msg-responseId");

		msgBitmap = msg.getTextString("msg-bitmap");

		msgBitmapLen = msg.getTextString("bitmap-len");

		// This assignment decides hasMask and therefore whether remap may be called for the
		// current message.
		msgBitmapMask = msg.getTextString("bitmap-mask");
    
    msgTableId = msg.getTextString("table-id");

	}
}
