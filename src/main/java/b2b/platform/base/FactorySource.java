package b2b.platform.base;

import b2b.util.ISource;
import b2b.util.ISourceFactory;
import b2b.util.jndi.Factory;

import electric.xml.Element;
import electric.xml.XPath;

import org.apache.log4j.Logger;

/**
 * Builds the message source from the "entrada-salida" element of the configuration.
 */
public class FactorySource implements ISourceFactory
{
	static Logger logger = Logger.getLogger(FactorySource.class);
	public FactorySource()
	{
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "creando FactorySource" ) );
	}

	/**
	 * Esta clase tiene la responsabilidad de crear el Objeto que provee los mensajes
	 * para la plataforma.
	 * Si no viene una seccion "entrada-salida", no se crea el objeto y se retorna null,
	 * para el caso en que no se reciben mensajes de entrada
	 * sino que los mensajes son 'hechos' en algún <i>procesador</i>
	 *
	 * @param root
	 * @return Objeto source
	 * @throws Exception
	 */
	public ISource getSource( Element root ) throws Exception
	{
		ISource obj;
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format("inicio") );
		Element e = root.getElement(new XPath("entrada-salida"));
		// With no "entrada-salida" section there is no input source. Callers must accept null
		// here.
		if (e==null) return null;
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format("creando instancia del source") );
		// el objeto se crea desde la fábrica => Factory
		obj = (ISource)Factory.instancia(e);
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format("recibido source " + obj) );
		return obj;
	}
}
