package b2b.platform.base;

import electric.xml.Element;

import org.apache.log4j.Logger;

/*************************************************
 * <p>Esta clase define un componente de la plataforma transaccional.</p>
 * <p>Se utiliza con objetivos de  administración:</p>
 * <ul>
 * <li> Inicializar el componente</li>
 * <li> Finalizar el componente</li>
 * <li> Obtener el nombre del componente</li>
 *</ul>
 * <p>Para definir un nuevo componente se debe extender esta clase</p>
 * */
public abstract class Component
{
	static Logger logger = Logger.getLogger(Component.class);
	protected String __nombre;

	/**
	 *
	 * @return nombre del componente
	 */
	public String getNombre()
	{
		return __nombre;
	}

	/**
	 * <p>Se invoca una vez la configuración del objeto (desde el XML) pare terminar de inicializar el objeto</p>
	 *
	 * @throws Exception
	 */
	public void init() throws Exception
	{
	}

	/**
	 * Item de configuración que es estático por cada componente
	 *
	 * @param procElement
	 * @throws Exception
	 */
	public static void setConfigStatic(Element procElement) throws Exception
	{
	}

	/**
	 * Información de configuración del componente
	 *
	 * @param procElement
	 * @throws Exception
	 */
	public void setConfig(Element procElement) throws Exception
	{
		// Every failure, including a missing name, is logged and rethrown as B2BException with the
		// original error as its cause.
		try
		{
			Element e = procElement.getElement("name");
			// A component must have a <name> child element, or its configuration is rejected.
			if (e == null)
			{
				if (logger.isDebugEnabled())
					logger.debug( b2b.util.log.Message.format( "Componente no tiene nombre" ) );
				throw new Exception("Error! procesador mal definido");
			}
			// __nombre stays null until setConfig succeeds. Until then getNombre returns null and
			// finaliza logs null.
			__nombre = e.getTextString();
			if (logger.isDebugEnabled())
				logger.debug( b2b.util.log.Message.format( "Nombre del componente " + __nombre ) );
		}
		catch (Exception ex)
		{
			logger.error( b2b.util.log.Message.format( "Iniciando componente" ), ex);
			throw new B2BException("Iniciando componente", ex);
		}
	}

	/**
	 * Finaliza la ejecución del componente
	 * @throws Exception
	 */
	public void finaliza() throws Exception
	{
		if (logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "finalizando componente " + __nombre) );
	}

}
