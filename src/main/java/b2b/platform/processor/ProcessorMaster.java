package b2b.platform.processor;

import b2b.platform.base.B2BException;
import b2b.platform.base.Master;
import b2b.util.log.Message;

import electric.xml.Element;

import org.apache.log4j.Logger;

/**
 * ProcessorMaster abstrae el componente que se encarga de arrancar todos los Servidores de procesadores.
 */
public class ProcessorMaster extends Master
{
	static Logger logger = Logger.getLogger(ProcessorMaster.class);

	/**
	 * Builds one server per "processor" element; a configuration with none is a startup error,
	 * logged and then thrown.
	 */
	public void setConfig(Element root) throws Exception
	{
		int creados = creaServers(root, "processor");
		if (creados == 0)
		{
			logger.warn(Message.format("Error! no existen procesadores definidos"));

			throw new B2BException("Error! no existen procesadores definidos");
		}
	}
}
