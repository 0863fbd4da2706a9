/*
 * Creates one server for each "connector" element under the configuration root, using the
 * inherited creaServers. If none is created, the error is logged and a B2BException is thrown, so
 * startup fails when no connector is defined.
 */
package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.Master;
import b2b.util.log.Message;

import electric.xml.Element;

import org.apache.log4j.Logger;

public class ConnectorMaster extends Master {
  static Logger logger = Logger.getLogger(ConnectorMaster.class);

  /**
   * Obtiene atributos y subelementos de la configuracion
   *
   * @param root Elemento raiz de la configuracion
   */
  public void setConfig(Element root) throws Exception {
    if (creaServers(root, "connector") == 0) {
      logger.warn(Message.format("Error! no existen connector definidos"));
      throw new B2BException("Error! no existen connector definidos");
    }
  }
}
