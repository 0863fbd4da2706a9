/*
 * Builds one listening interface from its configuration. It chooses the worker factory, reads the
 * port and the optional SSL keystore settings, and creates the socket server. finaliza stops the
 * inherited process first and then stops that socket server once.
 */
package b2b.platform.interfaces;

import b2b.platform.base.B2BException;
import b2b.platform.base.Server;
import b2b.util.Util;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSGenSocketServer;
import com.megasoft.ikernel.MSIActionFactory;

import electric.xml.Element;

import org.apache.log4j.Logger;

/**
 * Enlace de servidor con su respectiva factoria.
 */
public class InterfaceServer extends Server{
	static Logger logger = Logger.getLogger(InterfaceServer.class);
	protected MSGenSocketServer server;
		
	/**
	 * Inicia la configuracion
	 */
	public void setConfig(Element root) throws Exception{
		// Superclass configuration runs first; creaServer below uses the inherited _min and _max.
		super.setConfig(root);
		
		try{
			clase = Util.getString("classInterface", root);
			// classFactory is required only when classInterface is empty; when a classInterface is
			// given, no factory is created here.
			if (clase.length() == 0){
				factoryName = Util.getString("classFactory", root);
				if (factoryName.length() < 1) {
					logger.warn(Message.format("Error! interfaz mal definido <classFactory>"));
					throw new B2BException("Error! interfaz mal definida <classFactory>");
				}			
				// The factory class is loaded by name and built with its public no-argument
				// constructor; a class that isn't an MSIActionFactory fails the cast.
				factory = (MSIActionFactory) Class.forName(factoryName).newInstance(); 	
			}
			creaServer(root, "Interfaz (" + getNombre() + ")");
			if (logger.isDebugEnabled()) logger.debug(Message.format("Iniciando interfaceServer con "+clase));
		}
		
		catch(Exception ex){
			// Every failure, including the configuration errors thrown above, is logged and
			// rethrown wrapped in a new B2BException.
			logger.error(Message.format("Iniciando Servidor"), ex);
			throw new B2BException("Iniciando Servidor",ex);			
		}		
	}	

  /**
   * Creates server.
   * @param root Configuration data for the server.
   * @param name name of server.
   * @throws Exception in case of error.
   */
  protected void creaServer(Element root, String name) throws Exception{
		String puerto = Util.getString("port", root);
		if ((puerto==null) || (puerto.length() < 1)){
			logger.warn(Message.format("Error! interfaz mal definida no existe puerto de escucha"));
			throw new B2BException("Error! interfaz mal definida, no existe puerto de escucha");
		}

		// A non-numeric port such as 80a throws NumberFormatException, which setConfig wraps.
		int port = Integer.parseInt(puerto);
        if (logger.isDebugEnabled()) logger.debug(Message.format("Puerto de interfaz " + port));

		// para ssl
		String keystoreFile = Util.getString("ssl-keystore-file", root);
		String keystorePass = Util.getString("ssl-keystore-pass", root);
		// Only the keystore file name is logged; the password is only passed to the socket server.
		if (logger.isDebugEnabled()) logger.debug(Message.format("KeyStore File: [" + keystoreFile + "]"));
		
		// crea thread server para conexiones
		server = new MSGenSocketServer(keystoreFile, keystorePass, port, this, _min, _max, _max, name, null);
	}
   
  /**
   * ends interface.
   * @throws Exception in case of error.
   */
  public void finaliza() throws Exception {
    if (logger.isInfoEnabled()) logger.info(Message.format("Finalizando Interfaz. [" + getNombre() + "] server[" + server + "]"));

    finaliza(null);
    if (logger.isInfoEnabled()) logger.info(Message.format("Finalizando Interfaz. Ejecutando[" + getNombre() + "] server[" + server + "]"));
    // The null check and the reset under the lock make a second or concurrent finaliza return
    // without stopping the socket server again.
    synchronized (this) {
      if (server == null) {
        return;
      }
      if (logger.isInfoEnabled()) logger.info(Message.format("Finalizando Interfaz. invocando finaliza() para [" + getNombre() + "] server[" + server + "]"));
      server.finaliza(null);
      server = null;
      if (logger.isInfoEnabled()) logger.info(Message.format("Finalizando Interfaz. Terminado[" + getNombre() + "] server[" + server + "]"));
    }  
  }
}
