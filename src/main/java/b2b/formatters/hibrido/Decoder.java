/*
 * Decodes a received byte buffer into an IsoCmd field tree, driven by a hex bitmap and an XTable
 * field definition. Decoder.ejecuta creates a Dec, which walks the bitmap one bit per field and
 * reads each present field from the shared Buffer strictly in bitmap order. A field whose table id
 * is set is a nested table: its length indicator is removed, a new Dec decodes it with an XTable
 * built from root, and the result is attached as a child IsoCmd. For dynamic tables,
 * parseaTablaDinamica and generaBitMap build the child bitmap from the subfield ids found in the
 * data. Every Dec shares buff and the nivel depth counter.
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
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * Encargado de parsear el buffer recibido y almacenarlo en un arbol de campos.
 *
 */
public class Decoder {
  static Logger logger = Logger.getLogger(Decoder.class);
  
  /**
   * Shared by every nested Dec; each sub() call takes bytes from the front, so reading a field out
   * of order shifts all later fields.
   */
  private Buffer buff = null;
  private Element root = null;
  /**
   * Nesting depth, used only in debug logs: each Dec constructor raises it, and a Dec's ejecuta
   * lowers it only after it returns normally.
   */
  private int nivel = 0;
  
  public Decoder(Element root, Buffer buff) {
    this.root = root;
    this.buff = buff;
  }
  
  /**
   * Decodes one top-level table; nested tables are handled inside Dec itself.
   */
  public IsoCmd ejecuta(XTable iso, String bitmap) throws Exception {
    String METODO = "ejecuta";
    return new Dec(iso, bitmap).ejecuta();
  }
  
  /**
   * Inner class, so all recursion levels read the outer buff, root and nivel.
   */
  class Dec {
    private XTable iso = null;
    private String bitmap = null;
    
    public Dec(XTable iso, String bitmap) {
      this.iso = iso;
      this.bitmap = bitmap;
      nivel++;
    }
    
    public IsoCmd ejecuta() throws Exception {
    	String METODO = "ejecuta";
    	
    	String value = null;
    	String dynamicBitmap = "";
    	int i = 1;
    	
    	try{
	        IsoCmd ic = new IsoCmd();
	        // Each hex digit holds 4 field bits; for example, bitmap "8000" describes fields 1 to
	        // 16.
	        int bits = 4 * bitmap.length();
	        BigInteger bitmapNum = new BigInteger(bitmap, 16);
	        
	        while (i <= bits) {
	        	
	          // Field i maps to bit bits-i, so field 1 is the most significant bit. For "8000",
	          // bits=16, and i=1 tests bit 15, which is set.
	          if ((bits >= i) && (bitmapNum.testBit(bits-i))) {
	            
	        	  if(logger.isDebugEnabled())
	            		logger.debug(Message.format("campo: " + i + " nivel: " + nivel, ic));
	            
	            // A table id marks the field as a nested table rather than a single value.
	            if (iso.getTableId(i) != null ) {
	
	              if(iso.getIndicator(i) > 0) {
	                int leni = iso.getIndicator(i);
	                String indicador;
	                
	                if (iso.getIndicatorAttr(i)==null)
	                  throw new B2BException("XML Error: Debe especificar un attribute para el indicator maestro.");
	                  
	                //si la tabla es dinamica, se asigna al valor dynamicBitmap el bitmap generado en base a la data
	                // querada dentro de la tabla que indica el indicador y los subcampos que estan presentes
	                if (iso.getTableType(i).equals("dynamic")){
	                	// Runs before the indicator is consumed below, so the table's length
	                	// digits are still at the start of the data it reads; the generated bitmap
	                	// is also stored under the field's decode name.
	                	dynamicBitmap = parseaTablaDinamica(buff,leni);
	                	ic.addField(iso.getDecodeName(i),dynamicBitmap);
	                }
	                
	                if(iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs") || 
	                   iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans") ) {
	                         // ASCII-style indicators take one byte per digit.
	                         indicador = BcdLib.bytes_hexStr(buff.sub(leni));
	                         if(logger.isDebugEnabled()) 
	                        	 logger.debug(Message.format("Remueve el indicator maestro: " + indicador, ic));                              
	                }else{
	                         // Other indicators are packed BCD, two digits per byte, with odd
	                         // counts rounded up; leni 3 takes 2 bytes.
	                         indicador = BcdLib.bytes_hexStr(buff.sub((leni%2==0)?leni/2:(leni+1)/2) );
	                         if(logger.isDebugEnabled()) 
	                        	 logger.debug(Message.format("Remueve el indicator maestro: " + indicador, ic));                              
	                }
	              }

	              //si es una tabla dynamica, hace la llamada recursion llamando a la funcion ejecuta con la tabla dinamica generada y el bitmap previamente generado
	              if (iso.getTableType(i).equals("dynamic")){
	            	// "0" means the dynamic table declared zero length, so no subfields are
	            	// decoded.
	            	if(!dynamicBitmap.equals("0")){
	            		ic.addIsoCmd(new Dec(new XTable(root, iso.getTableId(i)), dynamicBitmap).ejecuta());
	            	}
	              }else{
			          // A static sub-table uses the bitmap configured for this field instead of
			          // one derived from the data.
			          ic.addIsoCmd(new Dec(new XTable(root, iso.getTableId(i)), iso.getBitmap(i)).ejecuta());
	              }

	              if (iso.getSeparator() != null) {
	                // Consumes the separator that follows the sub-table.
	                buff.getField(BcdLib.hexStr_bytes(iso.getSeparator()));
	              }

	              
	            } else {
	            	// Simple field: read and converted by getField, then optionally remapped.
	            	value = getField(i);
	            	
	            	// Si se necesita remap
	            	if (iso.doRemap(i))
	            		value = iso.decodeMap(i, value);
	            
	            	// A null value means no bytes were available, and the field is not added.
	            	if (value != null) {
	            		// Fields without a configured name are stored under their number.
	            		if (iso.getName(i) == null) {
	            			ic.addField(i, value);
	            			if(logger.isDebugEnabled()){
	            				logger.debug(Message.format("Se agrego al IsoCmd el key: [b"+MyString.ajustaNum(i,3)+"] con value: [" + value +"]", ic));
	            			}
	            		}
	            		else{
	            			ic.addField(iso.getName(i), value);
	            			if(logger.isDebugEnabled()){
	            				logger.debug(Message.format("Se agrego al IsoCmd el key: [" + iso.getName(i) + "] con value: [" + value +"]", ic));
	            			}
	            		}
	            	}
		          }
	            
	            }
	          
	          i++;
	        }
	        
	        // When field 1 (secondary bitmap) was decoded and bytes remain, the remainder is kept
	        // as hex under b001_data.
	        if (ic.getString("b001")!=null && buff.getData()!=null){
				ic.addField("b001_data", BcdLib.bytes_hexStr(buff.getData()));
		    	if(logger.isInfoEnabled())
		    		logger.info(Message.format("Se encontro data del bitmap secundario, sera agregado al isoCmd campo b001_data ", ic));
			}
	
	        nivel--;
	        
	        return ic;
	        
    	} catch(Exception e){
    		// Any failure is reported with the number of the field being parsed when it occurred.
    		logger.error(Message.format("Error parseando campo " + i), e);
    		throw new B2BException("Error parseando campo " + i, e);
    	}
    }
    
    
    /**
     * Reads the bytes of field i, using the separator, the length indicator or the fixed size,
     * then converts them according to the field attribute.
     */
    private String getField(int i) throws Exception  {
    	String METODO = "getField";
    	
    	try {
    		
	        String field = null;
	        byte[] bytesField = null;
	        String separator = null;
	        int longitud = 0;
	        
	        if((separator=iso.getSeparator())!=null) {
	          
	          // In separator mode, each field runs up to the separator and indicators are ignored.
	          bytesField = buff.getField(BcdLib.hexStr_bytes(separator));
	          
	        } else {
	          
	          int len = 0;
	          int leni = iso.getIndicator(i);
	              
	          if(leni != 0) {
	                if(iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans") || iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs")) {
	                        // ASCII indicator: leni bytes read as decimal text, so "012" gives 12.
	                        len = Integer.parseInt(new String(buff.sub(leni), "UTF-8"));

	                } else if(iso.getIndicatorAttr(i).equals("nj")) {
	                        // The BCD value counts bytes and is doubled into digits; 05 becomes 10
	                        // digits, which is 5 bytes below.
	                        len = Integer.parseInt(BcdLib.bytes_hexStr(buff.sub((leni%2==0)?leni/2:(leni+1)/2)));
	                        len *= 2;
	                
	                } else if(iso.getIndicatorAttr(i).equals("nxj")) {
	                        len = Integer.parseInt(new String(buff.sub(leni), "UTF-8"));
	                        len *= 2;
	                } else if(iso.getIndicatorAttr(i).equals("nh")) {
	                	String indHex = BcdLib.bytes_hexStr(buff.sub((leni%2==0)?leni/2:(leni+1)/2));
	                    // Indicator digits are read as hex; leni 4 reading bytes 01 0A gives
	                    // "010A", which is 266.
	                    len = Integer.parseInt(indHex, 16);
	                } else {
	                        len = Integer.parseInt(BcdLib.bytes_hexStr(buff.sub((leni%2==0)?leni/2:(leni+1)/2)));
	                }

	                if (logger.isDebugEnabled())
	                	logger.debug(Message.format("Campo con indicator, longitud: " + len));
	            } else {
	                // Without an indicator, the fixed size from the table applies.
	                len = iso.getSize(i);
	            }
	            
	            
	            // Keeps the length before the dynamic adjustment, for the odd-length check in
	            // ajustaTrack.
	            longitud = len;
	            
	            // los campos dinamicos llevan 2 bytes de numero de campo antes del valor
	            if(iso.getFieldType(i).equals("dynamic")) {
	                // Skips the 2-byte field number, which the Encoder counts as part of the
	                // length.
	                buff.sub(2);
	                len = len - 2;
	            }           
	            
	            
	            // Si el field es AN o NX...
	            if(iso.getAttr(i).equals("an") || iso.getAttr(i).equals("ans") || iso.getAttr(i).equals("nx") || iso.getAttr(i).equals("nxs"))
	                    bytesField = buff.sub(len);
	            else                     
	                    bytesField = buff.sub((len%2==0)?len/2:(len+1)/2);
	
	            
	          
	        }
	        
	
	        // Null here skips the field in ejecuta.
	        if(bytesField == null) 
	          return null;
	        
	        if(logger.isDebugEnabled()){
	            logger.debug(Message.format("bytesField: " + BcdLib.bytes_hexStr(bytesField)));
	        }
	        
	        if(iso.getAttr(i).equals("an") || iso.getAttr(i).equals("ans"))
	        	field = new String(bytesField, "UTF-8");
	        else
	          // si el contenido no es numerico (por ejemplo ' 1') se deja tal cual
	          if(iso.getAttr(i).equals("n") || iso.getAttr(i).equals("b64") || iso.getAttr(i).equals("z")){
	        	// Packed digits become a hex string, then Integer parsing drops leading zeros, so
	        	// "000123" gives "123".
	        	field = BcdLib.bytes_hexStr(bytesField); 
	        	try{
	        		// If parsing fails (non-digits or beyond int range), the hex string is kept.
	        		field = new Integer(field).toString();
	        	} catch(Exception e){}
	          }else if(iso.getAttr(i).equals("nx") || iso.getAttr(i).equals("nxs") ){
	              field = new String(bytesField, "UTF-8");
	              // si el contenido no es numerico (por ejemplo ' 1') se deja tal cual
	              try{
	              field = new Integer( field ).toString();
	              } catch(Exception e){}
	          } else if(iso.getAttr(i).equals("track"))
	        	  field = ajustaTrack(BcdLib.bytes_hexStr(bytesField),longitud) ;
	          else
	            field = BcdLib.bytes_hexStr(bytesField);
	
	        return field;
	        
    	} catch(Exception e){
    		// Wrapped so that ejecuta reports the field number.
    		throw new B2BException(e);
    	}
    	
    	
    }
  }

  /**
   * Strips a trailing F pad, or for an odd length a trailing 0 pad, then turns each D into =; for
   * example, "1234D56F" becomes "1234=56".
   */
  private String ajustaTrack(String s,int longitud){
	  
	  if(s.endsWith("F") || s.endsWith("f")){
		  s = s.substring(0,s.length()-1);
	  }else if(longitud % 2 != 0){
		  if(s.endsWith("0"))
			  s = s.substring(0,s.length()-1);
	  }
	  
	  s = MyString.stringReplace(s, "D", "=");
	  
	  return s;
  }
  
  
  /**
   * Parsea la tabla de la B2B_Config que contiene las definiciones de los campos que cambian dinamicamente (directorias)
   * @param buffer buffer de entrada
   * @param longitud la cantidad de digitos del indicador
   * @return bitmap generado para los campos presentes en la tabla dinamica 
   */
  private String parseaTablaDinamica(Buffer buffer, int longitud){
	  // The remaining data as hex; its first 4 digits are read as a decimal byte count and doubled
	  // into hex digits, so "0012" covers 24 digits.
	  String campo = BcdLib.bytes_hexStr(buff.getData());
	  int longitud_cadena = Integer.parseInt(campo.substring(0,4)) *2;
	  int posicion;
	  int longitudSubcampo;
	  String indiceTablaHex = "";
	  // Subfields start right after the indicator's longitud hex digits.
	  posicion = longitud;
	  Vector v = new Vector();
	  
	  // A zero indicator returns "0", which ejecuta treats as no subfields present.
	  if (Integer.parseInt(campo.substring(0,longitud)) == 0)
		  return "0";

	  try{

		  while(posicion<longitud_cadena){
			  // Each subfield has 4 digits of decimal length, which includes the 2 id bytes, then
			  // 4 hex digits of ASCII id. Length "0005" means 3 data bytes, so posicion advances
			  // by 8+6.
			  longitudSubcampo = Integer.parseInt(campo.substring(posicion, posicion+4)) - 2;
			  indiceTablaHex = campo.substring(posicion+4, posicion+8);
			  posicion = posicion + 8 + longitudSubcampo * 2;
			  // An id of "3031" reads as ASCII "01" and is stored as "1", matching the keys that
			  // generaBitMap looks up.
			  v.add(Integer.toString(Integer.parseInt(BcdLib.hexStr_ascii(indiceTablaHex))));		  
		  }

		  return generaBitMap(v);

	  } catch (NumberFormatException ne) {
		  // Returns null on malformed lengths or ids.
		  logger.error(Message.format("Exception: Longitud de campo o subcampo erronea " + ne.getMessage()), ne);
          return null;
      } catch (Exception e) {
          logger.error(Message.format("Exception: " + e.getMessage()), e);
          return null;
      }
  }


  /**
   * Builds a 64-bit bitmap with bit i set when "i" is in v. For v={"1","3"}, the binary string
   * starts "101" and gives hex "a000000000000000".
   */
  private String generaBitMap(Vector v){
	  String bitmapBinario = "";
	  
	  for(int i=1;i<64+1;i++){
		  if(v.contains(Integer.toString(i)))
			  bitmapBinario+="1";
		  else
			  bitmapBinario+="0";
	  }
	  
	  BigInteger bi = new BigInteger(bitmapBinario,2);
	  String bitmapHex = bi.toString(16);
	  
	  // BigInteger drops leading zeros, so the result is padded to 16 hex digits by
	  // MyString.ajustaNum.
	  bitmapHex = MyString.ajustaNum(bitmapHex, 16);

	  return bitmapHex; 
  }
  
  
}
