package b2b.platform.base;

import b2b.util.xmldb.Jdbc;

import java.sql.ResultSet;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/********************************
 * Este objeto representa al IsoCmd pero se agrega la
 * capacidad de salvar y cargar la información a una base de
 * datos.
 *
 *
********************************/

public class IsoCmdDB extends IsoCmd
{
	/** El objeto log4j de esta clase o sub-clases */
	static Logger logger = Logger.getLogger(IsoCmdDB.class);

	/** el identificador de la tabla, null significa insercción */
	protected String _tableID = null;
	/** indica si fallo algun guardado */
	public static boolean stoped = false;
	/** tipo de secuencia a usar ("no", "identity" u otro para memoria), leido del recurso resources/Sequence */
	private static String memory = null;
	/**********************************
	 * Obtiene el _tableid convertido a int
	 * @return int _tableId
	 *********************************/
	public int getTableID()
	{
		// Throws NumberFormatException when _tableID is null or not numeric.
		return Integer.parseInt(_tableID);
	}
	/**********************************
	 * Asigna un valor al _tableId
	 * @param tableID
	 *********************************/
	public void setTableID(int tableID)
	{
		_tableID = Integer.toString(tableID);
	}
	/***************************************
	 * Constructor vacío
	 *
	 ***************************************/
	public IsoCmdDB()
	{
	}
	/***************************************
	 * Construye un IsoCmdDB a partir de un String formateado
	 *
	 * @param serial
	 * @throws Exception
	 ***************************************/
	public IsoCmdDB( String serial ) throws Exception
	{
		super( serial );
	}
	/**
	 * Construye un IsoCmdDB con los campos de otro IsoCmd
	 * @param cmd
	 *
	 */
	public IsoCmdDB( IsoCmd cmd )
	{
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "constructor con objeto", cmd ) );
		// putAll copies the fields into this object's own table, so cmd's map is not shared.
		// _tableID stays null, and save later reads it from the "<table>id" field.
		this.addIsoCmd( cmd );
	}
	/***************************************
	 * Invocado normalmente despues de un executeQuery el cual hace
	 * <br>
	 * <blockquote>
	 * <pre>
	 * ...
	 * ResultSet rs = executeQuery( new String( "SELECT * FROM CHILD_TABLE" ) );
	 * load (rs, boolean );
	 * ...
	 * </pre>
	 * </blockquote>
	 * El boolean indica si s mueve al current o mediante rs.next() de 0 al current
	 *
	 * @param rs
	 * @return true si se cargo algun campo y false
	 *         en cualquier otro caso.
	 * @see Jdbc#loadRegistro( ResultSet, Hashtable, boolean )
	 ***************************************/
	public boolean load(ResultSet rs, boolean current ) throws Exception
	{
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "en load" ) );
		if ( Jdbc.loadRegistro( rs, map, current ) > 0 )
		{
			return true;
		}
		return false;
	}
	/***************************************
	  * Invocado normalmente despues de un executeQuery el cual hace
	 * <br>
	 * <blockquote>
	 * <pre>
	 * ...
	 * ResultSet rs = executeQuery( new String( "SELECT * FROM CHILD_TABLE" ) );
	 * load ( rs );
	 * ...
	 * </pre>
	 * </blockquote>
	 * ¡¡¡ El último elemento de rs debe ser el correcto y el el
	 * único resultado ¡¡¡
	 *
	 * @param rs
	 * @return true si se cargo algun campo y false
	 *         en cualquier otro caso.
	 * @see Jdbc#loadRegistro( ResultSet, Hashtable )
	 ***************************************/
	public boolean load(ResultSet rs ) throws Exception
	{
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "en load" ) );
		if ( Jdbc.loadRegistro(rs, map) > 0 )
		{
			return true;
		}
		return false;
	}
	/***************************************
	 * carga el objeto con la información que aparezca en la
	 * tabla
	 *
	 * @param table
	 * @param db
	 * @throws Exception
	 * @see #load(ResultSet)
	 * @return True si encontro informacion
	 ***************************************/
	public boolean load( String table, Jdbc db ) throws Exception
	{
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "en load con jdbc " + db ) );
		boolean retorno = false;
		ResultSet rs = null;
		try
		{
			// The key column is the lowercased table name plus "id". Table "Orden" with id 7 gives
			// "Select * from Orden where ordenid=7".
			rs = db.executeQuery( "Select * from "+ table + " where " + table.toLowerCase()+"id=" + getTableID() );
			retorno = load( rs );
		}
		catch (Exception e) { logger.error( b2b.util.log.Message.format( "Cargando ISOCmdDB" ),e); throw e; }
		finally { if (rs!=null) rs.close(); }
		return retorno;
	}
	public boolean save( String table,IIsoCmdDB callBack, Jdbc db ) throws Exception
	{
		boolean retorno	= false;
		Integer sequence	= null;
		String clave = null;
		boolean inTrans = false;

		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "en save" ) );
		// Read once and cached in a static field. If the InitialContext cannot be created, save
		// fails before any transaction starts.
		getMemorySequence();
		try
		{
			try
			{
				// Only a transaction begun here is rolled back on failure, or committed below; one
				// the caller began is left to the caller.
				inTrans = db.inTransaction();
				if ( !inTrans ) db.beginTrans();

				if ( callBack != null ) callBack.preSave( db, this );

				// An id already present in the "<table>id" field turns this save into an update.
				if ( _tableID == null )
					_tableID = (String)map.get(table.toLowerCase()+"id");

				if ( _tableID == null )
				{
					// "identity" lets the database assign the id on insert. "no" uses
					// db.getSequence, and any other value uses db.getMemorySequence.
					if(!memory.equalsIgnoreCase("identity"))
					{
						if(memory.equalsIgnoreCase("no"))
						{	sequence = db.getSequence( table );}
						else
						{  sequence = db.getMemorySequence(table,"M");}

						if(sequence == null) throw new B2BException("Error de secuencia");
						_tableID = sequence.toString();
						// The id is put in the map before the insert, so the inserted row carries
						// it.
						map.put( table.toLowerCase()+"id", _tableID );

					}
					// The database name comes from the system property "DataBase".
					Integer idIdentity = db.insertRegistro( System.getProperty( "DataBase" ), table, map );

					if( memory.equalsIgnoreCase("identity") )
					{
						// In identity mode, a null return makes this line throw, which leads to
						// the rollback path.
						_tableID = idIdentity.toString();
						map.put( table.toLowerCase()+"id", _tableID );
						if(logger.isInfoEnabled()) logger.info(b2b.util.log.Message.format("Se agrego el id " + table.toLowerCase()+"id: "+_tableID));

					}
				}
				else
				{
					clave = table.toLowerCase()+"id=" + getTableID();
					db.updateRegistro( System.getProperty( "DataBase" ), table, map, clave );
				}

				if ( callBack != null )  callBack.postSave( db, this );
			}
			catch ( Exception e )
			{
				// stoped is static, so one failure marks every instance, and nothing here resets
				// it.
				if ( !inTrans ) db.rollback();
				stoped=true;
				if(logger.isInfoEnabled()) logger.info(b2b.util.log.Message.format("**** Tabla sobre la que se actualizara -- " + table +" Valor de _tableID " + _tableID));
				throw new B2BException( "Guardando ISOCmdDB", e );
			}

		}
		catch (Throwable e)
		{
			try
			{
				// After a rollback of this method's own transaction nothing is open. A transaction
				// the caller began is left open for the caller to roll back.
				if (!inTrans && db.inTransaction()) db.commit();
			}
			catch (Throwable t)
			{
				// A commit failure replaces the original error, and only the message of t is kept.
				throw new B2BException("Error Haciendo Commit en finally ",new Exception(t.getMessage()));
			}
			throw e;
		}
		try
		{
			retorno	= true;
			if (!inTrans && db.inTransaction()) db.commit();
			return retorno;
		}
		catch (Throwable t)
		{
			throw new B2BException("Error Haciendo Commit en finally ",new Exception(t.getMessage()));
		}
	}
	/**************************************
	 * clona el objeto IsoCmdDB
	 *
	 * @return clon del objeto
	 **************************************/
	public Object clone()
	{
		IsoCmd base = (IsoCmd)super.clone();
		// The copy gets the fields, the ids and _tableID.
		IsoCmdDB copy = new IsoCmdDB(base);
		copy._tableID = _tableID;

		return copy;
	}
	/**************************************
	 * Agrega el tableID a la cadena
	 **************************************/
	public String toString()
	{
        StringBuffer buffer = new StringBuffer(super.toString());
        
        buffer.append(" { ");
        buffer.append("tableId=").append(_tableID)
            .append(" }");

		return buffer.toString();
	}
	/**************************************
	 * Anula la limpieza de los campos
	 **************************************/
	public void clearFields(){}
	/***************************
	 * obtiene el tipo de secuencia desde el recurso resources/Sequence;
	 * si no existe se usa "no"
	 *
	 * @throws Exception
	 **************************/
	private void getMemorySequence() throws Exception
	{
		// Once the lookup fails, "no" is cached for the life of the class.
		if( memory == null )
		{
			InitialContext ctx = new InitialContext();
			try {
				memory = ctx.lookup("resources/Sequence").toString();
			}catch (Exception e)
			{
				memory = "no";
			}
		}
	}

}
