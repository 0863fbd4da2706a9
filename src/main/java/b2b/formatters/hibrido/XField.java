/*
 * Holds the definition of one message field as read from the XML, and can translate values between
 * two parallel lists. Getters for table type, field type and the encode and decode names return
 * defaults when the attribute was absent; the indicator attribute falls back to the field's
 * attribute. encodeMap and decodeMap look up a value by its position in one list and return the
 * entry at the same position in the other.
 */
package b2b.formatters.hibrido;

import b2b.util.log.Message;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class XField
{
  static Logger logger = Logger.getLogger(XField.class);
    private String name;
    private String desc;
    private String attribute;
    private String indicatorAttr;
    private String tableId;
    private String maxsize;
    private String indicator;
    private String bitmap;
    private String tableType;
    private String fieldType;
    private String encodeName;
    private String decodeName;

  /**
   * Source values for mapping; position i corresponds to position i of alRango.
   */
  private ArrayList alDominio = null;
  public void setDominio(ArrayList alDominio)
    {
      this.alDominio = alDominio;
    }
  public ArrayList getDominio()
    {
      return alDominio;
    }
  private ArrayList alRango = null;
  public void setRango(ArrayList alRango)
    {
      this.alRango = alRango;
    }
  public ArrayList getRango()
    {
      return alRango;
    }

	/**
	 * Mapping applies only when both lists are set; encodeMap and decodeMap assume this has been
	 * checked.
	 */
	public boolean doRemap(){
		return alDominio!=null && alRango!=null;
	}

	public String encodeMap(String value)
    {
      final String METODO = "encodeMap";

      // Finds the value's first position in alDominio and returns the alRango entry at that
      // position. With dominio ["A","B"] and rango ["1","2"], "B" gives "2"; an unknown value such
      // as "C" comes back unchanged. alRango must be at least as long as alDominio.
      int indice = alDominio.indexOf(value);
      if (indice == -1) {
      if (logger.isDebugEnabled())
        logger.debug(Message.format("No encontró el valor en el Arreglo, asi que devuelve el valor de entrada: " + value));
      return value;
    }else return (String)alRango.get(indice);
    }

  public String decodeMap(String value)
    {
      final String METODO = "decodeMap";

      // Reverse of encodeMap: "2" gives "B". With duplicate entries, the first match wins.
      int indice = alRango.indexOf(value);
      if (indice == -1) {
        if (logger.isDebugEnabled())
          logger.debug(Message.format("No encontró el valor en el Arreglo, asi que devuelve el valor de entrada: " + value));
        return value;
      }else return (String)alDominio.get(indice);
    }

  public XField(String name, String desc, String attribute, String maxsize, String indicator,
        String indicatorAttr, String tableId, String bitmap, String tableType, String fieldType, String encodeName, String decodeName) {
        this.name = name;
        this.desc = desc;
        this.attribute = attribute;
        this.maxsize = maxsize;
        this.indicator = indicator;
        this.indicatorAttr = indicatorAttr;
        this.tableId = tableId;
        this.bitmap = bitmap;
        this.tableType = tableType;
        this.fieldType = fieldType;
        this.encodeName = encodeName;
        this.decodeName = decodeName;
    }

    public String getName() {
        return this.name;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getAttribute() {
        return this.attribute;
    }

    public String getMaxSize() {
        return this.maxsize;
    }

    public String getIndicator() {
        return this.indicator;
    }

    public String getIndicatorAttr() {
        // Without a separate indicator attribute, the indicator uses the field's own attribute.
        if (this.indicatorAttr == null) {
            return this.attribute;
        } else {
            return this.indicatorAttr;
        }
    }

    public String getTableId() {
        return this.tableId;
    }

    public String getBitmap() {
        return this.bitmap;
    }

    public String getTableType() {
        if (this.tableType == null) {
            return "static";
        }
        return this.tableType;
    }

    public String getFieldType() {
        if (this.fieldType == null) {
            return "static";
        }
        return this.fieldType;
    }

    public String getEncodeName() {
        // "0" stands for the encode name when none was configured; getDecodeName works the same
        // way.
        if (this.encodeName == null) {
            return "0";
        }
        return this.encodeName;
    }

    public String getDecodeName() {
        if (this.decodeName == null) {
            return "0";
        }
        return this.decodeName;
    }

}
