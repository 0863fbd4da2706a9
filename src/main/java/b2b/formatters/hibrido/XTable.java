/*
 * Reads one field table from the protocol XML, selected by its id, and answers per-field questions
 * by bit number. The constructor calls getTable, which stores the table name and hex field
 * separator. It then builds arrayfields with null in slot 0 followed by one XField per field
 * element, so bit n is the n-th field read. Every accessor indexes that list by bit and delegates
 * to the XField. getFieldId goes the other way, from a field name to its bit.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.util.log.Message;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Clase que crea el objeto para leer las propiedades de una tabla de fields
 */

public class XTable {
	static Logger logger = Logger.getLogger(XTable.class);

	private Element root = null;
	/**
	 * Index 0 holds null and field n sits at index n; the list is filled in getTable and not
	 * changed afterwards.
	 */
	private ArrayList arrayfields = null;

	private String tableName = null;

	public String getTableName() {
		return tableName;
	}

	private String fSeparator = null;

	public String getSeparator() {
		return fSeparator;
	}

	/**
	 * Constructor: carga del XML la tabla de fields indicada.
	 * @param root elemento raiz del XML del protocolo
	 * @param tableId
	 */
	public XTable(Element root, String tableId) throws Exception {
		String METODO = "Constructor";

		this.root = root;

		getTable(tableId);
	}

	public String getName(int bit) {
		String METODO = "getName";
		// Valid bits run from 1 to the field count. Bit 0 reaches the null slot and throws
		// NullPointerException; a bit past the end throws IndexOutOfBoundsException.
		return ((XField) arrayfields.get(bit)).getName();
	}

	public int getSize(int bit) {
		String METODO = "getSize";

		try {
			// Any exception returns 0, including a non-numeric or absent field-maxsize, bit 0, or
			// an out-of-range bit. A returned 0 therefore cannot be told apart from an explicit
			// size of "0".
			return Integer.parseInt(((XField) arrayfields.get(bit)).getMaxSize());
		} catch (Exception e) {
		}
		return 0;
	}

	public int getIndicator(int bit) {
		String METODO = "getIndicator";

		try
		{
			// Same fallback as getSize: a field-indicator of "2" gives 2, while non-numeric text
			// or any lookup failure gives 0.
			return Integer.parseInt(((XField) arrayfields.get(bit)).getIndicator());
		}
		catch (Exception e)
		{

		}
		return 0;
	}

	public String getIndicatorAttr(int bit)
	{
		String METODO = "getIndicatorAttr";

		return ((XField) arrayfields.get(bit)).getIndicatorAttr();
	}

	public String getAttr(int bit)
	{
		String METODO = "getAttr";

		return ((XField) arrayfields.get(bit)).getAttribute();
	}
        
        public String getBitmap( int bit ) {
            String METODO="getBitmap";
            return ((XField)arrayfields.get(bit)).getBitmap();
        }
	public String getTableId( int bit ) {
            String METODO="getTableId";
            return ((XField)arrayfields.get(bit)).getTableId();
        }
	public String getTableType( int bit ) {
            String METODO="getTableType";
            return ((XField)arrayfields.get(bit)).getTableType();
        }
	public String getFieldType( int bit ) {
            String METODO="getFieldType";
            return ((XField)arrayfields.get(bit)).getFieldType();
        }
	public String getEncodeName(int bit) {
		String METODO = "getEncodeName";
		return ((XField) arrayfields.get(bit)).getEncodeName();
	}
	public String getDecodeName(int bit) {
		String METODO = "getDecodeName";
		return ((XField) arrayfields.get(bit)).getDecodeName();
	}

        public ArrayList getDominio( int bit ) {
            String METODO="getDominio";
            return ((XField)arrayfields.get(bit)).getDominio();
        }

        public ArrayList getRango( int bit ) {
            String METODO="getRango";
            return ((XField)arrayfields.get(bit)).getRango();
        }

        public String encodeMap( int bit, String value ) {
            String METODO="encodeMap";
            return ((XField)arrayfields.get(bit)).encodeMap( value );
        }
        public String decodeMap( int bit, String value ) {
            String METODO="decodeMap";
            return ((XField)arrayfields.get(bit)).decodeMap( value );
        }
        public boolean doRemap(int bit) {
            String METODO="doRemap";
            return ((XField)arrayfields.get(bit)).doRemap();
        }

	public Integer getFieldId( String name ) {
		String METODO = "getFieldId";

		// la posicion 0 esta reservada (null); los fields empiezan en 1
		for (int i = 1; i < arrayfields.size(); i++) 
			if (name.equals(getName(i)))
				return new Integer(i);
		// Reached when no field from bit 1 upward has the given name. If names repeat, the lowest
		// bit wins, and a null name throws on name.equals.
		return null;
	}

        /********************************************
	 * Obtiene metadata de una tabla de fields   *
	 *                                           *
	 ********************************************/

	private void getTable( String tableId ) throws B2BException {
		String METODO = "getTable";

		// Selects tables by exact id attribute; a duplicate id aborts with NonUniqueElement and a
		// missing one with a B2BException.
		Elements tablas = root.getElements(new XPath("/protocol/tables/table[@id='"+tableId+"']"));
		if (tablas.size() > 1)
			throw new B2BException(new NonUniqueElement("XML error, más de un Tabla con tableId: " + tableId));

		Element tabla = tablas.next();
		if (tabla == null)
			throw new B2BException("XML error: Estructura incorrecta en la Tabla con tableId: " + tableId);
		if (logger.isTraceEnabled()) {
			logger.trace(Message.format("tabla con id: " + tableId + "\n" + tabla));
		}
		tableName = tabla.getTextString("table-name");
		fSeparator = tabla.getTextString("hexField-separator");
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("tabla con id: " + tableId + " field separator: " + fSeparator));
		}

		Elements fields = tabla.getElements(new XPath("./fields/field"));
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("numero de fields: " + fields.size()));
		}

		// The list is rebuilt from scratch, so its contents come from this one table only.
		arrayfields = new ArrayList();

		// posicion 0 reservada para que los fields queden indexados desde 1
		arrayfields.add(null);

		Element field = null;

		while (fields.hasMoreElements()) {

			field = fields.next();

			// New lists are created for each field, so no two XField objects share a dominio or
			// rango list.
			ArrayList alDominio = new ArrayList();
			ArrayList alRango = new ArrayList();

			if (logger.isTraceEnabled()) {
				logger.trace(Message.format("table/fields/field: \n " + field));
			}
			// All twelve values are passed as raw text; numeric parsing happens only later, in
			// getSize and getIndicator.
			XField xField = new XField(
					field.getTextString("field-name"),
					field.getTextString("field-desc"),
					field.getTextString("field-attribute"),
					field.getTextString("field-maxsize"),
					field.getTextString("field-indicator"),
					field.getTextString("indicator-attribute"),
					field.getTextString("table-id"),
					field.getTextString("table-bitmap"),
					field.getTextString("table-type"),
					field.getTextString("field-type"),
					field.getTextString("encode-name"),
					field.getTextString("decode-name")
			);

			// Remap values are read only when a dominio list exists; without it the rango is never
			// examined.
			Elements values = field.getElements(new XPath("./field-remap/dominio/value"));

			if (values != null && values.size() != 0) {

				//******************** Obtiene el dominio *******************//

				Element value = null;

				while (values.hasMoreElements()) {

					value = values.next();
					if (logger.isDebugEnabled()) {
						logger.debug(Message.format("Valor para el arreglo Dominio: " + value.getTextString()));
					}
					alDominio.add(value.getTextString());
				}

				//******************** Obtiene el rango *******************//

				values = field.getElements(new XPath("./field-remap/rango/value"));

				if (values != null && values.size() != 0) {

					Element value2 = null;

					while (values.hasMoreElements()) {
						value2 = values.next();
						if (logger.isDebugEnabled()) {
							logger.debug(Message.format("Valor para el arreglo Rango: " + value2.getTextString()));
						}
						alRango.add(value2.getTextString());
					}

					// Dominio and rango are attached only when both are non-empty. A dominio
					// without rango is read but never set on the XField. Each list keeps the order
					// of its value elements, so dominio A,B with rango 1,2 are stored as [A,B] and
					// [1,2].
					xField.setDominio(alDominio);
					xField.setRango(alRango);
				}
			}

			// al final del while agrega el objeto xField a el arreglo de Fields
			arrayfields.add(xField);
		}
	}
}
