package b2b.platform.base;

import b2b.util.MyString;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

/********************************
 * Objeto que representa un mensaje de la plataforma. El nombre viene
 * de la norma ISO-8583. Representa todos los mensajes que se
 * intercambian los distintos procesadores de la plataforma. En esencia es un
 * componente que guarda la información relativa al mensaje en un Hashtable.
 * <p>
 * Las implementaciones de los procesadores deben de:
 * </p>
 * <ul>
 * <li> extraer, copiar o crear el Elemento deseado</li>
 * <li> asignar el Elemento con un nombre conocido</li>
 * </ul>
 * <b>Un ejemplo</b>
 * <pre>
 * ...
 * cmd.addField( "mensaje" , "Adiós" ) ;
 * temp = cmd.getString( "voz" );
 * cmd.addField( "voz" , temp) ;
 * ...
 * </pre>
 *
********************************/

public class IsoCmd implements Serializable,ITransaction,IResponse
{
	/** El objeto log4j de esta clase o sub-clases */
	static Logger logger = Logger.getLogger(IsoCmd.class);

	/** El mapa que almacena los campos del mensaje */
	protected Hashtable map = null;
	/** Un identificador de transacción de la plataforma */
	protected String TransactionId = null;
	/** El identificador del terminal a que pertenece esta transacción*/
	protected String TerminalId = null;
	protected String msgIdResponse = null;
	/** El nombre del source del cual se obtuvo este transacción */
	protected String source;
	/**
	 * Exceptions only accumulate here. clearFields, clone and addIsoCmd never touch or copy this
	 * list.
	 */
	protected Vector b2bexception = new Vector();
	protected boolean blResponse = false;

	/************************************************
	 * Adiciona una nueva excepcion
	 *
	 * @param b2bex
	 ************************************************/
	public void setException(Exception b2bex)
	{
		// Appends to the list, so earlier exceptions are kept.
		this.b2bexception.add(b2bex);
	}
	/************************************************
	 * Obtiene un Vector con todas las Excepciones de el bloque
	 *
	 * @return Vector b2bexception
	 ************************************************/
	public Vector getException()
	{
		// This is the live Vector, so changes made by the caller show up in this object.
		return this.b2bexception;
	}
	/***************************************
	 * invocado para poner el nombre del source de este mensaje. El source es el
	 * objeto que fue utilizado para obtener este mensaje. Un source puede ser
	 * utilizado por muchos procesadores
	 *
	 * @param s
	 ***************************************/
	public void setSource(String s)
	{
		if (logger.isDebugEnabled())
			logger.debug( b2b.util.log.Message.format( "####### activando source " + s) );
		source = s;
	}
	/***************************************
	 * obtiene el source de este mensaje
	 *
	 * @return el source
	 ***************************************/
	public String getSource()
	{
		return this.source;
	}

	public String getTransactionId()
	{
		return TransactionId;
	}

	public void setTransactionId(String TransactionId)
	{
		this.TransactionId = TransactionId;
	}

	public String getTerminalId()
	{
		return TerminalId;
	}

	public void setTerminalId(String TerminalId)
	{
		this.TerminalId = TerminalId;
	}
	/****************************************************************
	 * Determina si el  bloque es una REspuesta o nó
	 *
	 * @return boolean true si es respuesta o false si nó lo es.
	 ******************************************************************/
	public boolean isResponse(){
		return this.blResponse;
	}

	/****************************************************************
	 * Activa el bloque como una respuesta, o con false la desactiva.
	 *
	 * @param res
	 ******************************************************************/
	public void setResponse(boolean res){
		this.blResponse = res;
	}

	public String getMsgIdResponse(){
		return this.msgIdResponse;
	}

	public void setMsgIdResponse(String  msgIdResponse){
		this.msgIdResponse = msgIdResponse;
	}

	/***************************************
	 * Constructor vacío
	 *
	 ***************************************/
	public IsoCmd()
	{
		map = new Hashtable();
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format("constructor de IsoCmd") );
	}

	/***************************************
	 * Constructor a partir de un Hashtable
	 *
	 ***************************************/
	public IsoCmd( Hashtable ht )
	{
		// The table is used as given, not copied. Keys are not lowercased here, so name lookups
		// only find keys that are already lowercase.
		map = ht;
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "constructor de IsoCmd a partir de un Hashtable") );
	}
	/***************************************
	 * Construye un IsoCmd a partir de un String formateado. El formato es
	 * -
	 * "IdCampo1|ValorCampo1|IdCampo2|ValorCampo2|IdCamo3|ValorCampo3|...|IdCampoN|ValorCampoN"
	 * -
	 * <br>
	 * Este constructor es util para componentes que se comunican a través de cadenas de
	 * texto (e.g. JMS, MQSeries)
	 * <blockquote>
	 * <pre>
	 * String str = "b5|19960702194520|b1|200128000620";
	 * IsoCmd cmd = new IsoCmd( str ); // "b5 => "19960702194520" y "b1 => "200128000620"
	 * </pre>
	 * </blockquote>
	 * <p vspace=5 />
	 * ¡¡¡ No existe soporte para llaves !!!
	 *
	 * @param serial
	 * @throws Exception
	 ***************************************/
	public IsoCmd( String serial ) throws Exception
	{
		this();
		String separador = "|";
		// StringTokenizer drops empty tokens, so an empty value breaks the pairing. For example,
		// "b5||b1|x" yields three tokens and is rejected.
		StringTokenizer st = new StringTokenizer( serial, separador );
		// Names and values must come in pairs. An odd count is rejected before any field is
		// stored.
		if ( !( ( st.countTokens()%2 ) == 0 ) )
			throw new B2BException("El String tiene un formato inválido. Numero de tokens impar!");
		while ( st.hasMoreTokens() ) map.put( st.nextToken().toLowerCase(), st.nextToken() );
	}
	/***************************************
	 * regresa la referencia al Hashtable que esta dentro del objeto
	 *
	 * @return el Hashtable de campos
	 **************************************/
	public Hashtable getHashtable()
	{
		// The live table, not a copy. Writes through it skip the lowercasing of names.
		return map;
	}
	/***************************************
	 * regresa un Iterator que contiene las llaves del Hashtable. Util para implementar transformadores que
	 * utilicen reflection
	 *
	 * @return Iterator de las llaves
	 **************************************/
	public Iterator getIterator()
	{
		// This iterator is fail-fast. If the map changes during iteration other than through the
		// iterator, it throws ConcurrentModificationException.
		return map.keySet().iterator();
	}
	/***************************************
	 * invocado para adicionar otro IsoCmd a este mismo
	 *
	 * @param another
	 **************************************/
	public void addIsoCmd( IsoCmd another )
	{
		// Only clone takes this same lock. The other object is read without holding its lock.
		synchronized (this) {
			// Fields from another overwrite same-named fields here. The ids are copied only when
			// non-null, so a null never erases a value already set. source and blResponse are not
			// copied.
			map.putAll(another.getHashtable());
			// el transaction id
			if (another.TransactionId != null)
				TransactionId = another.TransactionId;
			// el TerminalId
			if (another.TerminalId != null)
				TerminalId = another.TerminalId;
			// el msgid de Respuesta
			if (another.msgIdResponse != null)
				msgIdResponse = another.msgIdResponse;
		}
	}
	/***************************************
	 * Agrega un campo al Hashatble.<br>
	 * El ID del campo (llave del HashTable) será "b" seguido del número a 3 dígitos <br>
	 * Por ejemplo, si se invoca el método con los parametros <br>
	 * 2,"0000000000000000" <br>
	 * El ID del campo será "b002" <br>
	 *
	 * @param field
	 * @param intValue
	 ***************************************/
	public void addField( int field, int intValue )
	{
		addField( field, String.valueOf(intValue) );
	}
	/***************************************
	 * Agrega un campo al Hashatble.<br>
	 * El ID del campo (llave del HashTable) será "b" seguido del número a 3 dígitos <br>
	 * Por ejemplo, si se invoca el método con los parametros <br>
	 * 2,"0000000000000000" <br>
	 * El ID del campo será "b002" <br>
	 *
	 * @param field
	 * @param strValue
	 ***************************************/
	public void addField( int field, String strValue )
	{
		// The "b" prefix is already lowercase, so getString("B002") and getString("b002") both
		// find this field.
		map.put( "b" + MyString.ajustaNum( field, 3 ), strValue );
	}
	/***************************************
	 * Invocado para adicionar un campo con un nombre en especifico.<br>
	 * Recuerde evitar dejar espacios en blanco.<br>
	 * Por ejemplo, no intente agregar un campo con el nombre "Campo Nombre"
	 *
	 * @param FieldName
	 * @param strValue
	 ***************************************/
	public void addField( String FieldName, String strValue )
	{
		// Names are lowercased both when stored and when looked up, so lookups ignore case.
		// Hashtable throws NullPointerException on a null value, and a null name fails in
		// toLowerCase.
		map.put( FieldName.toLowerCase(), strValue );
	}
	/***************************************
	 * Invocado para adicionar un campo con un nombre en especifico.<br>
	 * El número se guarda como texto.
	 *
	 * @param FieldName
	 * @param intValue
	 ***************************************/
	public void addField(String FieldName, int intValue)
	{
		addField( FieldName, String.valueOf(intValue) );
	}
	/***************************************
	 * Invocado para adicionar un campo con un nombre en especifico.<br>
	 * El número se guarda como texto.
	 *
	 * @param FieldName
	 * @param longValue
	 ***************************************/
	public void addField(String FieldName, long longValue)
	{
		addField( FieldName, String.valueOf(longValue) );
	}
	/***************************************
	 * retorna el String de un valor a partir de un ID o llave
	 *
	 * @return el valor del campo
	 **************************************/
	public String getString( String FieldName )
	{
		// The value must be a String here. Use getObject for values of other types.
		return (String)map.get( FieldName.toLowerCase() );
	}
	/***************************************
	 * Retorna el valor del campo en formato Integer, a partir de un texto
	 * Retorna null si el campo no existe
	 *
	 * @param FieldName
	 * @return Integer
	 */
	public Integer getInteger(String FieldName)
	{
		String tmp = (String)map.get(FieldName.toLowerCase());
		if (tmp == null)  return null;
		// Text that is not a number throws NumberFormatException.
		return new Integer(tmp);
	}
	/***************************************
	 * Retorna el valor del campo en formato int, a partir de un texto
	 * Retorna Integer.MIN_VALUE si el campo no existe
	 *
	 * @param FieldName
	 * @return int
	 */
	public int getInt(String FieldName)
	{
		String tmp = (String)map.get(FieldName.toLowerCase());
		// A stored "-2147483648" cannot be told apart from a missing field.
		if (tmp==null) return Integer.MIN_VALUE;
		return Integer.parseInt(tmp);
	}
	/***************************************
	 * retorna el valor, en formato objeto, de un ID o llave
	 *
	 * @return <code>Object</code>
	 **************************************/
	public Object getObject( String FieldName )
	{
		return map.get( FieldName.toLowerCase() );
	}
	/***************************************
	 * Retorna el valor de un campo en formato Long, a partir del texto
	 * Retorna null si el campo no existe
	 * @param FieldName
	 * @return Long
	 */
	public Long getLong(String FieldName)
	{
		String tmp = (String)map.get(FieldName.toLowerCase());
		if (tmp == null) return null;
		return new Long(tmp);
	}
	/***************************************
	 * Retorna el valor de un campo en formato long, a partir del texto
	 * Retorna Long.MIN_VALUE si el campo no existe
	 *
	 * @param FieldName
	 * @return long
	 */
	public long getlong(String FieldName)
	{
		String tmp = (String)map.get(FieldName.toLowerCase());
		// A stored "-9223372036854775808" cannot be told apart from a missing field.
		if (tmp==null) return Long.MIN_VALUE;
		return Long.parseLong(tmp);
	}
	/***************************************
	 * regresa y elimina el elemento invocado por el stringID. Util para
	 * borrar elementos que ya no se utilizan en el IsoCmd
	 *
	 * @param FieldName
	 **************************************/
	public Object remove( String FieldName )
	{
		return map.remove( FieldName.toLowerCase() );
	}
	/***************************************
	 * Sustituye (o en su defecto agrega) el valor de strValue al ID FieldName
	 *
	 * @param FieldName
	 * @param strValue
	 **************************************/
	public void replace( String FieldName, String strValue )
	{
		map.put( FieldName.toLowerCase(), strValue );
	}
	/**************************************
	 * Regresa el IsoCmd formateado con los campos ordenados por llave:
	 * <br>
	 * "{, llave=valor, ...} { TransactionId=..., TerminalId=..., msgIdResponse=..., source=...}"
	 *
	 *@return IsoCmd formateado
	 **************************************/
	public String toString()
	{

		try
		{

            StringBuffer buffer = new StringBuffer(200);
            buffer.append(super.toString());
            
            // Sorting makes the output order stable. Copying the live key set can throw
            // ConcurrentModificationException, and non-String keys throw ClassCastException; the
            // catch below handles both.
            TreeSet ts = new TreeSet(map.keySet());
            Iterator i = ts.iterator();

            Object key;
            Object obj;
            String value;
            
            buffer.append('{');
            while (i.hasNext())
            {
                key = i.next();
                obj = this.map.get(key);
                if (obj instanceof String)
                {
                    value = (String)obj;
                }
                else
                {
                    value = obj.toString();
                }
                // Every entry starts with ", ", so the output begins "{, ", for example "{,
                // b002=x, name=y}".
                buffer.append(", ")
                    .append(key).append('=')
                    .append(value==null?"null":value);
            }

            buffer.append("} { ");
            buffer.append("TransactionId=").append(TransactionId)
                .append(", TerminalId=").append(TerminalId)
                .append(", msgIdResponse=").append(msgIdResponse)
                .append(", source=").append(source)
                .append('}');

			return buffer.toString();

		}
		catch (Exception ex)
		{
			// el mapa pudo modificarse mientras se recorria
			return "Concurrent Modification. Values Available ["+map.toString()+
					"] TID["+TerminalId+"] TransactionID["+TransactionId+"]";
		}

	}
	/**************************************
	 * clona el objeto IsoCmd
	 *
	 * @return clon del objeto
	 **************************************/
	public Object clone()
	{
		// The clone keeps the new object's default blResponse (false), empty exception list and
		// null source. None of these are copied.
		IsoCmd c = new IsoCmd();

		synchronized (this) {
			// Hashtable.clone copies the table but not the values, so mutable values are shared
			// with the original.
			c.map = (Hashtable)map.clone();
			c.TransactionId = TransactionId;
			c.TerminalId = TerminalId;
			c.msgIdResponse = msgIdResponse;
		}

		return c;
	}
	/**************************************
	 * limpia los campos del mapa
	 *
	 **************************************/
	public void clearFields()
	{
		// Only the fields are removed. The ids, source, response flag and exceptions are kept.
		if(map != null) map.clear();
	}
}
