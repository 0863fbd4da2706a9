/*
 * Converts between IsoCmd field sets and byte frames, driven by message, frame and table
 * definitions read from an XML document that one of the setXMLFile overloads must load first.
 * encode looks up the message definition by msgId, fills in default field values, works out a
 * bitmap and wraps the Encoder output in optional header and trailer bytes. decode finds the
 * message definition from a msgId or from a type read out of the frame, reads or builds the
 * bitmap, and passes the data part to the Decoder. When a bitmap is not configured, it is built
 * from two-digit field numbers by getBitmap. decode and getMsgType share the split frame through
 * decFields, so getMsgType must run inside the same decode call.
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
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class FormatterSinBitmap implements IFormatter {
  static Logger logger = Logger.getLogger(FormatterSinBitmap.class);

  /**
   * Root of the loaded XML definition; null until a setXMLFile overload succeeds.
   */
  Element root = null;
  /**
   * Table definition built by the last decode; encode and decode accept it in place of root in
   * their setup check.
   */
  XTable xTable = null;
  /**
   * Frame split on the configured separator; reset by each decode and filled by getMsgType or the
   * bitmap step.
   */
  ArrayList decFields = null;
  private HiResTimer timer = new HiResTimer();

  public void setXMLFile(String xmlFile) throws Exception {
    final String METODO = "setXMLFile";

	if(logger.isTraceEnabled())
		logger.trace(Message.format("parametro recibido (String) ["+xmlFile+"]"));

    String source = null;

    try {
      InitialContext ctx = new InitialContext();
      // The argument is first tried as a JNDI name whose bound value is the resource to load.
      source = (String) ctx.lookup(xmlFile);

	if(logger.isTraceEnabled())
		logger.trace(Message.format("parametro recibido (String) ["+xmlFile+"]"));
    } catch (Exception e) {
		logger.error( Message.format("Exception: " + e.getMessage()), e);
    }

    // If the lookup fails or binds nothing, the argument itself is used as the resource name.
    if (source == null) {
      source = xmlFile;
    }

	if(logger.isTraceEnabled())
		logger.trace(Message.format("tratando de cargar documento xml ["+source+"]"));

    root = new Document(Util.getInputStreamFromResource(source)).getRoot();


  }

  public void setXMLFile(File xmlFile) throws Exception {
    final String METODO = "setXMLFile";

    try
    {

    	if(logger.isTraceEnabled())
    		logger.trace(Message.format("parametro recibido (File) ["+xmlFile+"]"));

        root = new Document(xmlFile).getRoot();

    }
    catch(Throwable e)
    {
		System.out.println("OJJJJOOOOO: "+e);
				e.printStackTrace(System.err);
    }
  }

  public void setXMLFile(InputStream xmlFile) throws Exception {
    final String METODO = "setXMLFile";

	if(logger.isTraceEnabled())
		logger.trace(Message.format("parametro recibido (InputStream) ["+xmlFile+"]"));

	root = new Document(xmlFile).getRoot();

  }

  public byte[] encode(IsoCmd cmd, String msgId) throws Exception {
		// The message id travels as an ordinary field, which the overload below reads back.
		cmd.addField("msgId", msgId);
		return encode(cmd);
  }

  public byte[] encode(IsoCmd ic) throws Exception {
    final String METODO = "encode";

    double dStart = 0d;

    try {

      if (root == null && xTable == null) {
        throw new B2BException("Debe especificar el archivo XML usando setXMLFile.");
      }

      String msgId = ic.getString("msgId");

      if (msgId == null) {
        throw new B2BException("El IsoCmd no contiene el msgId.");
      }

      XMessage msg = new XMessage(root);
      // Selects, from the XML, the message definition matching msgId.
      msg.getxMsgId(msgId);

      if (msg == null) {
        throw new B2BException(new UnsupportMsg("Mensaje no soportado."));
      }

      ic.addField("ProtocolName", msg.getProtocolName());

      // TransactionId and TerminalId hold the names of IsoCmd fields; the values of those fields
      // become the command's ids.
      String TransactionId = msg.getTransactionId();
      if (TransactionId != null)
        ic.setTransactionId(ic.getString(TransactionId));

      String terminalID = msg.getTerminalId();
      if (terminalID != null)
        ic.setTerminalId(ic.getString(terminalID));

      if(logger.isTraceEnabled())logger.trace(Message.format("msgResponse: "+msg.getResponse()));
	  ic.setMsgIdResponse(msg.getResponse());

      int maxLen = 0;

      try {
        maxLen = Integer.parseInt(msg.getMaxLen());
      } catch (Exception e) {
        throw new B2BException("XML Error: maxLen deberia ser un entero.", e);
      }

      // Fixed values from the message definition act as defaults: they are added only for fields
      // the caller left unset.
      HashMap kFields = msg.getKFields();

      Iterator it = kFields.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();

        if (ic.getString(key) == null)
          ic.addField(key, (String) kFields.get(key));
      }

      if (logger.isDebugEnabled())
        logger.debug(Message.format("Parametros para construir la trama de salida: " + ic.toString(), ic));

     	Buffer buff = null;

     	// The header is a hex string in the XML, turned into bytes so that it comes before the
     	// encoded body; maxLen sizes the buffer.
     	if (msg.getHeader() != null) {
            buff = new Buffer(maxLen);
            buff.add(BcdLib.hexStr_bytes(msg.getHeader()));
        }

        String superBitmap = msg.getBitmap();

        // Without a configured bitmap, one is built from the command's field names: keys of four
        // characters starting with "b" count, except b012 and b013. The TreeSet puts them in
        // sorted order, and substring(2) keeps the last two digits, so b003 and b004 give
        // ",03,04". With no such key, strCampos is empty and substring(1) throws, which the outer
        // catch wraps in a B2BException.
        if (superBitmap == null) {

            // inicia codigo para creacion del bitmap a partir de los campos que contiene el ic
            Hashtable ht = ic.getHashtable();
            TreeSet ts = new TreeSet(ht.keySet());
            Iterator i = ts.iterator();
            String strCampos = "";
            while (i.hasNext()) {
                Object key = i.next();
                String nombreCampo = (String)key;
                String campoBitmap = (String)key;
                campoBitmap = campoBitmap.substring(2,campoBitmap.length());
                if (nombreCampo.substring(0,1).equals("b") && nombreCampo.length() == 4 && !nombreCampo.equals("b012") && !nombreCampo.equals("b013")) {
                    strCampos += ("," + campoBitmap);
                    if (logger.isDebugEnabled())
                        logger.debug(Message.format("1-*-*-*-*-*-*-*-*- " + "iterator["+nombreCampo+"] " + "   subs: " + nombreCampo.substring(0,1) + "   it:" + nombreCampo + "    campoBitmap: " + campoBitmap + "   strCampos: " + strCampos, ic));
                }
            }

            if (logger.isDebugEnabled())
                logger.debug(Message.format("Encode -*-*-*-*-*-*-*-*-  strCampos: C" + getBitmap(strCampos.substring(1,strCampos.length())), ic));

            // The "C" prefix comes before the hex digits produced by getBitmap.
            superBitmap = "C"+getBitmap(strCampos.substring(1,strCampos.length()));
            // finaliza codigo para creacion del bitmap a partir de los campos que contiene el ic
        }

      if (logger.isDebugEnabled())
        dStart = timer.start();

      // Without a header or trailer, the Encoder output is returned as it is; otherwise it is
      // joined as header, body, trailer.
      if (msg.getHeader() == null && msg.getTrailer() == null)
      {
    	  return new Encoder(root, ic, maxLen).ejecuta(new XTable(root, msg.getTableId()), superBitmap);
      }
      else
      {
    	  // sin header el buffer aun no fue creado
    	  if (buff == null)
    	      buff = new Buffer(maxLen);
    	  buff.add(new Encoder(root, ic, maxLen).ejecuta(new XTable(root, msg.getTableId()), superBitmap));
		  if (msg.getTrailer() != null)
		     buff.add(BcdLib.hexStr_bytes(msg.getTrailer()));
		  return buff.getData();
      }
	} catch (Exception e) {
		throw new B2BException(e);
	} finally {
		// dStart is set only when debug was on before encoding began, so no timing line is logged
		// for earlier failures.
		if (logger.isDebugEnabled()) {
			if(dStart != 0d && logger.isDebugEnabled())
				logger.debug(Message.format("|<BODY>|método recursivo|" + timer.end(dStart), ic));

		}
	}
  }

  /**
   * A null msgId makes decode take the message type from the frame itself.
   */
  public IsoCmd decode(byte[] trama) throws Exception {
	String msgId=null;
	return decode(trama,msgId);
  }

  public void decode(byte[] trama, IsoCmd ic) throws Exception {
	String msgId=null;
	ic.addIsoCmd(decode(trama,msgId));
  }

  public void decode(byte[] trama, IsoCmd ic, String msgId) throws Exception {
	ic.addIsoCmd(decode(trama,msgId));
  }

  public IsoCmd decode(byte[] trama, String msgId) throws Exception {
    final String METODO = "decode";


    double dStart = 0d;
    // Cleared so that a split from an earlier frame is never reused for this one.
    decFields = null;

    if (root == null && xTable == null) {
      throw new B2BException("Debe especificar el archivo XML usando setXMLFile.");
    }

    XTrama xtrm = new XTrama(root);

    if (xtrm == null) {
      throw new B2BException("XML Error: Falta la sección que describe la trama.");
    }

    XMessage msg = null;

    // Without a msgId, the type is read from the frame and matched against the message definitions
    // by type.
    if (msgId == null) {
      String strMsgType = getMsgType( xtrm, trama);

      if (logger.isDebugEnabled())
        logger.debug(Message.format("MsgType obtenido de la trama: " + strMsgType));

      msg = new XMessage( root );
      msg.getxMsgType(strMsgType);
    } else {
      if (logger.isDebugEnabled())
        logger.debug(Message.format("MsgId especificado como parámetro: " + msgId));

      msg = new XMessage( root );
      msg.getxMsgId( msgId );

      if (msg == null) {
        throw new B2BException( new UnsupportMsg() );
      }
    }

    String bitmap = null;

    // A configured bitmap position means the bitmap is read from the frame; otherwise it comes
    // from the XML or is rebuilt from the fields.
    if (xtrm.getBitmapPos() != null) {
      if (logger.isDebugEnabled())
        logger.debug(Message.format("Obtiene el bitmap de la trama."));

      int bitmapPos = 0;

      try {
        bitmapPos = Integer.parseInt(xtrm.getBitmapPos());
      } catch (Exception e) {
        throw new B2BException("XML Error: Se espera un número para la posición del BitMap.", e);
      }

      String strBitmapLen = null;

      // A bitmap length on the message overrides the one on the frame definition.
      if ((strBitmapLen = msg.getBitmapLen()) == null) {
        strBitmapLen = xtrm.getBitmapLen();
      }
      // With no length and a separator-split frame, bitmapPos is an index into the split fields,
      // not a byte offset. With a msgId given, getMsgType has not split the frame yet.
      if (strBitmapLen == null && decFields == null && xtrm.getSeparator() != null)
        decFields = new Buffer(trama).split(BcdLib.hexStr_bytes(xtrm.getSeparator()));
      if (strBitmapLen == null && decFields != null) {

        // For n, z and b64 the field's raw bytes become hex digits; for other formats the field is
        // ASCII text holding the hex digits, so it is read back as characters.
        if (xtrm.getBitmapFmt() != null && (xtrm.getBitmapFmt().equalsIgnoreCase("n") || xtrm.getBitmapFmt().equalsIgnoreCase("z") || xtrm.getBitmapFmt().equalsIgnoreCase("b64"))) {
        bitmap = BcdLib.bytes_hexStr((byte[])decFields.get(bitmapPos));
        } else {
        bitmap = BcdLib.hexStr_ascii(BcdLib.bytes_hexStr((byte[])decFields.get(bitmapPos)));
        }

      } else {
        // The first sub call moves past bitmapPos bytes; the second reads the bitmap. For n, z and
        // b64 the length counts hex digits packed two to a byte, so a length of 16 reads 8 bytes;
        // for other formats a length of 16 reads 16 ASCII characters.
        Buffer buff = new Buffer(trama);
        buff.sub(bitmapPos);

        if (xtrm.getBitmapFmt() != null && (xtrm.getBitmapFmt().equalsIgnoreCase("n") || xtrm.getBitmapFmt().equalsIgnoreCase("z") || xtrm.getBitmapFmt().equalsIgnoreCase("b64"))) {
        bitmap = BcdLib.bytes_hexStr(buff.sub(Integer.parseInt(strBitmapLen) / 2));
        } else {
        bitmap = BcdLib.hexStr_ascii(BcdLib.bytes_hexStr(buff.sub(Integer.parseInt(strBitmapLen))));
        }

      }

      // A mask on the message takes precedence over the frame definition's remap.
      if (msg.hasMask()) {
          bitmap = msg.remap(bitmap);
      } else {
          bitmap = xtrm.remap(bitmap);
      }
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug(Message.format("Obtiene el bitmap del XML a partir del MsgType"));
      }

      if (msg.getBitmap() == null) {

        // incia codigo para obtencion de los campos de bitmap
        // la trama se corta en el byte 1C, no en el texto "1C" de sus digitos hex
        ArrayList partes = new Buffer(trama).split(new byte[] {0x1C});
        // Each piece is turned to hex and back to text; its first two characters are taken as the
        // field number. Pieces 0 and 1 are skipped, so pieces "X", "Y", "03abc", "04de" give
        // ",03,04".
        String[] campos = new String[partes.size()];
        for (int i = 0; i < campos.length; i++) campos[i] = BcdLib.bytes_hexStr((byte[]) partes.get(i));
        String strCampos = "";
        for (int i = 0; i < campos.length; i++) {
            if (logger.isDebugEnabled()) {
                logger.debug(Message.format(" ***************** campo[" + i + "] valor:" + BcdLib.hexStr_ascii(campos[i]).substring(0, 2)));
                if (i > 1)
                    strCampos += ("," + BcdLib.hexStr_ascii(campos[i]).substring(0, 2));
            }
            else
            {
                if (i > 1)
                    strCampos += ("," + BcdLib.hexStr_ascii(campos[i]).substring(0, 2));
            }
        }
        if (logger.isDebugEnabled())
            logger.debug(Message.format(" * ***************** strCampos: " + strCampos.substring(1, strCampos.length())));
        // finaliza codigo para obtencion de los campos de bitmap

        bitmap = "C" + getBitmap(strCampos.substring(1, strCampos.length()));
     } else {
      bitmap = msg.getBitmap();
     }
    }

    if (logger.isDebugEnabled())
      logger.debug(Message.format("Bitmap a utilizar: " + bitmap));

    // The table chosen by the message definition drives field-by-field decoding.
    xTable = new XTable( root, msg.getTableId());

    Buffer buff = new Buffer(trama);
    try {
      // Moves the buffer to the start of the field data; if DataPos is missing or not a number,
      // the error is logged and decoding starts at byte 0.
      buff.sub(Integer.parseInt(xtrm.getDataPos()));
    } catch (Exception e) {
      logger.error(Message.format("Problemas con DataPos. Se asumira igual a cero."), e);
    }

    if (logger.isDebugEnabled())
      dStart = timer.start();

    IsoCmd tmp = new Decoder(root, buff).ejecuta( xTable, bitmap);

    if (logger.isDebugEnabled())
      logger.debug(Message.format("|<BODY>|método recursivo|" + timer.end(dStart)));

    if (logger.isTraceEnabled())
      logger.trace(Message.format("Transaction id: " + msg.getTransactionId(), tmp));

    // As in encode, these entries name decoded fields whose values become the transaction and
    // terminal ids.
    String TransactionId = msg.getTransactionId();

    if (TransactionId != null)
    {
      tmp.setTransactionId(tmp.getString(TransactionId));
    }
    if (logger.isTraceEnabled())
      logger.trace(Message.format("Transaction tmp id: " + tmp.getTransactionId(), tmp));

    String terminalID = msg.getTerminalId();
    if (terminalID != null)
      tmp.setTerminalId(tmp.getString(terminalID));
    if (logger.isTraceEnabled())
      logger.trace(Message.format("msgResponse: "+msg.getResponse(),tmp));
    tmp.setMsgIdResponse(msg.getResponse());
    if (logger.isTraceEnabled())
      logger.trace(Message.format("getMsgIdResponse: "+tmp.getMsgIdResponse(),tmp));
    tmp.addField("ProtocolName", msg.getProtocolName());

    return tmp;

  }


/**
 * Reads the message type from the frame. Without TypeLen, the frame is split on the separator,
 * which is given as hex in the XML; TypePos then picks a field by index, and the split is kept in
 * decFields for the bitmap step. With TypeLen, TypePos is a byte offset, and for n, z and b64 the
 * length counts hex digits, so TypeLen 4 reads 2 bytes such as 0x02 0x00, giving "0200". an and
 * ans types are decoded as UTF-8 text; every other format becomes a hex string.
 */
private String getMsgType(XTrama xtrm, byte[] trama) throws Exception {

	byte[] MsgType = null;
	int TypePos = 0;

	try {
	    TypePos = Integer.parseInt(xtrm.getTypePos());
	  } catch (Exception e) {
	    throw new B2BException("XML Error: TypePos incorrecto.", e);
	  }

	  String TypeFmt = xtrm.getTypeFmt();

	  if (TypeFmt == null) {
	    throw new B2BException("XML Error: TypeFmt incorrecto.");
	  }

	  String strTypeLen = xtrm.getTypeLen();

	  if (strTypeLen == null) {
	    String separator = xtrm.getSeparator();

	    if (separator == null) {
	      throw new B2BException("XML Error: Separator incorrecto.");
	    }

	    decFields = new Buffer(trama).split(BcdLib.hexStr_bytes(separator));//Debe decodificar todo

	    try {
	      MsgType = (byte[]) decFields.get(TypePos);
	    } catch (Exception e) {
	      throw new B2BException("Trama Error: Trama incompleta.", e);
	    }
	  } else {
	    Buffer buff = new Buffer(trama);
	    buff.sub(TypePos);

	    if (TypeFmt.equalsIgnoreCase("n") || TypeFmt.equalsIgnoreCase("z") || TypeFmt.equalsIgnoreCase("b64")) {
	      MsgType = buff.sub(Integer.parseInt(strTypeLen) / 2);
	    } else {
	      MsgType = buff.sub(Integer.parseInt(strTypeLen));
	    }

	  }

	  String strMsgType = null;

	  if (TypeFmt.equals("an") || TypeFmt.equals("ans")) {
	    strMsgType = new String(MsgType, "UTF-8");
	  } else if (TypeFmt.equals("n") || TypeFmt.equals("b64") || TypeFmt.equals("z")) {
	    strMsgType = BcdLib.bytes_hexStr(MsgType);
	  } else {
	    strMsgType = BcdLib.bytes_hexStr(MsgType);
	  }

	  return strMsgType;
	}

	/**
	 * Splits on a literal token, growing the array ten slots at a time; the text after the last
	 * token is always added, so "a,,b" gives ["a","","b"], "a," gives ["a",""] and a source
	 * without the token gives one element.
	 */
	public String[] split(String source, String token) {
    String dest[] = new String[10];
    int i1 = 0;
    int i2 = 0;
    int i = 0;
        while ((i2 = source.indexOf(token, i1)) != -1) {
            dest[i] = source.substring(i1, i2);
            i++;
            i1 = i2 + token.length();
            if (i == dest.length) {
                String ndest[] = new String[i+10];
                System.arraycopy(dest, 0, ndest, 0, i);
                dest = ndest;
            }
        }
    dest[i++] = source.substring(i1);
    String ndest[] = new String[i];
    System.arraycopy(dest, 0, ndest, 0, i);
    return ndest;
	}

  /**
   * Sets one bit per comma-separated field number, with field n at bit 64-n, so field 1 is the top
   * bit of a 64-bit value. For "03,04", bits 61 and 60 give "3000000000000000". toString(16) drops
   * leading zero digits, so for a lone field 10 the result is 14 digits long.
   */
  public String getBitmap(String strCampos)
  {
    BigInteger num1 = new BigInteger("0");
    int bits=64;

    StringTokenizer st = new StringTokenizer(strCampos,",");
    while (st.hasMoreTokens()) {
        num1 = num1.setBit(bits - (Integer.valueOf(st.nextToken())).intValue());
    }
    return num1.toString(16).toUpperCase();

  }

}
