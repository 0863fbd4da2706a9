/*
 * Wraps one JDBC connection, taken from a JNDI-named DataSource or from a DataSource passed in,
 * together with an XMLquery that maps query and stored-procedure names to SQL text. Query files
 * are cached in a static Hashtable by the name they were requested under. Column metadata is
 * cached per catalog.table. The query helpers resolve a name to an XPair, whose value is the SQL,
 * and run it through the package's Statement and PreparedStatement wrappers. Transactions are
 * tracked only through the connection's auto-commit flag: beginTrans and getSp turn it off, while
 * commit, rollback and close turn it back on. The static variants open a new connection on every
 * call and do not close it here.
 */
package b2b.util.xmldb;

import b2b.util.log.Message;
import b2b.util.timer.HiResTimer;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Clase que encapsula una conexion JDBC y la interfaz con el
 * archivo XML que contiene las queries y los SP ejecutables.
 */
public class Jdbc implements IBase, Querys {

    /**
     * Shared by all instances. Every debug message is guarded by isDebugEnabled, so the string
     * building, including conn.hashCode(), runs only when debug is on.
     */
    static Logger logger = Logger.getLogger(Jdbc.class);
    
    /**
     * The one connection this instance owns. The constructors set it, all instance methods use it,
     * and close sets it to null. After close, any instance method that dereferences it fails with
     * NullPointerException.
     */
    protected Connection conn = null;
    /**
     * The query map used by getPrepareStatement(String) and getSp. It stays null when the file
     * name given was null.
     */
    protected XMLquery xq = null;
    /**
     * Static and shared by every instance and thread. It is keyed by the xFile name as passed in,
     * not by the resolved source. Entries are never removed, so each name is parsed once per JVM.
     */
    protected static Hashtable XMLqueries = new Hashtable();
    
    /**
     * Read only when debug logging is on. getSp starts it and close prints the elapsed time.
     */
    protected HiResTimer timer = new HiResTimer();
    /**
     * Holds the id most recently passed to getSp.
     */
    protected String spName;
    /**
     * Zero means getSp never started the timer, so close prints no timing line.
     */
    protected double dStart = 0.0;
  
    /**
     * Static cache keyed by "catalog.table". Each value is Object[]{String[] lowercase column
     * names, int[] java.sql.Types codes}, filled by getTableFields(String, String).
     */
    protected static Hashtable Metadata = new Hashtable();
   
    /**
     * Wraps an existing connection without loading any query file, so xq stays null and
     * getXMLquery throws.
     */
    private Jdbc(Connection c) throws Exception {
        super( );
        conn = c;
        
        if (logger.isDebugEnabled()){
            logger.debug(Message.format(" recibida conexion " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));    
        }
        
    }

    /**
     * conecta con el DataSource y obtiene el archivo XML de querys y SP,
     * que queda en cache para los siguientes usos.
     * @param alias nombre con la configuracion del DataSource
     * @param xFile nombre con el mapa de query y SP
     * @exception Exception
     */
    public Jdbc(String alias, String xFile) throws Exception {
        
        // Both steps happen in make: the connection is obtained first, then the query file is
        // loaded or taken from the cache.
        super();
        
        if (logger.isDebugEnabled()){
            logger.debug(Message.format( " parametro alias="
                               + alias + " xFile=" + xFile));
        }

        make(alias, xFile);
        return;

    } // constructor
    
    /**
     * toma la conexion del DataSource recibido
     * 
     * @param source DataSource
     * @param xFile nombre con el mapa de querys y SP
     * @throws Exception
     */
    public Jdbc(DataSource source, String xFile) throws Exception {
    	
        super();
        
        if (logger.isDebugEnabled()){
            logger.debug(Message.format( " parametro DataSource=" + source + " xFile=" + xFile));
        }
        
        // Any failure is logged and rethrown unchanged. If the XML load fails, conn already holds
        // the connection.
        try {
            
        	conn = source.getConnection();
            // Turns a null connection into an immediate, named exception instead of a
            // NullPointerException later.
            if (conn == null){
                throw new Exception("El DataSource(" + source + ") NO devolvi\u00f3 una conexi\u00f3n.");
            }else if (logger.isDebugEnabled()){
                logger.debug(Message.format("creada conexion " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));
            }
            
            // A null xFile makes makeXMLquery return null, leaving xq null.
            xq = makeXMLquery(xFile);
            return;
            
        } catch (Exception e) {
            logger.error(Message.format("Excepcion general"), e);
            throw e;
        } 
    } // Jdbc

    /**
     * execute query name
     * return ResultSet
     * static method
     * @param aliasDB nombre con la configuracion del DataSource
     * @param aliasFile nombre con el mapa de query y SP
     * @param queryName nombre de la query en aliasFile
     * @exception Exception
     */
            
    public static java.sql.ResultSet executeQuery(String aliasDB, String aliasFile, String queryName) throws Exception {

        if (logger.isDebugEnabled()){
            logger.debug(Message.format("parametros aliasDB=[" + aliasDB + "]"
                    + " aliasFile=[" + aliasFile + "]"
                    + " queryName=[" + queryName + "]" ));
        }

        // Opens a fresh connection through the JNDI alias on each call. That connection is
        // reachable only through the returned ResultSet's statement and is not closed here.
        Statement stmt = (Statement) getStatement(aliasDB);
        // The file is loaded or taken from the cache independently of any instance. The XPair
        // value is the SQL text that gets executed.
        XPair xpair = makeXMLquery(aliasFile).getQuery(queryName);
    
        ResultSet rs = (ResultSet) stmt.executeQuery(xpair.getValue());
        return rs;

    }

    /**
     * execute query name
     * return ResultSet
     * @param aliasFile nombre con el mapa de query y SP
     * @param queryName nombre de la query en aliasFile
     * @throws Exception
     */    
    public java.sql.ResultSet executeQuery(String aliasFile, String queryName) throws Exception {
        
        if (logger.isDebugEnabled()){
            logger.debug(Message.format("parametros aliasFile=[" + aliasFile + "]" + " queryName=[" + queryName + "]" ));
        }

        // Uses this instance's connection. The statement is not closed here, because closing a
        // JDBC Statement also closes the ResultSet it produced.
        Statement stmt = (Statement) getStatement();
        // aliasFile may differ from the file given to the constructor. It is cached under its own
        // name and does not replace xq.
        XPair xpair = makeXMLquery(aliasFile).getQuery(queryName);

        ResultSet rs = (ResultSet) stmt.executeQuery(xpair.getValue());
        return rs;
    }

    /**
     *
     * @param query Ejecuta una sentencia SQL (parametro).
     * @throws Exception
     */
    public java.sql.ResultSet executeQuery(String query) throws Exception {
        
        if (logger.isDebugEnabled()){
            logger.debug(Message.format("parametros query=[" + query + "]" ));
        }

        Statement stmt = (Statement) getStatement();
        ResultSet rs = (ResultSet) stmt.executeQuery(query);
        return rs;
    }

    /**
     *
     * @param query Ejecuta una sentencia sql para updates
     * @return numero de registros modificados
     * @throws Exception
     */
    public int executeUpdate(String query) throws Exception {

        // Declared outside the try so that finally can close it even when executeUpdate throws.
        // Closing is harmless here because only the row count is returned.
        Statement stmt = null;
               
        if (logger.isDebugEnabled()){
            logger.debug(Message.format("parametros query=[" + query + "]" ));
        }

        try {
            stmt = (Statement) getStatement( );
            return stmt.executeUpdate(query);
        } catch ( Exception ex ) {
            logger.error(Message.format("Excepcion general"),ex);
            throw ex;
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    /**
     *
     * @param query Ejecuta una sentencia sql
     * @throws Exception
     */
    public boolean execute(String query) throws Exception {

        if (logger.isDebugEnabled()){
            logger.debug(Message.format("parametros query=[" + query + "]" ));
        }

        // Same pattern as executeUpdate. Only the boolean from execute is returned, so the
        // statement can be closed in finally.
        Statement stmt = null;

        try {
            stmt = (Statement) getStatement();
            return stmt.execute(query);
        } catch ( Exception ex ) {
            logger.error(Message.format("Excepcion general"),ex);
            throw ex;
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Looks up the SQL before opening the connection, so a missing query file or name fails before
     * a connection is taken.
     */
    public static java.sql.PreparedStatement getPrepareStatement(String aliasDB, String aliasFile, String queryName) throws Exception {

        if (logger.isDebugEnabled()){
             logger.debug(Message.format("parametros aliasDB=[" + aliasDB + "]"
                    + " aliasFile=[" + aliasFile + "]"
                    + " queryName=[" + queryName + "]" ));
        }

         XPair xpair = makeXMLquery(aliasFile).getQuery(queryName);
         
         Connection con = makeConnection(aliasDB);
         if (logger.isDebugEnabled()){
            logger.debug(Message.format("creada conexion " + con + "[" + Integer.toHexString(con.hashCode()) + "]"));
         }
            
         // Binds the named SQL to the new connection. That connection is not closed here.
         PreparedStatement ps = new PreparedStatement(con, xpair.getValue());
         return ps;
    }

    public java.sql.PreparedStatement getPrepareStatement(String aliasFile, String queryName) throws Exception {

        if (logger.isDebugEnabled()){
             logger.debug(Message.format( "parametros aliasFile=[" + aliasFile + "]"
                    + " queryName=[" + queryName + "]" ));
        }

        XPair xpair = makeXMLquery(aliasFile).getQuery(queryName);
        PreparedStatement ps = new PreparedStatement(conn, xpair.getValue());
        return ps;

    }

    /**
     * Resolves the name against the file loaded at construction, and logs at info level rather
     * than debug.
     */
    public java.sql.PreparedStatement getPrepareStatement(String queryName) throws Exception {
        if (logger.isInfoEnabled()){
            logger.info(Message.format("query/sp name: " + queryName));
        }
        
        XPair xpair = xq.getQuery(queryName);
        return new PreparedStatement(conn, xpair.getValue());
    }

    /**
     * Takes raw SQL text. getSequence and saveRegistro build their statements through this method.
     */
    public java.sql.PreparedStatement getPrepareStatementQ(String query) throws Exception {
        if (logger.isInfoEnabled()){
            logger.info(Message.format("query [" + query + "]"));
        }

        return new PreparedStatement(conn, query);
    }

    /**
     * @param queryObj objeto de tipo XPair
     * @throws Exception
     */
    public java.sql.PreparedStatement getPrepareStatement(Object queryObj) throws Exception {
      
        // Throws ClassCastException when the argument is not an XPair.
        XPair xpair = (XPair)queryObj; 
        if (logger.isDebugEnabled()){
            logger.debug(Message.format("parametro XPair [" + xpair + "] [" + xpair.getValue() + "]"));
        }
        
        return new PreparedStatement(conn, xpair.getValue());
    }

    /**
     * devuelve un Statement simple (no preparado) sobre una conexion nueva
     * @param aliasDB nombre con la configuracion del DataSource
     * @throws Exception
     */
    public static java.sql.Statement getStatement(String aliasDB) throws Exception {
        
        if (logger.isDebugEnabled()){
            logger.debug(Message.format("parametros aliasDB=[" + aliasDB + "]" ));
        }
        
        // Each call takes a separate connection from the DataSource bound to aliasDB.
        Connection con = makeConnection(aliasDB);

        if (logger.isDebugEnabled()){
            logger.debug(Message.format("creada conexion " + con + "[" + Integer.toHexString(con.hashCode()) + "]"));
         }
        
        return new Statement(con.createStatement());
    }

    /**
     * Every statement from this method shares the instance's single connection and therefore its
     * transaction state.
     */
    public java.sql.Statement getStatement() throws Exception {
        return new  Statement(conn.createStatement());
    }


    /**
     * Package-private so that other classes in b2b.util.xmldb can reach the raw connection.
     */
    Connection getConnection() {
        return (conn);
    }
    
    
    /**
     * Obtiene una conexion del DataSource registrado en el contexto
     * con el nombre alias.
     *
     * @param alias nombre del DataSource en el contexto
     * @exception Exception
     */

    private static Connection makeConnection(String alias) throws Exception {
            
        Connection conn = null;
        
        try {
        	 
             if (logger.isDebugEnabled()){
                 logger.debug(Message.format("buscando=" + alias));
             }
            
            // The InitialContext is built from the JNDI environment, for example the
            // java.naming.factory.initial property that main sets.
            InitialContext ctx = new InitialContext();
            DataSource source = (DataSource)ctx.lookup(alias);
            
            // Covers a context that returns null for an unbound name rather than throwing
            // NamingException.
            if (source == null) {
                logger.warn(Message.format("datasource no existe!"));
                throw new Exception("El DataSource(" + alias + ") no existe");
            } else {
                 if (logger.isDebugEnabled()){
                     logger.debug(Message.format("obtenido datasource"));
                 }
            }
            
            conn = source.getConnection();
            if (conn == null){
                throw new Exception("El DataSource(" + alias + ") NO devolvi\u00f3 una conexi\u00f3n.");
            }else if (logger.isDebugEnabled()){
                logger.debug(Message.format("obtenida connection a partir de DataSource(" + alias + ") " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));
            }   
        } catch (Exception e) {
            // Every failure, including the two explicit ones above, is logged here and then
            // rethrown to the caller.
            logger.error(Message.format("Excepcion general"),e);
            throw (e);
        } 
            
        if (logger.isDebugEnabled()){
           logger.debug(Message.format(" retornando conexion " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));
        }
        
        return(conn);

    } // makeConnection

    /**
     * obtiene del cache o crea el XMLquery
     * usando el parametro
     *
     * @param xFile nombre del file
     * @exception Exception
     */

    private static XMLquery makeXMLquery(String xFile) throws Exception {

        // Stays null when xFile is null, and the method returns that null without any error.
        XMLquery xq = null;

        try {
        	
             if (logger.isDebugEnabled()){
               logger.debug(Message.format("parametro xFile=" + xFile ));
             }

	     if (xFile != null) {
	    	    // The cache is checked first. get and put are separate calls, so concurrent first
	    	    // requests for one name may each build an XMLquery, and the last put is the one
	    	    // kept.
	    	    if((xq = (XMLquery) XMLqueries.get(xFile)) != null) {
                     if(logger.isDebugEnabled()) {
                    	    logger.debug(Message.format("obtenido del cache XMLquery con nombre " + xFile));
                     }
	    	     
                } else {
                    
                	String source = null;
                    try {
                        // xFile is first treated as a JNDI name bound to a String source. A failed
                        // lookup is only logged, and the method falls through to the direct use
                        // below.
                        InitialContext ctx = new InitialContext();
                        source = (String)ctx.lookup(xFile);
                    }catch(Exception e) {
                        logger.error(Message.format("buscando en el contexto a "+xFile),e);
                    }

		    // puede que lo hayan pasado directo el archivo, no esta en el contexto
	            if(source==null) {
			    // Example: "queries.xml" is not bound in the context, so the source stays null and
			    // XMLquery is built straight from "queries.xml".
			    source = xFile;
		    }
            if(logger.isDebugEnabled()) {
                 logger.debug(Message.format("creando XMLquery con [" + source + "]"));
            }
                
	            xq = new XMLquery(source);
                if(xq == null){
	                 throw new Exception("No se pudo obtener el objeto XMLquery.");
                }
		    
		        // Stored under the requested name rather than the resolved source, so later
		        // requests with the same xFile hit the cache.
		        XMLqueries.put(xFile, xq);
		    
	    	}
            
	     }
            
        } catch (Exception e) {
            logger.error(Message.format("archivo de query"), e);
            throw(e);
        }

	    return(xq);
        
    } // makeXMLquery

    /**
     * Called only from the (alias, xFile) constructor. If makeXMLquery throws, conn has already
     * been assigned.
     */
    private void make(String alias, String xFile) throws Exception {
        
        if (logger.isDebugEnabled()){
            logger.debug(Message.format( "parametro alias=" + alias + " xFile=" + xFile));
        }
        conn = makeConnection(alias);
        if (logger.isDebugEnabled()){
            logger.debug(Message.format("creada conexion " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));
        }
        xq = makeXMLquery(xFile);
    }

    /**
     * Throws rather than returning null, so callers never get a null query map from here.
     */
    public XMLquery getXMLquery() throws Exception {
        if (xq == null){
        	throw new Exception("El objeto XMLquery es nulo.");
        }
		return xq;
    }

    /**
     * obtiene el SP segun su nombre y devuelve un arreglo de objetos
     * que correponden a este SP, es decir, los campos internos del SP
     * que se han definido en el archivo XML
     */

    public ArrayList getSp(String spId) throws Exception {

        // Calling this opens a transaction on the shared connection when none is active. The
        // caller must then commit or roll back; otherwise close commits.
        spName = spId;
        
        if (logger.isInfoEnabled()){
            logger.info(Message.format("query/sp name: " + spId));
        }
        
        // inTransaction reads auto-commit, so a transaction the caller already started is reused
        // rather than restarted.
        if(!inTransaction()){
            beginTrans();
        }
        if (logger.isDebugEnabled()){
            // The timer runs only under debug. close prints the elapsed time when dStart is
            // greater than 0.
            dStart = timer.start();
        }
        
        // Returns the SP's field definitions as XMLquery provides them for this id.
        return(xq.getSp(spId));

    } // getSp( )


    /**
     * "In a transaction" means auto-commit is off. Any error, including a NullPointerException
     * after close, is logged and reported as false.
     */
    public boolean inTransaction() {
        
               try {
            return(!conn.getAutoCommit());
        } catch(Exception ex) {
            logger.error(Message.format("verificando estado del commit " + ex.getMessage()),ex);
        }
        
        return(false);
    }

    public void beginTrans() throws Exception {

        // Calling it again inside an open transaction only logs.
        if(!inTransaction()){
        	conn.setAutoCommit(false);  
             if (logger.isDebugEnabled()){
        	   logger.debug(Message.format(" setAutoCommit=false conexion " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));
             }
        } else {

             if (logger.isDebugEnabled()){
               logger.debug(Message.format(" ya habia una transaccion en conexion " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));
             }

        }
    }

    /**
     * Commits explicitly, then restores auto-commit, which inTransaction then reports as no open
     * transaction.
     */
    public void commit() throws Exception {

        conn.commit();
        conn.setAutoCommit(true);

        if (logger.isDebugEnabled()){
          logger.debug(Message.format(" setAutoCommit=true conexion " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));
        }

    }

    /**
     * The rollback must come before setAutoCommit(true): in JDBC, switching auto-commit on during
     * a transaction commits that transaction.
     */
    public void rollback() throws Exception {
        
        conn.rollback();
        conn.setAutoCommit(true);

        if (logger.isDebugEnabled()){
            logger.debug(Message.format(" setAutoCommit=true conexion " + conn + "[" + Integer.toHexString(conn.hashCode()) + "]"));
         }

    }

    /**
     * Synchronized, so finalize and an explicit call cannot interleave. Pending work is committed,
     * not rolled back, and a commit failure is logged without stopping the close. Errors from
     * conn.close() are ignored. A second call finds conn null and only logs.
     */
    public synchronized void close() throws Exception {
        
        if (logger.isDebugEnabled()){
            logger.debug(Message.format(" en close" ));
        }
        
        if (conn != null) {
            try {
                if (inTransaction()) commit();
            } catch(Exception ex) {
                logger.error(Message.format("haciendo commit"), ex);
            } 
            
            try {
                conn.close();
            } catch(Exception ex) {
            }
             
            if (logger.isDebugEnabled()){
                logger.debug(Message.format(" colocando conn en null" ));
            }
            
            conn = null;

            if (logger.isDebugEnabled()){
                // A timing line appears only when getSp started the timer under debug. It prints
                // xq and the elapsed time.
                if (dStart > 0.0) {
                    if (logger.isDebugEnabled()){
                      logger.debug(Message.format("<BODY>|" + xq +
                                                    "|" + timer.end(dStart) ));
                    }
                }
            }

        }else if (logger.isDebugEnabled()){
          logger.debug(Message.format(" conn es null" ));
        }
              
    } // close

    public Integer getMemorySequence(String tableName, String X) throws Exception {
        return new Integer("0");
    }


    /**
     * Incrementa y devuelve el next_id de la tabla sequence_numbers,
     * determinado por table_name = tableName; null si hubo error.
     * @param tableName
     * @throws Exception
     */
    public Integer getSequence(String tableName) throws Exception {
    	// Local label; nothing in this method reads it.
    	String METODO = "getSequence";
    	
        Integer ret      = null;
        java.sql.PreparedStatement pStmt = null;
        java.sql.ResultSet rset = null;



        // si hay una transaccion activa, no la corto
        boolean singleTransaction = conn.getAutoCommit();
        
        try {
            
            if (singleTransaction) {
                beginTrans();
            }

            //Update de la tabla de id_numbers
            pStmt = getPrepareStatementQ("Update sequence_numbers  set next_id = next_id + 1 where table_name = ?");
            pStmt.setString(1, tableName);
            pStmt.executeUpdate();
            pStmt.close();
            //Obtengo el nuevo id incrementado
            pStmt = getPrepareStatementQ("Select next_id from sequence_numbers  where table_name = ?");
            pStmt.setString(1, tableName);
            rset = pStmt.executeQuery();
            // Exactly one row is expected per table_name. Only the first row is read.
            if (rset.next()) {
                if (singleTransaction) {
                    commit();
                }
                ret = new Integer(rset.getInt(1));
            } else {
                // Caught by the handler just below, so a missing sequence row makes the method
                // return null rather than throw.
                throw  new SQLException("No hay registro definido para la secuencia: "+tableName+" en la tabla SEQUENCE_NUMBERS");
            }
            
        } catch(SQLException e) {
            logger.error(Message.format("SQLException: " + e.getMessage()), e);
            try {
                if (singleTransaction) {
                    rollback();
                }
            } catch(Exception ex) {
                logger.error(Message.format("SQLException: " + ex.getMessage()), ex);
            }
        } catch(Exception e) {
            logger.error(Message.format("SQLException: " + e.getMessage()), e);
            try {
                if (singleTransaction) {
                    rollback();
                }
            } catch(Exception ex) {
                logger.error(Message.format("Exception durante Rollback: " + ex.getMessage()), ex);
            }
        } finally {
            // Closes in the order the objects were opened: the result set first, then the
            // statement.
            if(rset != null){
                rset.close();
            }
            if (pStmt != null) {
                pStmt.close();
            }
            // After a rollback inTransaction is false, so this commits only a transaction this
            // method opened that is still open at this point.
            if (singleTransaction && inTransaction()) {
                commit();
            }
        }
        return ret;
    }


    public int updateRegistro(String DataBase, String table, Map map, String clave) throws Exception {
        // clave is appended verbatim as the WHERE condition of the update.
        return(saveRegistro(DataBase, table, map, clave));
    }

    public int insertRegistro(String DataBase, String table, Map map) throws Exception {

    	System.out.println("       | Version ------------>    B2B v.6.4.1 ");
    	
    	if (logger.isInfoEnabled()){
    		logger.info(Message.format("Version B2B : Clase Jdbc.java. B2B v.6.4.1"));	
    	}
    	
        // A null clave makes saveRegistro build an INSERT.
        return(saveRegistro(DataBase, table, map, null));
    }

    /**
     * Copies one row into map, keyed by the lowercase column name. Null columns are skipped, so
     * any earlier value under that key stays. Returns the column count, or 0 when there is no row.
     */
    public static int loadRegistro(java.sql.ResultSet rs, Map map, boolean current) throws SQLException {
        
        int nr = 0;
        
        String campo = null;
        String nombre= null;
        
        // When current is true, the row the cursor is already on is read and the cursor is not
        // moved.
        if (!current ) {
            try {
                // beforeFirst fails on forward-only result sets. That failure is ignored, and
                // next() then reads the next unread row instead of the first.
                rs.beforeFirst();
            } catch (Exception ex) {
            }
            
            if (!rs.next()) { 
                if (logger.isDebugEnabled()){
                    logger.debug(Message.format("no hay registro" ));
                }
                return(0);
            }
        }

        ResultSetMetaData rd = rs.getMetaData( );
        
        nr = rd.getColumnCount();
        
        for (int i = 1; i <= nr; i++) {
            // Values are read as strings whatever the column type.
            if ( (campo = rs.getString(i)) != null) {
                nombre = rd.getColumnName(i);

                if (logger.isDebugEnabled()){
                    logger.debug(Message.format("nombre=" + nombre + " campo=" + campo ));    
                }
                
                map.put(nombre.toLowerCase( ), campo);
            }
        }
        
        return(nr);
        
    } // loadRegistro

    public static int loadRegistro(java.sql.ResultSet rs, Map map) throws SQLException {
        // Rewinds and reads the first row.
        return(loadRegistro(rs, map, false));
    }

    /**
     * Inserta o actualiza un registro de la tabla con nombre table.
     * Los campos son las columnas de la tabla
     * contenidas en el map.
     *
     * @param DataBase nombre del catalogo  en la base de datos
     * @param table nombre de la tabla en la base de datos
     * @param map map con los valores a insertar
     * @param clave condicion del where para el update; null para insertar
     *
     * @return cantidad de registros actualizados
     * @exception Exception
     */


    protected int saveRegistro(String DataBase, String table, Map map, String clave) throws Exception {

        // bufferFields ends up holding the whole statement. bufferValues holds only the VALUES
        // placeholder list of an insert.
        StringBuffer bufferFields = new StringBuffer(512);
        StringBuffer bufferValues = new StringBuffer(512);
        StringBuffer buffer = null;
        
        int retorno = 0;
        java.sql.PreparedStatement st = null;
        ArrayList valores = new ArrayList();

        boolean insertar = true;

      try {

        try {
        
        // Any non-null clave, even an empty one, selects an UPDATE.
        if (clave != null){ insertar = false; }

        if (insertar) {
            // "with (rowlock)" is a SQL Server table hint, so the generated statements assume that
            // dialect.
            bufferFields.append("insert into ").append(table).append(" with (rowlock) (");
            bufferValues.append(" values (");
        } else {
            bufferFields.append("update ").append(table).append(" with (rowlock) set ");
        }

        // recupera los datos para los campos
        if (logger.isDebugEnabled()){
            logger.debug(Message.format( "Obteniendo campos de database=" + DataBase + " tabla=" + table));    
        }
        // The map's keys must match the lowercase column names returned here, or the columns are
        // skipped.
        Object[] tmp = getTableFields(DataBase, table);
        
        String[] fields = (String[]) tmp[0];
        int[]    types  = (int[])    tmp[1];
		
        if (logger.isDebugEnabled()){
            logger.debug(Message.format( "Campos obtenidos " + fields.length));
        }
        
        // buffer decides where each "?" goes: into the VALUES list for an insert, or directly
        // after "col=" for an update.
        if (insertar) {
            buffer = bufferValues;
        } else {
            buffer = bufferFields;
        }
        
        for (int i = 0; i < fields.length; i++) {
            
            // Columns absent from the map are left out of the statement. An insert gets the column
            // default and an update keeps the stored value.
            Object value = map.get(fields[i]);

            if (value == null) {
            	if (logger.isDebugEnabled()){
                    logger.debug(Message.format( "Campo nombre=" + fields[i] + " no existe en ISOCMD" ));
            	}
            } else {
            
                bufferFields.append(fields[i]);
                    
                if (insertar) {
                    bufferFields.append(',');
                } else {
                    bufferFields.append('=');
                }
                
                if (logger.isDebugEnabled()){
                  logger.debug(Message.format( "Campo nombre=" + fields[i] ));
               }

                // Every branch appends "?". The character and date branches cast to String, so a
                // non-String value for those columns throws ClassCastException, while other types
                // bind the object as given.
                switch (types[i]) {
                
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        
                    	buffer.append("?");  // string y especiales
                        valores.add((String) value);
                        if (logger.isDebugEnabled()){
                            logger.debug(Message.format( "Campo char=" + value.toString() ));    
                        }
                        break;
                    case Types.DATE:
                        buffer.append("?"); // date time
                        valores.add((String) value);
                        if (logger.isDebugEnabled()){
                            logger.debug(Message.format( "Campo date=" + value.toString() ));    
                        }
                        break;
                    case Types.TIME:
                        buffer.append("?"); // date time
                        valores.add((String) value);
                        if (logger.isDebugEnabled()){
                            logger.debug(Message.format( "Campo time=" + value.toString() ));    
                        }
                        break;
                    case Types.TIMESTAMP:
                        buffer.append("?"); // date time
                        valores.add((String) value);
                        if (logger.isDebugEnabled()){
                            logger.debug(Message.format( "Campo timestamp=" + value.toString() ));    
                        }
                        break;
                    default: // numericos
                        buffer.append("?"); 
                        valores.add(value);
                        if (logger.isDebugEnabled()){
                            logger.debug(Message.format( "Campo numerico=" + value.toString() ));    
                        }
                        break;
                }// switch
                // A comma follows each placeholder. The last one is replaced after the loop.
                buffer.append(",");
           } // else
        } //for
        
        // Example: columns a and b give "insert into t with (rowlock) (a,b," and " values (?,?,".
        // Replacing the last characters with ')' yields "(a,b) values (?,?)". With no matching
        // column, "(" and " values (" become ")", and executeUpdate throws.
        if (insertar) {
            bufferFields.setCharAt(bufferFields.length()-1, ')');
            bufferValues.setCharAt(bufferValues.length()-1, ')');
             bufferFields.append(bufferValues.toString());
        } else {
            // Example: "update t with (rowlock) set a=?,b=?," has its last comma replaced by a
            // space, then "where id=5" is appended.
            bufferFields.setCharAt(bufferFields.length()-1, ' ');
            bufferFields.append("where " + clave);
        } // else
        
        if (logger.isDebugEnabled()){
          logger.debug(Message.format( "Query es " + bufferFields.toString()));    
        }
        
        st = getPrepareStatementQ(bufferFields.toString());
        // Parameters are bound in the same order the placeholders were appended, starting at index
        // 1.
        for (int j = 0; j < valores.size(); j++) {
            st.setObject(j + 1, valores.get(j));
        }
        retorno = st.executeUpdate();
        st.close();

        if (logger.isDebugEnabled()){
          logger.debug(Message.format( "Query retorno " + retorno));
        }

        } catch (Exception ex) {
            // Logs the SQL as built so far, which shows how far construction got, then rethrows.
            logger.warn(Message.format("**** Exception capturada. Query Ejecutado --" + bufferFields.toString()));
            throw ex;
        }

        } catch (Throwable e) {
            // Closes the statement and rethrows the original error. Closing an already closed JDBC
            // statement has no effect.
            try {
              if (st != null) st.close();
            } catch (Exception e1) {
                logger.error(Message.format("Exception cerrando Statement: " + e1.getMessage()), e1);
                throw e1;
            }
            throw e;
        }
        try {
          // On success the statement was already closed above, so this second close does nothing.
          if (st != null) st.close();
        } catch (Exception e) {
            logger.error(Message.format("Exception cerrando Statement: " + e.getMessage()), e);
            throw e;
        }
        return retorno;
    }

    /**
     * obtiene (y guarda en cache) los nombres y tipos de las columnas de la tabla;
     * si falla devuelve lo que haya en el cache
     */
    protected Object[] getTableFields(String catalogo, String table) throws Exception {

        // Fixed buffers for up to 150 columns. After the loop, i equals the column count and sizes
        // the trimmed copies.
        String[] names    = new String[150];  // hasta 150 columnas
        int[]    types   = new int[150];    
        int i = 0;
        
        String[] namesTmp = null;
        int[]    typesTmp = null;
         
        Statement st = null;
        java.sql.ResultSet rs = null;

        // The key uses the connection's current catalog, not the catalogo argument.
        String key  = conn.getCatalog( ) + "." + table;

      try {     
          try {

               // On a cache hit no query runs, and the cached arrays are returned at the end.
               if ( !Metadata.containsKey(key) ) {
                   
                   st = (Statement) getStatement(); 
                   // Example: table "cliente" gives "select * from cliente with (nolock) where
                   // clienteid = -1". The table needs a column named table+"id", and only the
                   // result's metadata is used.
                   rs = st.executeQuery("select * from " + table + " with (nolock) where " + table + "id = -1");
                   
                   ResultSetMetaData rd = rs.getMetaData();
                   int nr = rd.getColumnCount();

                   for (; i+1 <= nr; i++) {
                      
                     names[i] = (rd.getColumnName(i+1)).toLowerCase();
                     types[i] = rd.getColumnType(i+1);
                     
                    if (logger.isDebugEnabled()){
                        logger.debug(Message.format( "tabla " + table +  " campo " + names[i] + " tipo " + types[i] ));
                    }
                   }

                   rs.close();
                   st.close();
    
                    // Trimmed copies, so callers see arrays exactly as long as the column count.
                    namesTmp = new String[i];
                    System.arraycopy(names, 0, namesTmp, 0, i);
                    
                    typesTmp = new int[i];
                    System.arraycopy(types, 0, typesTmp, 0, i);

                    Metadata.put(key,new Object[] {namesTmp, typesTmp});

                } 

              } catch(Throwable t){
                    // Wraps any failure in a generic exception. The outer handler then closes
                    // resources and falls back to the cache.
                    t.printStackTrace();
                    throw new Exception("Error obteniendo la meta data para armar los querys 1 ");
              }

        } catch (Throwable e) {

            try {
                if (rs != null) rs.close();
            } catch (Exception e1) {
                logger.error(Message.format("Exception cerrando ResultSet: " + e1.getMessage()), e1);
                throw e1;
            }
            
            try {
                if (st != null) st.close();
            } catch (Exception e1) {
                logger.error(Message.format("Exception cerrando Statement: " + e1.getMessage()), e1);
            }
            // The query runs only on a cache miss, so this fallback normally throws, with the
            // original failure as its cause.
            if (Metadata.get(key) == null) throw new Exception("Error obteniendo la meta data de " + key, e);
    
            return (Object[]) Metadata.get(key);
        }

        try {
            if (rs != null) rs.close();
        } catch (Exception e) {
            logger.error(Message.format("Exception cerrando ResultSet: " + e.getMessage()), e);
            throw e;
        }
        try {
            if (st != null) st.close();
        } catch (Exception e) {
            logger.error(Message.format("Exception cerrando Statement: " + e.getMessage()), e);
        }

        // Returns the entry just stored or the one found in the cache: {String[] names, int[]
        // types}.
        return (Object[]) Metadata.get(key);
    }
            
    /**
     * Static variant on a caller-supplied connection. It does not use the cache, adds no nolock
     * hint and always queries.
     */
    protected static Object[] getTableFields(String catalogo, String table, Connection conn) throws SQLException{

        String[] names    = new String[150];  // hasta 150 columnas
        int[]    types    = new int[150];
        
        int i = 0;
            
        Statement st = new Statement(conn.createStatement());
        // The same probe as the instance version: the table needs a column named table+"id", and
        // only the metadata is read.
        ResultSet rs = (ResultSet)st.executeQuery("select * from " + table + " where " + table + "id = -1");
        ResultSetMetaData rd = rs.getMetaData();
        int nr = rd.getColumnCount();
            
        for(;i+1 <= nr; i++){
            names[i] = (rd.getColumnName(i+1)).toLowerCase();
            types[i] = rd.getColumnType(i+1);

            if (logger.isDebugEnabled()){
                logger.debug(Message.format("tabla " + table +  " campo " + names[i] + " tipo " + types[i] ));
            }
            
        }

        rs.close();
        st.close();

        String[] namesTmp = new String[i];
        System.arraycopy(names, 0, namesTmp, 0, i);
        
        int[] typesTmp = new int[i];
        System.arraycopy(types, 0, typesTmp, 0, i);

        return (new Object[] {namesTmp, typesTmp});
    } 
    
    /**
     * replace substrings
     *
     * @param string string to search substrings
     * @param from string to be replace
     * @param to replace
     * @return string replaced
     */
    public static String replace(String string, String from, String to) {
        // No need for bounds checking with indexOf()
        if (from.equals("")) {
            // An empty from would match at every index, so the input is returned unchanged.
            return string;
        }
        // Initial capacity only; the buffer grows as needed when to is longer than from.
        StringBuffer buf = new StringBuffer(2 * string.length());
        int previndex = 0;
        int index = 0;
        int flen = from.length();
        while (true) {
            // Get next index of 'from'
            index = string.indexOf(from, previndex);
            if (index == -1) {
                // No more occurences of from in string
                buf.append(string.substring(previndex));
                break;
            } else {
                // A from was found, copy up to it from the string,
                // add the to string,
                // then continue the copying position
                buf.append(string.substring(previndex, index) + to);
                // Scanning resumes after the match, so matches never overlap and inserted text is
                // never rescanned. Example: replace("aaa", "aa", "a") appends "a" at index 0,
                // resumes at 2, appends the tail "a", and gives "aa".
                previndex = index + flen;
            }
        }

        return buf.toString();

    }

    /**
     * cierra la conexion cuando el objeto es recolectado por el GC.
     */
    @Override
    public void finalize() {

        if (logger.isDebugEnabled()){
            logger.debug(Message.format( " en finalize" ));
        }
        
        try {
            // Runs close when the object is collected, so any open transaction is committed.
            // Exceptions are ignored.
            close( );
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the instance hash, plus the connection while one is held.
     */
    @Override
    public String toString() {
        
        if (conn != null) {
            return "Jdbc [" + Integer.toHexString(hashCode( )) + "] conn [" + conn.toString() + "]";
        } 
        return "Jdbc [" +  Integer.toHexString(hashCode( ));

    }
    
    // prueba unitaria

    public static void main(String []arg) {

        try {

            // Uses the merchant-config system property when set; otherwise it sets that property
            // to the default file name.
            String fileConfig = "ServerConfig.xml";
        
            if ( System.getProperty("merchant-config") != null) {
                fileConfig = System.getProperty("merchant-config");
            } else {
                System.setProperty("merchant-config", fileConfig);
            }
        
            // Makes the InitialContext below use that factory class.
            System.setProperty("java.naming.factory.initial", "b2b.util.jndi.ICFactory");
        
            System.out.println("en  main de 2");
            System.out.flush();
      
            InitialContext ctx = new InitialContext( );
  
            // Expects the context to bind "file/demo" to a java.io.File, and logs its path and
            // length under debug.
            File file = (File)ctx.lookup("file/demo");
            if (logger.isDebugEnabled()){
                logger.debug(Message.format("********* " + file.getAbsolutePath() + " #### " + file.length() ));
            }

        } catch(Exception ex) {
        System.out.println("error=" + ex.getMessage());
        }
    }


} //  class Jdbc
