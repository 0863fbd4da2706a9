/*
 * Puts three kinds of JDBC connection source behind one DataSource. A constructor creates the
 * named class by reflection and can configure it through one-argument setters listed in a string
 * array. It then stores the object in at most one of cpds, ds or d, depending on its type. Each
 * getConnection call picks its branch by which of those fields is non-null. The Driver branch goes
 * through DriverManager with the stored url, while the other branches ask the wrapped source, and
 * pooled connections are wrapped so that closing them releases the pooled connection.
 */
package b2b.util.xmldb;

import b2b.util.log.Message;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.apache.log4j.Logger;

public class DSource implements DataSource{
	static Logger logger = Logger.getLogger(DSource.class);
	
	/**
	 * Only the Driver branch reads url, user and password; the second constructor never sets them,
	 * so they stay null there.
	 */
	protected String url;
	protected String user;
	protected String password;
	/**
	 * A constructor sets at most one of cpds, ds and d, and getConnection tests them in the order
	 * d, ds, cpds.
	 */
	protected ConnectionPoolDataSource cpds=null;
	protected DataSource ds=null;
	protected Driver d=null;
	

	public DSource(String driver,String url, String user, String password) throws Exception{
		
		
			if (logger.isDebugEnabled()){
				logger.debug( Message.format( "Cargando driver jdbc [" + driver+"]") );
			}
			
			// newInstance needs a public no-argument constructor, and any failure to load or
			// create the class propagates out of the constructor.
			Object obj = Class.forName(driver).newInstance();
			// ConnectionPoolDataSource is tested first, so an object that implements both it and
			// DataSource is kept as cpds.
			if (obj instanceof ConnectionPoolDataSource){
				this.cpds = (ConnectionPoolDataSource)obj;
			}else if (obj instanceof DataSource){
				this.ds = (DataSource)obj;
			}else if (obj instanceof Driver){
				this.d = (Driver)obj;
			}
			
			if (logger.isDebugEnabled()){
				logger.debug( Message.format( "Conectando con url " + url) );
			}
			this.url = url;
			this.user = user;
			this.password = password;
		
	}

	/**
	 * args must come in groups of three (method name, type code, value), so its length must be a
	 * multiple of three; a leftover name or type makes args[++x] throw
	 * ArrayIndexOutOfBoundsException, which leaves the constructor.
	 */
	public DSource(String driver,String[] args)  throws Exception{
		
		
			if (logger.isDebugEnabled()){
				logger.debug( Message.format( "Cargando driver ["+driver+"] con "+ args.length+" argumentos " ) );
			}
			

			for(int x=0;x< args.length ;x++){
				if (logger.isDebugEnabled()){
					logger.debug( Message.format( "argumentos recibidos ["+args[x]+"]" ) );
				}
			}
			
			// creacion de datasource
			
			Object obj = Class.forName(driver).newInstance();
			
			if (logger.isDebugEnabled()){
				logger.debug( Message.format( "instanciando driver=" + driver ) );
			}

			Method metodo=null;
			Class[] tipoParametros = new Class[1];
			String nombreMetodo=null;
			String strClase=null;
			String strValue=null;
			Object[] valores = new Object[1];
			int x=0;
			// args se lee en tripletas: nombre de metodo, tipo de parametro, valor
			while (x<args.length){
				nombreMetodo=args[x];
				if (logger.isDebugEnabled()){
					logger.debug( Message.format( "nombre del metodo ["+nombreMetodo+"]" ) );
				}
				strClase=args[++x];
				strValue=args[++x];

				// Steps past the value so that x points at the next method name at the top of the
				// loop.
				x++;
				// For the triplet "setPort","I","5432", getClase gives int.class and getValor
				// gives Integer 5432, and the setPort(int) found below is then invoked with it.
				tipoParametros[0]=getClase(strClase);
				if (logger.isDebugEnabled()){
					logger.debug( Message.format( "tipo de argumento ["+tipoParametros[0].getName()+"]" ) );
				}
				
				valores[0] = getValor(strClase,tipoParametros[0],strValue);
				
				if (logger.isDebugEnabled()){
					logger.debug( Message.format( "valor de argumento ["+valores[0]+"]" ) );
				}
				
				
				try{
					if (logger.isDebugEnabled()){
						logger.debug( Message.format( "tratando de invocar metodo ["+nombreMetodo+"]" ) );
					}
					metodo=obj.getClass().getMethod(nombreMetodo,tipoParametros);
					metodo.invoke(obj,valores);
					
				}catch(Exception ex){
					// A missing or failing setter is only logged; the loop goes on with the next
					// triplet and the object is still stored.
					logger.error(Message.format( "invocando al metodo "+nombreMetodo ),ex);
				}
			}

			if (obj instanceof ConnectionPoolDataSource){
				this.cpds = (ConnectionPoolDataSource)obj;
			}else if (obj instanceof DataSource){
				this.ds = (DataSource)obj;
			}else if (obj instanceof Driver){
				this.d = (Driver)obj;
			}
			
			if (logger.isDebugEnabled()){
				logger.debug( Message.format( "Creado datasource" ) );
			}
		
	}


	/**
	 * Builds the boxed value for the first character of param_type; malformed numeric text throws
	 * NumberFormatException out to the constructor.
	 */
	private Object getValor(String param_type,Class cls,String valor) throws Exception{
		//B,C,D,F,I,J,L,S,Z
		Object o=null;
		if (logger.isDebugEnabled()){
			logger.debug( Message.format( "Tratando de instanciar objeto tipo ["+param_type+"] usando ["+valor+"] en su constructor" ) );
		}
		switch ( param_type.charAt(0) ){   	//retorna el caracter en la posición 0 
			case 'B': 
					o= new Byte(valor);
				break; 
			case 'C':
					// Only the first character of the value is used, and an empty value throws
					// StringIndexOutOfBoundsException.
					o= new Character(valor.charAt(0));
				break;
			case 'D':
					o= new Double(valor);
				break;
			case 'F':
					o= new Float(valor);
				break;
			case 'I':
					o= new Integer(valor);
				break;
			case 'J':
					o= new Long(valor);
				break;
			case 'L':
				// The class named after L must have a public constructor that takes one String.
				Constructor con = cls.getConstructor(new Class[]{String.class});
				o=con.newInstance(new Object[]{valor});
				break;
			case 'S':
					o= new Short(valor);
				break;
			case 'Z':
					// The result is true only for "true" in any letter case; any other text gives
					// false.
					o= new Boolean(valor);
				break;
			default:
				logger.warn(Message.format("creando objeto"));
				throw new Exception("tipo de objeto incorrecto");

		}
		return o;
		
	}

	/**
	 * Maps the first character of the type code to a primitive class; only L reads the rest of the
	 * code, as a fully qualified class name.
	 */
	private Class getClase(String param_type)  throws Exception{
		Class cls=null;
		//B,C,D,F,I,J,L,S,Z
		if (logger.isDebugEnabled()){
			logger.debug( Message.format( "Tratando de crear clase ["+param_type+"]" ) );
		}
		if (param_type.startsWith("[") ){   	//si es arreglo (comienza con [) no se puede
			logger.warn(Message.format("parametro no puede ser un arreglo! " + param_type ));
			throw new Exception("parametro no puede ser un arreglo! " + param_type);
		}
		switch ( param_type.charAt(0) ){   	//retorna el caracter en la posición 0 
			case 'B': 
				cls=byte.class;
				break; 
			case 'C':
				cls=char.class;
				break;
			case 'D':
				cls=double.class;
				break;
			case 'F':
				cls=float.class;
				break;
			case 'I':
				cls=int.class;
				break;
			case 'J':
				cls=long.class;
				break;
			case 'L':
				// For "Ljava.lang.String", substring(1) yields "java.lang.String", which is loaded
				// as the parameter type.
				cls=Class.forName(param_type.substring(1,param_type.length()));
				break;
			case 'S':
				cls=short.class;
				break;
			case 'Z':
				cls=boolean.class;
				break;
			default:
				// An unknown code is only logged here, so getClase returns null instead of
				// throwing.
				logger.warn( Message.format( "Tipo de objeto no identificado, debe ser B,C,F,I,J,S,Z,L" ) );
		}
		return cls;
		
	}

	public Connection getConnection() throws SQLException {
		if (logger.isDebugEnabled()){
			logger.debug( Message.format( "get conn" ) );
		}
		if (this.d!=null){
			return DriverManager.getConnection(this.url, this.user, this.password);
		}else if (this.ds!=null){
			return ds.getConnection();
		}else{
			// Each call takes a new PooledConnection and returns its logical connection; closing
			// that one closes the PooledConnection too.
			return abrir(this.cpds.getPooledConnection());
		}
	}

	public Connection getConnection(String username, String password) throws SQLException {
		if (logger.isDebugEnabled()){
			logger.debug( Message.format( "get conn" ) );
		}
		if (this.d!=null){
			// Uses the caller's credentials in place of the stored user and password.
			return DriverManager.getConnection(this.url, username, password);
		}else if (this.ds!=null){
			return ds.getConnection(username,password);
		}else{
			return abrir(this.cpds.getPooledConnection(username,password));
		}
	}

	// Conexion logica de pc; al cerrarla, o al fallar, se cierra tambien pc
	private static Connection abrir(final PooledConnection pc) throws SQLException {
		// The listener is added before the logical connection is handed out, so its close or error
		// event always reaches the pooled connection.
		pc.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent event) {
				cerrar();
			}
			public void connectionErrorOccurred(ConnectionEvent event) {
				cerrar();
			}
			private void cerrar() {
				try {
					pc.close();
				} catch (SQLException ex) {
					logger.error(Message.format("cerrando conexion del pool"), ex);
				}
			}
		});
		return pc.getConnection();
	}

	/**
	 * This method and the three setters and getters after it forward to ds, the wrapped
	 * DataSource.
	 */
	public int getLoginTimeout() throws SQLException {
		return ds.getLoginTimeout();
	}

	public PrintWriter getLogWriter() throws SQLException {
		return ds.getLogWriter();
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		ds.setLoginTimeout(seconds);
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		ds.setLogWriter(out);
	}

	/**
	 * Only this object is checked, not the wrapped source, so unwrap never exposes cpds, ds or d.
	 */
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("DSource no es un " + iface.getName());
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("DSource no usa java.util.logging");
	}

}
