package b2b.platform.connector;

import b2b.util.log.Message;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Registry shared by the whole process: for each connector name, the number of registered threads
 * and its read timeout in milliseconds.
 */
public class StatusConnector {
	static Logger logger = Logger.getLogger(StatusConnector.class);

	/** Tabla hash que mantendrá informacion del connector que hay arriba
	 * Se usara cuando se necesite saber el estatus del connector
	 */
	protected static Hashtable statusConnector = new Hashtable();
	protected static Hashtable timeoutConnector = new Hashtable();
	/**
	 * Default used when a connector registers without a timeout or is looked up without being
	 * registered.
	 */
	protected static int timeoutRead = 30000;

	/**
	 * Coloca el conector para identificar que esta arriba y activo
	 *
	 * @param connector - Nombre del conector
	 */
	public static void setConnector(String connector){
		setConnector(connector, timeoutRead);
	}

	/**
	 * Coloca el conector "available" para saber si esta arriba
	 *
	 * @param connector - Nombre del conector
	 * @param timeout - Timeout especifico que se puede configurar desde el connector
	 */
	public static synchronized void setConnector(String connector, int timeout){
		// Each call counts one more thread for the name; three calls for one name leave a count of
		// 3.
		Integer count = Integer.valueOf(1);
		int acum = 0;

		try{
			if(connector != null){
				if(!statusConnector.containsKey(connector)){
					//registra el conector si no existe
					statusConnector.put(connector, count);
					// Only the first registration stores a timeout; later calls for the same name
					// keep it, whatever timeout they pass.
					timeoutConnector.put(connector, new Integer(timeout));

					if(logger.isDebugEnabled())
						logger.debug(Message.format( "Agregando Conector ---> [" + connector + "] al Container [" + statusConnector + "] timeoutConnectors[" + timeoutConnector + "]"));

					System.out.println("Conector Activo ---> " + connector + " INICIADO.");
				}else{
					//incrementa el conector
					count = (Integer)statusConnector.get(connector);
					acum = count.intValue() + 1;

					statusConnector.put(connector, new Integer(acum));

					System.out.println("Conector definido con mas de un hilo ---> " + connector + " Hilos definidos " + acum + "");
					if(logger.isDebugEnabled())
						logger.debug(Message.format( "Incrementando Conector ---> [" + connector + "] Total[" + acum + "] al Container [" + statusConnector + "]"));

				}//end if connector already set
			}//end if connector != null
		}catch(Exception e){
			logger.error(Message.format("Exception tratando de registrar el conector en el Hashtable : " + e.getMessage()), e);
		}
	}

	/**
	 * Obtiene el numero maximo de espera para el timeout del conector
	 *
	 * @param connector - Nombre del conector
	 * @return int - Tiempo de espera maximo en milisegundos para un timeout
	 */
	public static int getConnectorTimeout(String connector){
		Integer to = null;
		// An unregistered name gets the 30000 ms default. The name must not be null: Hashtable.get
		// throws NullPointerException on a null key, and nothing here catches it.
		int timeout = timeoutRead;

		if(timeoutConnector != null){
			to = (Integer)timeoutConnector.get(connector);
			if(to != null){
				try{
					timeout = to.intValue();
				}catch(Exception e){
					if(logger.isDebugEnabled())
						logger.debug(Message.format( "Conector [" + connector + "] No tiene un timeout de tipo Integer registrado. Container [" + timeoutConnector + "]"));
				}

				if(logger.isDebugEnabled()){
					logger.debug(Message.format( "Conector [" + connector + "] TIMEOUT Configurado[" + timeout + "] al Container [" + statusConnector + "]"));
				}
			}
		}

		if(logger.isDebugEnabled())
			logger.debug(Message.format( "Conector [" + connector + "] FINAL TIMEOUT[" + timeout + "] del Container [" + timeoutConnector + "]"));

		System.out.println("Retornando TimeOut para el Conector ---> " + connector + " TimeOut --> " + timeout + "");

		return timeout;
	}

	/**
	 * Retorna el HashTable de los conectores que hay arriba
	 *
	 * @return Hashtable - Tabla hash con el listado de los conectores disponibles
	 */
	public static Hashtable getConnectors(){
		// Returns the live shared table, not a copy, so callers see later registrations and
		// removals.
		return statusConnector;
	}

	/**
	 * Retorna si el conector esta arriba o no
	 *
	 * @param connector - Nombre del conector
	 * @return boolean - Estatus del conector. true Existe
	 */
	public static boolean getConnectorStatus(String connector){
		boolean ret = false;

		try{
			// True while the name has any registered thread, whatever its count.
			ret = connector != null && statusConnector.containsKey(connector);
		}catch(Exception e){
			logger.error(Message.format("Exception al tratar de obtener el nombre del Conector : " + e.getMessage()), e);
		}
		return ret;
	}

	/**
	 * Remueve el conector de la tabla hash con lo que se pone el conector como inexistente
	 *
	 * @param connector - Nombre del conector
	 */
	public static synchronized void removeConnector(String connector){
		Integer count = Integer.valueOf(0);
		int acum = 0;


		try{
			if((connector != null) && statusConnector.containsKey(connector)){
				count = (Integer)statusConnector.get(connector);
				acum = count.intValue();

				// Only the last thread removes the name; with a count of 2 the count drops to 1
				// and the name stays. The timeout entry is kept either way.
				if(acum <= 1){
					statusConnector.remove(connector);

					if(logger.isInfoEnabled())
						logger.info(Message.format( "StatusConnector. Removiendo Connector[" + connector + "]  Container [" + statusConnector + "]"));

					System.out.println("Conector Desactivado ---> " + connector + " FINALIZADO. ");
				}else{
					discountConnector(connector);

					if(logger.isInfoEnabled())
						logger.info(Message.format( "StatusConnector. Decrementando Connector[" + connector + "]  Container [" + statusConnector + "]"));
				}
			}

			if(logger.isInfoEnabled())
				logger.info(Message.format( "EstatusFinal Connector[" + connector + "]  Container [" + statusConnector + "]"));
		}catch(Exception e){
			logger.error(Message.format("Exception al tratar de remover el Conector del Hashtable : " + e.getMessage()), e);
		}
	}

	/**
	 * El conector ha finalizado un hilo pero aun tiene otros en ejecucion
	 * @param connector - Nombre del conector a decrementar
	 */
	public static synchronized void discountConnector(String connector){
		// Never removes the entry, whatever the count reaches. For an unregistered name, get
		// returns null and the resulting exception is only logged.
		Integer count = Integer.valueOf(0);
		int acum = 0;

		try{
			if(connector != null){
				count = (Integer)statusConnector.get(connector);
				acum = count.intValue() - 1;

				statusConnector.put(connector, new Integer(acum));
				System.out.println("Decrementando hilos del Conector ---> " + connector + " Hilos Restantes --> " + acum + "");
			}
		}catch(Exception e){
			logger.error(Message.format("Exception al tratar de decrementar el contador del Conector [" + connector + "] Estatus (wall): " + e.getMessage()), e);
		}
	}
}
