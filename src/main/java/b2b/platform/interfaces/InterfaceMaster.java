/*
 * Configures the interface servers from the configuration root. creaServers builds one for each
 * interface element and returns how many it made; a count of zero aborts configuration with a
 * B2BException.
 */
package b2b.platform.interfaces;

import b2b.platform.base.B2BException;
import b2b.platform.base.Master;
import b2b.util.log.Message;

import electric.xml.Element;

import org.apache.log4j.Logger;

/**
 * Master object responsible of managment of each interface.<br>
 */
public class InterfaceMaster extends Master{
	static Logger logger = Logger.getLogger(InterfaceMaster.class);
	
	/**
	 * Initial configuration of process
	 * @param root xml data describing config.
	 * @throws Exception in case of error
	 */
	public void setConfig(Element root) throws Exception{
		
		int cuenta = creaServers(root, "interface");					
		// A configuration with no interfaces is treated as an error, not as an idle process.
		if (cuenta==0) {
			logger.warn(Message.format("Error! no existen interfaces definidas"));
			throw new B2BException("Error! no existen interfaces definidas");
		}		
	}	
  
}
