/*
 * Translates between IsoCmd field maps and raw byte frames, driven by an XML layout loaded through
 * one of the setXMLFile overloads, which must run before encode or decode. Encoding looks up the
 * message definition by the msgId field, fills in configured defaults, picks a bitmap and hands
 * the work to Encoder, optionally wrapping the result with hex header and trailer bytes. Decoding
 * finds the message definition either from a given msgId or from the type read out of the frame,
 * extracts or looks up the bitmap, and hands the data section to Decoder. The root element, the
 * last XTable and the separator-split fields in decFields are instance state that successive calls
 * overwrite.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.platform.base.IFormatter;
import b2b.platform.base.IsoCmd;
import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.Util;
import b2b.util.log.Message;
import b2b.util.timer.HiResTimer;

import electric.xml.Document;
import electric.xml.Element;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class Formatter implements IFormatter {

	/** Logger de la clase. */
	static Logger logger = Logger.getLogger(Formatter.class);

	/** The root. */
	Element root = null;

	/** The x table. */
	XTable xTable = null;

	/** The dec fields. */
	ArrayList decFields = null;

	/** The timer. */
	private HiResTimer timer = new HiResTimer();

	/**
	 * Sets the xML file.
	 * 
	 * @param xmlFile
	 *            the new xML file
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void setXMLFile(String xmlFile) throws Exception {
		String METODO = "setXMLFile";
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("parametro recibido (String) ["
					+ xmlFile + "]"));
		}
		// Holds the resolved location: the JNDI value when the name is bound there, otherwise the
		// argument itself.
		String source = null;

		// try to find xmlFile in the app server context as a variable
		try {
			InitialContext ctx = new InitialContext();
			source = (String) ctx.lookup(xmlFile);
			if (logger.isTraceEnabled()) {
				logger.trace(Message.format("conseguido en ambiente ["
						+ source + "]"));
			}
		}
		catch (Exception e) {
			logger.error(
					Message.format("buscando en el contexto a " + xmlFile), e);
		}

		if (source == null) {
			source = xmlFile;
		}
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("tratando de cargar documento xml ["
					+ source + "]"));
		}
		root = new Document(Util.getInputStreamFromResource(source)).getRoot();
	}

	/**
	 * Sets the xML file.
	 * 
	 * @param xmlFile
	 *            the new xML file
	 * 
	 * @throws Exception
	 *             the exception
	 */
	@SuppressWarnings("unused")
	public void setXMLFile(File xmlFile) throws Exception {
		String METODO = "setXMLFile";
		try {
			if (logger.isTraceEnabled()) {
				logger.trace(Message.format("parametro recibido (File) ["
						+ xmlFile + "]"));
			}
			root = new Document(xmlFile).getRoot();
		}
		catch (Throwable e) {
			System.out.println("OJJJJOOOOO: " + e);
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Sets the xML file.
	 * 
	 * @param xmlFile
	 *            the new xML file
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void setXMLFile(InputStream xmlFile) throws Exception {
		String METODO = "setXMLFile";
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("parametro recibido (InputStream) ["
					+ xmlFile + "]"));
		}
		root = new Document(xmlFile).getRoot();
	}

	/**
	 * Encode.
	 * 
	 * @param ic
	 *            the ic
	 * @param msgId
	 *            the msg id
	 * 
	 * @return the byte[]
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public byte[] encode(IsoCmd ic, String msgId) throws Exception {
		// The msgId is stored as a field of the command itself, because the encode overload below
		// reads it back from there.
		ic.addField("msgId", msgId);
		return encode(ic);
	}

	/**
	 * Encode.
	 * 
	 * @param ic
	 *            the ic
	 * 
	 * @return the byte[]
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public byte[] encode(IsoCmd ic) throws Exception {
		String METODO = "encode";
		double dStart = 0;

		try {
			// Encoding builds XMessage and XTable from root, so a layout must have been loaded
			// first.
			if (root == null && xTable == null) {
				throw new B2BException(
						"Debe especificar el archivo XML usando setXMLFile.");
			}
			String msgId = ic.getString("msgId");
			if (msgId == null) {
				throw new B2BException("El IsoCmd no contiene el msgId.");
			}
			XMessage msg = new XMessage(root);
			msg.getxMsgId(msgId);
			if (msg == null) {
				if (logger.isTraceEnabled()) {
					logger.trace(Message.format("Mensaje no soportado."));
				}
				throw new B2BException(new UnsupportMsg(
						"Mensaje no soportado."));
			}

			ic.addField("ProtocolName", msg.getProtocolName());

			// The definition names which command field carries the transaction id, so the value
			// copied is that field's content, not the name.
			String TransactionId = msg.getTransactionId();
			if (TransactionId != null) {
				ic.setTransactionId(ic.getString(TransactionId));
			}

			String terminalID = msg.getTerminalId();
			if (terminalID != null) {
				ic.setTerminalId(ic.getString(terminalID));
			}

			if (logger.isTraceEnabled()) {
				logger.trace(Message.format("msgResponse: "
						+ msg.getResponse()));
			}
			ic.setMsgIdResponse(msg.getResponse());

			int maxLen = 0;
			// A missing or non-numeric maxLen is reported as an XML error; maxLen sizes the output
			// buffer and is also passed to the Encoder.
			try {
				maxLen = Integer.parseInt(msg.getMaxLen());
			}
			catch (Exception e) {
				throw new B2BException(
						"XML Error: maxLen deberia ser un entero.", e);
			}
			// Configured defaults fill only fields the caller left null; for example, a default
			// for field 3 is ignored when the command already holds a value for 3.
			HashMap kFields = msg.getKFields();
			Iterator it = kFields.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (ic.getString(key) == null) {
					ic.addField(key, (String) kFields.get(key));
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format(
						"Parametros para construir la trama de salida: "
								+ ic.toString(), ic));
			}
			Buffer buff = null;
			// The header is a hex string in the XML, turned into bytes and placed first in the
			// buffer before the encoded body.
			if (msg.getHeader() != null) {
				buff = new Buffer(maxLen);
				buff.add(BcdLib.hexStr_bytes(msg.getHeader()));
			}
			
			if (logger.isDebugEnabled()) {	
				// dStart stays 0 unless debug is on, and the finally block uses that to skip the
				// timing log.
				dStart = timer.start(); 
			}
			
			String bmp = "";
			String bmpType = "";
			if (msg.getMsgBitMapType() != null) {
				bmpType = msg.getMsgBitMapType();
			}

			// The caller's primarybitmap is used only for the IsoFormatter protocol or a dynamic
			// bitmap type and only when that field exists; otherwise the fixed bitmap from the
			// message definition applies.
			if ((ic.getString("ProtocolName").equals("IsoFormatter") || bmpType
					.equals("dynamic"))
					&& ic.getString("primarybitmap") != null) {
				bmp = ic.getString("primarybitmap");
				// A mask in the definition remaps the caller's bitmap before use.
				if (msg.hasMask()) {
					bmp = msg.remap(bmp);
				}
			}
			else {
				bmp = msg.getBitmap();
			}
			
			// With neither header nor trailer the encoder output is returned directly, with no
			// extra copy through a Buffer.
			if (msg.getHeader() == null && msg.getTrailer() == null) {
				return (new Encoder(root, ic, maxLen).ejecuta(new XTable(root,
						msg.getTableId()), bmp));
			}
			else {
				// a trailer without a header still needs an output buffer
				if (buff == null) {
					buff = new Buffer(maxLen);
				}
				buff.add(new Encoder(root, ic, maxLen).ejecuta(new XTable(root,
						msg.getTableId()), bmp));
				if (msg.getTrailer() != null) {
					buff.add(BcdLib.hexStr_bytes(msg.getTrailer()));
				}
				return buff.getData();
			}
		}
		catch (Exception e) {
			// Every failure, including B2BException, is wrapped again, so callers always receive a
			// B2BException.
			throw new B2BException(e);
		}
		finally {
			if (logger.isDebugEnabled() && dStart != 0) {
				logger.debug(Message.format("|<BODY>|método recursivo|"
						+ timer.end(dStart), ic));
			}
		}
	}

	/**
	 * Decode.
	 * 
	 * @param trama
	 *            the trama
	 * 
	 * @return the iso cmd
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public IsoCmd decode(byte[] trama) throws Exception {
		// A null msgId makes decode detect the message type from the frame itself.
		String msgId = null;
		return decode(trama, msgId);
	}

	/**
	 * Decode.
	 * 
	 * @param trama
	 *            the trama
	 * @param ic
	 *            the ic
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void decode(byte[] trama, IsoCmd ic) throws Exception {
		String msgId = null;
		// The decoded fields are merged into the caller's command rather than returned.
		ic.addIsoCmd(decode(trama, msgId));
	}

	/**
	 * Decode.
	 * 
	 * @param trama
	 *            the trama
	 * @param ic
	 *            the ic
	 * @param msgId
	 *            the msg id
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void decode(byte[] trama, IsoCmd ic, String msgId) throws Exception {
		ic.addIsoCmd(decode(trama, msgId));
	}

	/**
	 * Decode.
	 * 
	 * @param trama
	 *            the trama
	 * @param msgId
	 *            the msg id
	 * 
	 * @return the iso cmd
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public IsoCmd decode(byte[] trama, String msgId) throws Exception {
		String METODO = "decode";
		double dStart = 0;
		// Cleared per call; getMsgType may refill it when the frame is separator-based, and the
		// bitmap step below relies on that order.
		decFields = null;
		if (root == null && xTable == null) {
			throw new B2BException(
					"Debe especificar el archivo XML usando setXMLFile.");
		}
		XTrama xtrm = new XTrama(root);
		if (xtrm == null) {
			throw new B2BException(
					"XML Error: Falta la sección que describe la trama.");
		}
		XMessage msg = null;

		// Without a msgId, the type read from the frame selects the definition by message type
		// rather than by id.
		if (msgId == null) {
			String strMsgType = getMsgType(xtrm, trama);
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("MsgType obtenido de la trama: "
						+ strMsgType));
			}
			msg = new XMessage(root);
			msg.getxMsgType(strMsgType);
		}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("MsgId especificado como parámetro: "
						+ msgId));
			}
			msg = new XMessage(root);
			msg.getxMsgId(msgId);
			if (msg == null) {
				if (logger.isTraceEnabled()) {
					logger.trace(Message.format("Mensaje no soportado."));
				}
				throw new B2BException(new UnsupportMsg());
			}
		}

		String bitmap = null;
		// A BitmapPos in the frame section means the bitmap travels inside the frame; without it
		// the definition's fixed bitmap is used.
		if (xtrm.getBitmapPos() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("Obtiene el bitmap de la trama."));
			}
			int bitmapPos = 0;
			try {
				bitmapPos = Integer.parseInt(xtrm.getBitmapPos());
			}
			catch (Exception e) {
				throw new B2BException(
						"XML Error: Se espera un número para la posición del BitMap.",
						e);
			}
			String strBitmapLen = null;

			// Primero se verifica si ha sido definido un largo para el bitmap
			// en específico para ese tipo de mensaje, luego se verifica el
			// largo común
			// para cualquier tipo de mensajes y en cualquier caso, se obtiene
			// adecuadamente el BitMap.
			if ((strBitmapLen = msg.getBitmapLen()) == null) {
				strBitmapLen = xtrm.getBitmapLen();
			}

			// For separator frames the bitmap is the split piece at bitmapPos instead of a byte
			// offset, so bitmapPos counts pieces here.
			if (strBitmapLen == null && decFields != null) {
				// Any format other than n, z or b64 stores the bitmap as text, so its bytes go
				// through hexStr_ascii; n, z and b64 keep the plain hex of the bytes.
				if (xtrm.getBitmapFmt() == null
						|| (!xtrm.getBitmapFmt().equalsIgnoreCase("n")
								&& !xtrm.getBitmapFmt().equalsIgnoreCase("z") && !xtrm
								.getBitmapFmt().equalsIgnoreCase("b64"))) {
					bitmap = BcdLib.hexStr_ascii(BcdLib.bytes_hexStr((byte[]) decFields
							.get(bitmapPos)));
				}
				else {
					bitmap = BcdLib.bytes_hexStr((byte[]) decFields
							.get(bitmapPos));
				}
			}
			else {
				// Fixed-layout frames need a bitmap length here; the offset is counted in bytes
				// from the start of the frame.
				Buffer buff = new Buffer(trama);
				buff.sub(bitmapPos);
				if (xtrm.getBitmapFmt() == null
						|| (!xtrm.getBitmapFmt().equalsIgnoreCase("n")
								&& !xtrm.getBitmapFmt().equalsIgnoreCase("z") && !xtrm
								.getBitmapFmt().equalsIgnoreCase("b64"))) {
					bitmap = BcdLib.hexStr_ascii(BcdLib.bytes_hexStr(buff
							.sub(Integer.parseInt(strBitmapLen))));
				}
				else {
					// Packed formats hold two digits per byte, so a length of 16 reads 8 bytes and
					// yields 16 hex digits, while a text format would read 16 bytes.
					bitmap = BcdLib.bytes_hexStr(buff.sub(Integer
							.parseInt(strBitmapLen) / 2));
				}
			}
			// A mask on the message takes precedence over the frame-level remap.
			if (msg.hasMask()) {
				bitmap = msg.remap(bitmap);
			}
			else {
				bitmap = xtrm.remap(bitmap);
			}
		}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug(Message
						.format("Obtiene el bitmap del XML a partir del MsgType"));
			}
			bitmap = msg.getBitmap();
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("Bitmap a utilizar: " + bitmap));
		}
		// Kept in the field, which also lets later encode calls pass their initial null check.
		xTable = new XTable(root, msg.getTableId());

		Buffer buff = new Buffer(trama);
		try {
			// A missing or non-numeric DataPos is only logged, and decoding then starts at the
			// beginning of the frame, as the log text says.
			buff.sub(Integer.parseInt(xtrm.getDataPos()));
		}
		catch (Exception e) {
			logger.error(Message
					.format("Problemas con DataPos. Se asumira igual a cero."),
					e);
		}
		
		if (logger.isDebugEnabled()) {	
			dStart = timer.start(); 
		}
		// Decoder reads the data section field by field in the order the table and bitmap give.
		IsoCmd tmp = new Decoder(root, buff).ejecuta(xTable, bitmap);
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("|<BODY>|método recursivo|"
					+ timer.end(dStart)));
		}
		if (logger.isTraceEnabled()) {
			logger
					.trace(Message.format("Transaction id: "
							+ msg.getTransactionId(), tmp));
		}
		// As in encode, the definition names the field holding the transaction id, and its decoded
		// value is copied onto the result.
		String TransactionId = msg.getTransactionId();
		if (TransactionId != null) {
			tmp.setTransactionId(tmp.getString(TransactionId));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("Transaction tmp id: "
					+ tmp.getTransactionId(), tmp));
		}

		String terminalID = msg.getTerminalId();
		if (terminalID != null) {
			tmp.setTerminalId(tmp.getString(terminalID));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("Transaction tmp id: "
					+ tmp.getTransactionId(), tmp));
		}
		// The response id and protocol name come from the definition and are added after decoding,
		// so the result carries them.
		tmp.setMsgIdResponse(msg.getResponse());
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format(
					"getMsgIdResponse: " + tmp.getMsgIdResponse(), tmp));
		}
		tmp.addField("ProtocolName", msg.getProtocolName());

		return tmp;
	}

	/**
	 * Gets the msg type.
	 * 
	 * @param xtrm
	 *            the xtrm
	 * @param trama
	 *            the trama
	 * 
	 * @return the msg type
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private String getMsgType(XTrama xtrm, byte[] trama) throws Exception {
		byte[] MsgType = null;
		int TypePos = 0;
		try {
			// TypePos is a byte offset for fixed frames and a piece index for separator frames.
			TypePos = Integer.parseInt(xtrm.getTypePos());
		}
		catch (Exception e) {
			throw new B2BException("XML Error: TypePos incorrecto.", e);
		}
		String TypeFmt = xtrm.getTypeFmt();
		if (TypeFmt == null) {
			throw new B2BException("XML Error: TypeFmt incorrecto.");
		}

		String strTypeLen = xtrm.getTypeLen();
		// With no type length the frame is split on the separator, and the pieces stay in
		// decFields for the bitmap step in decode.
		if (strTypeLen == null) {
			String separator = xtrm.getSeparator();
			if (separator == null) {
				throw new B2BException("XML Error: Separator incorrecto.");
			}
			decFields = (new Buffer(trama)).split(BcdLib
					.hexStr_bytes(separator));
			try {
				// An index beyond the split pieces means the frame has too few parts, reported as
				// an incomplete frame.
				MsgType = (byte[]) decFields.get(TypePos);
			}
			catch (Exception e) {
				throw new B2BException("Trama Error: Trama incompleta.", e);
			}
		}
		else {
			Buffer buff = new Buffer(trama);
			buff.sub(TypePos);
			if (TypeFmt.equalsIgnoreCase("n")
					|| TypeFmt.equalsIgnoreCase("z")
					|| TypeFmt.equalsIgnoreCase("b64")) {
				// Packed formats store two digits per byte, so a type length of 4 reads 2 bytes.
				MsgType = buff.sub(Integer.parseInt(strTypeLen) / 2);
			}
			else {
				MsgType = buff.sub(Integer.parseInt(strTypeLen));
			}
		}
		String strMsgType = null;
		// an and ans types are text and are read as UTF-8; every other format yields the hex
		// string of the bytes.
		if (TypeFmt.equals("an") || TypeFmt.equals("ans")) {
			strMsgType = new String(MsgType, "UTF-8");
		}
		else if (TypeFmt.equals("n") || TypeFmt.equals("b64") || TypeFmt.equals("z")) {
			strMsgType = BcdLib.bytes_hexStr(MsgType);
		}
		else {
			strMsgType = BcdLib.bytes_hexStr(MsgType);
		}
		return strMsgType;
	}

}
