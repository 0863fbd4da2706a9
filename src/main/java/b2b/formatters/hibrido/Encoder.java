/*
 * Encodes IsoCmd values into bytes in the reverse layout of Decoder: Enc walks the bitmap, and for
 * each present field takes the value by its configured name, formats it by attribute and appends
 * an optional length indicator, the value and any separator to a Buffer of maxSize. A nested table
 * with an indicator is encoded by a separate Encoder first, so its byte length is known before the
 * indicator is written. A nested table without an indicator is encoded in place by a recursive Enc
 * sharing the same buffer. The top-level ejecuta returns the buffer contents, minus the final
 * separator.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmd;
import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.MyString;
import b2b.util.log.Message;

import electric.xml.Element;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class Encoder {
  static Logger logger = Logger.getLogger(Encoder.class);
  
  private Element root = null;
  private IsoCmd ic = null;
  private Buffer buff = null;
  /**
   * Nesting depth for debug logs, raised by each Enc and lowered when its ejecuta ends.
   */
  private int nivel = 0;
  
  public Encoder(Element root, IsoCmd ic, int maxSize) throws Exception {
    this.root = root;
    this.ic = ic;
    buff = new Buffer(maxSize);
  }
  
  public byte[] ejecuta(XTable iso, String bitmap) throws Exception {
    String METODO = "ejecuta";
    new Enc(iso, bitmap).ejecuta();
    // Each field is followed by the separator, so the last one is withheld; the separator is hex,
    // so "1C" holds back 1 byte.
    if(iso.getSeparator()!=null) return buff.sub(buff.getDataSize() - iso.getSeparator().length()/2);
    return buff.sub(buff.getDataSize());
  }
  
  class Enc {
    private XTable iso = null;
    private String bitmap = null;
    
    public Enc(XTable iso, String bitmap) {
      this.iso = iso;
      this.bitmap = bitmap;
      nivel++;
    }
    
    public void ejecuta() throws Exception {
      String METODO = "ejecuta";
      String param = null;
      
      int bits = 4 * bitmap.length();
      BigInteger bitmapNum = new BigInteger(bitmap, 16);
      
      for (int i = 1; i<=bits; i++) {
        
        // Same mapping as Decoder: field 1 is the most significant bitmap bit.
        if ((bits >= i) && (bitmapNum.testBit(bits-i))) {

            if(logger.isDebugEnabled()){
                logger.debug(Message.format("campo: " + i + " nivel: " + nivel, ic));
            }
            
            if (iso.getTableId(i) != null) {
              String subBitmap="";
              
              // A dynamic table's bitmap comes from the IsoCmd, where Decoder stores the bitmap it
              // generates.
              if (iso.getTableType(i).equals("dynamic"))
            	  subBitmap = ic.getString(iso.getEncodeName(i));
              else
            	  subBitmap = iso.getBitmap(i);
                
              if(iso.getIndicator(i) > 0) {
                int leni = iso.getIndicator(i);
                if(iso.getIndicatorAttr(i)==null)
                  throw new B2BException("XML Error: Debe especificar un attribute para el indicator maestro.");
                
                // la subtabla se codifica aparte para conocer su longitud antes de escribir el indicador
                byte[] subBuff = new Encoder(root, ic, 1024).ejecuta(new XTable(root, iso.getTableId(i)), subBitmap);
                // Null means no subfields were encoded, and only a zero-length indicator is
                // written.
                if (subBuff != null) {
                  
                  if(logger.isDebugEnabled()){
                      logger.debug(Message.format("subBuff: " + BcdLib.bytes_hexStr(subBuff), ic));
                  }
                  
                  if(iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs") || 
                     iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans") ) {
                    // Length digits go out as ASCII; 12 bytes with leni 3 gives "012", which is
                    // "303132".
                    buff.add(BcdLib.hexStr_bytes(ANformat(MyString.ajustaNum(subBuff.length,leni))));
                    
                  } else {
                    // Otherwise the length digits are written as packed BCD.
                    buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(subBuff.length,leni)));
                    
                  }
                  buff.add(subBuff);
                  
                } else {
                  
                  if(logger.isDebugEnabled()){
                      logger.debug(Message.format("subBuff: null (subcampos no presentes)", ic));
                  }
                  
                  if(iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs") || 
                     iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans") ) {
                    buff.add(BcdLib.hexStr_bytes(ANformat(MyString.ajustaNum(0,leni))));
                    
                  } else {
                    buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(0,leni)));
                    
                  }
                  
                }
                
              } else {
              
                // Without an indicator, the sub-table is written directly into this buffer.
                new Enc(new XTable(root, iso.getTableId(i)), subBitmap).ejecuta();
                if (iso.getSeparator() != null) buff.add(BcdLib.hexStr_bytes(iso.getSeparator()));
                
              }
                
            } else {
            	
              String name = null;
              try{
                name = iso.getName(i);
                // A missing name is reported as a configuration error for field i.
                param = ic.getString(name);
              }catch (Exception e){
                throw new B2BException("XML Error: No se encontro un nombre para el campo " + i,e);
              }
              // An absent value writes nothing, though a separator is still appended below.
              if (param == null){
            	  if(logger.isDebugEnabled()){
                      logger.debug(Message.format("El campo [" + name + "] no se encontro en el IsoCmd.", ic));
            	  }
              }
              else {
            	  
            	if (iso.doRemap(i)) param = iso.encodeMap(i, param);
            	  
	            // Secret fields are masked in the logs only; the real value is still encoded.
	            boolean secret = Message.isSecret(name);
	            if(secret){
                  String maskValue = Message.maskField(name, param);
	              
	              if(logger.isDebugEnabled()){
	                  logger.debug(Message.format("Antes de formatear: [" + name + "] = [" + maskValue + "]", ic));
	              }
	            }else{
	              if(logger.isDebugEnabled()){
	                  logger.debug(Message.format("Antes de formatear: [" + name + "] = [" + param + "]", ic));
	              }
	            }
	            
                String strTmp = null;
                int divisor = 1; 
                // divisor turns hex-digit counts back into the unit the indicator counts: an/nx
                // values are two hex digits per character, so their length is halved.
                if(iso.getAttr(i).equals("an") || iso.getAttr(i).equals("ans")) {
                  strTmp = ANformat( ajustaString(param,iso,i) );
                  divisor = 2;
                  
                } else if(iso.getAttr(i).equals("xn") || iso.getAttr(i).equals("xns")) {
                  strTmp = ajustaString(param,iso,i);
                  
                } else if(iso.getAttr(i).equals("nx") || iso.getAttr(i).equals("nxs")) {
                  strTmp = ANformat( ajustaNum(param,iso,i) );
                  divisor = 2;
                  
                } else if(iso.getAttr(i).equals("n") || iso.getAttr(i).equals("b64") || iso.getAttr(i).equals("z")) {
                  strTmp = ajustaNum(param,iso,i);
                  
                } else if (iso.getAttr(i).equals("track")){
                	strTmp = ajustaTrack(param);
                	
                } else {                  
                  strTmp = param;
                  
                }

                // no se registran en el log los valores de campos secretos
                if(!secret && logger.isDebugEnabled()){
                  logger.debug(Message.format("Despues de formatear: [" + name + "] = [" + strTmp + "]", ic));
                }
                if (strTmp == null)
                  throw new B2BException("El campo [" + name + "] con valor [" + param + "] NO pudo ser formateado.");
                
                int leni = iso.getIndicator(i);
                
                if(leni > 0) {
                  int strTmpLength = strTmp.length();
                  // Adds 4 hex digits for the 2-byte field number written below, which the Decoder
                  // subtracts.
                  if(iso.getFieldType(i).equals("dynamic")) strTmpLength+=4;
                  
                  if(iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs") || 
                     iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans") ) {
                    buff.add(BcdLib.hexStr_bytes(ANformat(MyString.ajustaNum(strTmpLength/divisor,leni))));
                    
                  } else if(iso.getIndicatorAttr(i).equals("nj")) {
                    // nj counts bytes: hex digits divided by 2, which the Decoder doubles back.
                    buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum((strTmpLength)/2,leni)));
                    
                  } else if(iso.getIndicatorAttr(i).equals("nxj")) {
                    divisor = 2;
                    buff.add(BcdLib.hexStr_bytes(ANformat(MyString.ajustaNum((strTmpLength)/divisor,leni))));
                    
                  } else if (iso.getAttr(i).equals("track")) {
                	// Reached only when the indicator attribute matched none of the branches
                	// above; it counts track digits without the F pad.
                	buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(strTmp.length()-((strTmp.endsWith("F"))?1:0),leni)));
                    	
                  } else if(iso.getIndicatorAttr(i).equals("nh")) {
                      // The length is written in hex digits; 266 gives "10a" before padding.
                      buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(Integer.toHexString((strTmpLength)/divisor),leni)));
                       
                  } else {
                    buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum((strTmpLength)/divisor,leni)));
                }
                
                }
                
                if(iso.getFieldType(i).equals("dynamic")){
                  // The field number as two ASCII digits; field 7 gives "07", which is bytes 30
                  // 37.
                  buff.add(BcdLib.hexStr_bytes(BcdLib.ascii_hexStr(MyString.ajustaNum(i,2))));
                }
                buff.add(BcdLib.hexStr_bytes(strTmp));
                
              }
              
              // Appended for every field whose bit is set, including fields with no value.
              if (iso.getSeparator() != null) buff.add(BcdLib.hexStr_bytes(iso.getSeparator()));
            }
          }
          
        }
      
      nivel--;
    }
    
    // si la longitud es despejada o si es dynamic
    private String ajustaString(String s, XTable iso, int bit) {
      if((iso.getIndicator(bit)==0 && iso.getSize(bit)!=0) || iso.getFieldType(bit).equals("dynamic")) {
        return MyString.ajustaString(s,iso.getSize(bit));
      }
      return s;
    }
    
    private String ajustaNum(String s, XTable iso, int bit) {
      if((iso.getIndicator(bit)==0 && iso.getSize(bit)!=0) || iso.getFieldType(bit).equals("dynamic")) {
        return MyString.ajustaNum(s,iso.getSize(bit));
      }
      return s;
    }
    
    /**
     * Turns each = into D and pads with F to an even digit count; "1234=56" becomes "1234D56F".
     */
    private String ajustaTrack(String s){
    	s = MyString.stringReplace(s, "=", "D");
    	
    	return (s.length() %2 == 0)?s:(s+="F");

    }

    /**
     * Each UTF-8 byte becomes two hex digits, so "A1" gives "4131".
     */
    private String ANformat(String s) {
      if(s==null) return null;
      
      String tmp = "";
      // UTF-8, as Decoder reads these fields.
      byte[] array = s.getBytes(StandardCharsets.UTF_8);
      
      for(int i=0; i<array.length; i++) {
        // siempre dos digitos hex por byte
        tmp += Integer.toHexString((array[i] & 0xff) | 0x100).substring(1);
      }
      return tmp;
    }
    
    /**
     * Reverses ANformat: each pair of hex digits becomes one byte, decoded with the platform
     * default charset.
     */
    private String NANformat(String s) {
      if(s==null) return null;
      
      byte[] array = new byte[1];
      String str = "";
      
      for(int i=0; i < s.length(); i+=2) {          
        array[0] = Integer.valueOf(s.substring(i, i+2),16).byteValue();
        str += new String(array);
      }
      return str;
    }
  }
}
