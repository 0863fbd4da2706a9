/*
 * Configures one connector server from its XML element. After the base Server configuration it
 * reads a client connector class name. When that name is empty, it instead reads an
 * MSIActionFactory class name and instantiates that class by reflection. It then builds the server
 * through creaServer, and every failure is logged and rethrown as B2BException.
 */
package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.Server;
import b2b.util.Util;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSIActionFactory;

import electric.xml.Element;

import org.apache.log4j.Logger;

/**
 * El servicio Connector, se encarga de procesar las transacciones enviadas por una clase implementada por el cliente (<connector>)
 * o procesando las transacciones que lleguen a el serializadas al transporte (<isocmd>).
 * <p>En el caso de ser una clase definida por el cliente se utiliza la clase connector para saber que clase es
 * y la clase {@link MSIActionFactory MSIActionFactory} para crear el objeto encapsulado por el ISOCmd
 */

public class ConnectorServer extends Server {
  static Logger logger = Logger.getLogger(ConnectorServer.class);

  /**
   * Obtiene atributos y subelementos de la configuracion
   *
   * @param root Elemento raiz del connector
   */
  public void setConfig(Element root) throws Exception {
    super.setConfig(root);
    try {
      clase = Util.getString("classConnector", root);
      // classConnector takes precedence: the factory is consulted only when it is empty, and in
      // that case classFactory becomes mandatory.
      if (clase.length() != 0) {
        if (logger.isDebugEnabled())
          logger.debug(Message.format("Clase del connector " + clase));
      } else {
        factoryName = Util.getString("classFactory", root);
        if (factoryName.length() == 0) {
          logger.warn(Message.format("Error! connector mal definido <classFactory>"));
          throw new Exception("Error! connector mal definido");
        }
          
        // The class needs a public no-argument constructor; a missing class or a failed
        // instantiation falls into the catch below.
        factory = (MSIActionFactory)Class.forName(factoryName).newInstance();
          
        if (logger.isDebugEnabled())
          logger.debug(Message.format("Clase del factory " + factoryName));
      }
        
      // The server is created only after either the connector class or the factory has been
      // resolved.
      creaServer(root, "Connector (" + getNombre() + ")");
        
      if (logger.isDebugEnabled())
        logger.debug(Message.format("Iniciando ConnectorServer con " + clase));
      return;
    } catch (Exception ex) {
      logger.error(Message.format("Iniciando Servidor"), ex);
      // Wraps every failure, including the missing classFactory case, under one message and keeps
      // the original cause.
      throw new B2BException("Iniciando Servidor", ex);
    }
  }
}
