package b2b.platform.connector.ConnectorAsynch;

import b2b.platform.base.B2BException;
import b2b.platform.base.IFormatter;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.BinSocketBase;
import b2b.util.ISource;
import b2b.util.ISourceFactory;
import b2b.util.TimeOutException;
import b2b.util.Util;
import b2b.util.log.Message;

import electric.xml.Element;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.rmi.server.UID;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * ConnectorSocketBiAsynchReceiver. <br>
 * Clase para la recepcion asincrona de datos por socket. <br>
 * Invocamos el metodo start() para iniciar la lectura continua.
 */

public class ConnectorSocketBiAsynchReceiver extends Thread
{

	//Infraestructura Necesaria 
	/** Objecto de nuestro Logger Logger. */
	static Logger logger = Logger.getLogger(ConnectorSocketBiAsynchReceiver.class);

	/** Source/Connector public. */
	public ISource server = null;

	/** Formatter Object. */
	protected IFormatter fmt = null;
	
	//Processor Control Flags
	/** Indicador de estado de monitor asynch. */
	protected volatile boolean blEjecutar = false;
	
	//Variables de Configuracion
	/** Formatter name. */
	protected String formatterName = null;
	
	/** Formatter class. */
	protected String formatterClass = null;
	
	/** Formatter xml file. */
	protected String formatterXMLFile = null;
	
	/**  Conector Name.  */
	protected String ConnectorName = null;
	
	/**  Tiempo de espera de lectura en ms.  */
	protected int readTimeOut = 5000;
	
	/** Socket Asynch. */
	public Socket socketAsynch = null;
	
	/** Colleccion HasHTable conteniendo los regitros de respuestas de Clave(traceID+Terminal ID)= Objecto respuesta.  */
	public Hashtable storedResponse = new Hashtable();
	
	/** Colleccion HasHTable conteniendo los regitros de respuestas de Clave(traceID+Terminal ID)= Tiempo de llegada del objeto de respuesta.  */
	public Hashtable storedResponseTime = new Hashtable();
	
	/** Variable que indica en segundos cuanto tiempo en espera un objeto de respuesta esperara en la Coleccion HasHTable antes de ser removida.   */
	public int storedResponseTimeout = 20;
	
	/** Variable que indica en segundos cuanto tiempo demorara entre cada chequeo de las storing Response collection.  */
	public int storedResponseCleanup = 50;
	
	/** Tama&ntilde;o minimo de la trama.  */
	public static int trxMinLength = 10;
	
	/** Tama&ntilde;o m&#225;ximo de la trama.  */
	public static int trxMaxLength = 2048;
	
	/** Identificador unico del procesador. */
    String processorID = getUniqueID();

    /** Parent Connector ID. */
    private String parentID = null;
    
    /** valores estadisticos de las transacciones enviadas y recibidas. */
    public int trxSentCounter = 0;
    /** valores estadisticos de las transacciones enviadas y recibidas. */
    public int trxReceivedCounter = 0;
    /** valores estadisticos de las transacciones enviadas y recibidas. */
    public long trxSentLast = 0;
    /** valores estadisticos de las transacciones enviadas y recibidas. */
    public long trxReceivedLast = 0;
    /** valores estadisticos de las transacciones enviadas y recibidas. */
    public int trxMaxUnanswered = 0;
    /** valores estadisticos de las transacciones enviadas y recibidas. */
    private int trxTimeUnanswered = 0;
    
    /** SSL/TSL configuration. */
    private boolean ssl = false;
    /** SSL/TSL configuration. */
    private String keystoreFile = null;
    
	/**
	 * Configuras el comportamiento interno del monitor (Control Flags).
	 * 
	 * @param config el elemento config con configuraciones.
	 * @param addressServer servidor
	 * @param portServer puerto
	 * @throws Exception trae excepcion de cconfiguracion del conector (server)
	 */
	public synchronized void setConfig(Element config, String addressServer, int portServer) throws Exception
	{
		try
		{
			debug("Receiver.setConfig() ParentID["+parentID+"] IP["+addressServer+"] Port["+portServer+"] blEjecutar["+blEjecutar+"]");
			
			ConnectorName = this.getName();
			debug("Asynch-Receiver.setConfig() INI. ("+ConnectorName+") PID("+processorID+") IP["+addressServer+"] Port["+portServer+"] blEjecutar["+blEjecutar+"]");
            // Parameters must be read first: createSocket needs ssl and keystoreFile, and the
            // source is built afterwards.
            this.setParams(config);
            if (logger.isDebugEnabled())
            	logger.debug(Message.format("Asynch-Receiver: Opening Connection  ("+ConnectorName+") PID("+processorID+"): readTimeOut["+readTimeOut+"] trxMaxWithNoResponse["+trxMaxUnanswered+"] trxTimeWithNoResponse["+trxTimeUnanswered+"] ssl["+ssl+"] keystoreFile["+keystoreFile+"]"));
            
            // Establish the connection 
        	long t1 = System.currentTimeMillis();       	
        	try
        	{
        		socketAsynch = new BinSocketBase().createSocket(addressServer, portServer, ssl, keystoreFile);
        		
    			if (logger.isDebugEnabled())
    				logger.debug(Message.format("Asynch-Receiver: Opened Connection " + this.getStatusConnector()));
        	}
        	catch (Throwable e)
        	{
            	debug(">>>!!!!!!!!- OPEN EXCEPTION  ("+ConnectorName+") PID("+processorID+") ---!!!!!!!!");
            	// The socket field is reset so a failed open leaves no half-built socket. The
            	// elapsed milliseconds go into the message to show how long the attempt took.
            	socketAsynch = null;    
        		long t2 = System.currentTimeMillis();
        		throw new Exception("Asynch-Receiver Connector Error ("+ConnectorName+") PID("+processorID+") IP["+addressServer+"] PORT["+portServer+"] TimeoutMetric["+(t2-t1)+"]ms. "+e.getMessage(),e);      		
        	}
            
            // The source is created only after the socket exists, then bound to it by open().
            this.configServer(config);
 
            server.open(socketAsynch);
            debug("Asynch-Receiver setConfig() Ejecutado. "  + this.getStatusConnector());
            
		} catch(Exception ex){
			logger.error(Message.format("Configurando Connector"), ex);
			// the socket opened before the failure is closed
			if (socketAsynch != null) try { socketAsynch.close(); } catch (Exception e) {}
			// Every failure, including socket creation, reaches the caller as a B2BException.
			throw new B2BException("Configurando Connector",ex);
		}
		
	}
	
	/**
	 * Configuras el comportamiento interno del monitor (Control Flags)
	 * 
	 * @param config el elemento config con configuraciones
	 * @throws Exception trae excepcion de cconfiguracion
	 */
	private void setParams(Element config) throws Exception
	{
		//Indicamos cual es el formatter name que vamos a usar.
        formatterName = Util.getString("formatter/name", config).trim();
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch ("+ConnectorName+") PID("+processorID+"): formatterName="+formatterName));

		//Indicamos cual es la clase que vamos a utilizar para el formatter 
		formatterClass = Util.getString("formatter/class", config).trim();
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch ("+ConnectorName+") PID("+processorID+"): formatterClass="+formatterClass));

		//Indicamos cual es el archivo XML que vamos a utilizar para el formatter
		formatterXMLFile = Util.getString("formatter/file", config).trim();
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch ("+ConnectorName+") PID("+processorID+"): formatterXMLFile usado para buscar en JNDI="+formatterXMLFile));

		// fmt is created only when a formatter class is configured. encode and decode use fmt
		// directly.
		if (formatterClass != null && formatterClass.length() > 0)
		{
			fmt = (IFormatter) Class.forName(formatterClass).newInstance();
			fmt.setXMLFile(formatterXMLFile);
		}
		
		//Tiempo de espera de lectura entre los datos
		readTimeOut = (int)Util.getLong("server/timeout", config, 1000);
		// "server/timeOut" takes precedence over "server/timeout". If neither is present, the read
		// timeout is 1000 ms, not the 5000 set at declaration.
		readTimeOut = (int)Util.getLong("server/timeOut", config, readTimeOut);
		
		//Maximo de numero de transacciones no respondidas
		trxMaxUnanswered = (int)Util.getLong("server/no-response-max", config, 15);
		//Maximo de tiempo de transacciones no respondidas
		trxTimeUnanswered = (int)Util.getLong("server/no-response-period", config, 0);
		
		// Only the exact text "true" after trimming enables SSL. Any other value leaves it off.
		ssl = "true".equals(Util.getString("ssl", config).trim()) ? true : false;
		keystoreFile = Util.getString("ssl-keystore-file", config).trim();
	}
	
	/**
	 * Enviamos datos, indicando entre ellos el delay interno.
	 * 
	 * @param trama con los datos de la trama
	 * @throws Exception trae excepcion
	 */
	public void enviaDatos(byte trama[]) throws Exception
	{
		// Enviamos la Trama/Datos/bytes report.
    	debug("Receiver: enviaDatos write() Pre ."+this.getStatusConnector()+ "Data[" + BcdLib.bytes_hexStr(trama) + "]");
		server.write(trama);
		// Counters are updated only after write() returns, so a failed write is not counted as
		// unanswered.
		trxSentLast = System.currentTimeMillis();
		trxSentCounter ++;
    	debug("Receiver: enviaDatos write() Post ."+this.getStatusConnector()+ "Data[" + BcdLib.bytes_hexStr(trama) + "]");
    	// Every send is followed by a fixed 10 ms pause.
    	Thread.sleep(10);
	}
	
	/**
	 * Obtiene la primera respuesta disponible en la coleccion de respuestas.
	 * 
	 * @return IsoCmdTransport respuesta de isoCmdResponse
	 */
	public IsoCmdTransport getAvailableResponse()
	{
		// Hashtable key order is unspecified. The response returned is whichever key comes first,
		// not the oldest.
		Enumeration e = this.storedResponse.keys();
		if (e.hasMoreElements())
		{
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Response Found.."));
			
			String keyAvailable = (String) e.nextElement();
			if (logger.isInfoEnabled())
				logger.info(Message.format("Selecting Available Key=" +keyAvailable));

			Object IsoObj = this.storedResponse.get(keyAvailable);
			if (IsoObj != null)
			{
				IsoCmdTransport icx = (IsoCmdTransport) IsoObj;
				if (logger.isInfoEnabled())
					logger.info(Message.format("Key using valid ICmd=" +icx));
				
				// The response is removed as it is handed out, so each stored response is returned
				// at most once.
				this.removeStoredResponse(keyAvailable);
				return  icx;
			}
		}
		// Also reached when the table is empty, or when the entry was removed between keys() and
		// get().
		return null;
	}

	/** 
	 * Remueve una respuesta pedida.
	 * 
	 * @param key de requerimiento
	 */
	public void removeStoredResponse(String key)
	{
		if (key != null)
		{
			this.storedResponse.remove(key);
			this.storedResponseTime.remove(key);
		}
		
		if (logger.isInfoEnabled())
			logger.info(Message.format("Contaniner after removing Key=" +key));
	}

	/**
	 * Obtenemos una clave (KEY) unica para la transaccion a travez de TraceID y Terminal ID 
	 * 
	 * @param cmd el comando isoCmd
	 * @return String de TraceID y Terminal ID
	 */
	protected String getKey(ITransaction cmd)
	{
		StringBuffer buff = new StringBuffer();
		// The key is the transaction id, '=', then the trimmed terminal id, so terminal ids that
		// differ only in padding map to the same key.
		buff.append(cmd.getTransactionId()).append('=').append(cmd.getTerminalId().trim());
		String key =  buff.toString();

		if (logger.isInfoEnabled())
			logger.info(Message.format("ID IsoCommand [" +key+ "]"));

		return key;
	}

	/**
	 * Loop principal recibiendo continuamente datos.
	 */
	public void run()
	{
		blEjecutar = true;
		String key = null;
		
		try
		{
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Asynch: Starting Asynch Garbage Collector...(Only Once! PID="+this.processorID+")"));
			// One cleaner per run() call. It is a daemon so it never keeps the JVM alive. It stops
			// when blEjecutar goes false, and its own finally calls cleanUp, which also sets
			// blEjecutar false and ends this loop.
			MonitorAsynchResTimeOut cleaner = new MonitorAsynchResTimeOut();
			cleaner.setDaemon(true);
			cleaner.setName("ConnectorAsynchBi-Cleaner-"+this.ConnectorName);
			cleaner.start();
			
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Asynch: Starting MonitorAsynch.run().."));
			
			IsoCmdTransport res = null;
			int trxSentTmp = 0;
			int trxReceivedTmp = 0;
			long trxReceivedLastTime = System.currentTimeMillis();
			
			while (blEjecutar)
			{
				try
				{
					// Tiempo Timeout de Transacciones sin respuesta para determinar si el PRocesor cae.
					if(this.trxTimeUnanswered > 0 && 
					   this.trxMaxUnanswered > 0 )
					{
						// Unanswered-transaction check, active only when both no-response-period
						// and no-response-max are above zero. The default period of 0 turns it
						// off. Example: period 30000 ms and max 15. If 30 s pass with no response
						// and no reset, and 15 or more sends since the last reset have no matching
						// receive, the connector is treated as down.
						if(System.currentTimeMillis() > trxReceivedLastTime + this.trxTimeUnanswered)
						{
							if((this.trxSentCounter - trxSentTmp) - (this.trxReceivedCounter - trxReceivedTmp)  >= this.trxMaxUnanswered)
							{
								// This IOException is caught by the Throwable handler below, which
								// breaks the loop. The finally block then closes the source and
								// runs cleanUp.
								throw new IOException("Eur\u00edstica Activada: Alcanzado el n\u00famero m\u00e1ximo de "+this.trxMaxUnanswered+
										" Transacciones sin responder en ["+this.trxTimeUnanswered+"]ms.  "+
										"Enviadas["+this.trxSentCounter+"], Recibidas["+this.trxReceivedCounter+"]. "+
										"Per\u00edodo de Tiempo: Enviadas["+trxSentTmp+"] Recibidas["+trxReceivedTmp+"]");
							}
							else
							{
								//Reiniciamos contadores por periodo
								trxReceivedLastTime = System.currentTimeMillis(); 
								// The period ran out under the limit, so a new window starts from
								// the current counters.
								trxSentTmp = this.trxSentCounter;
								trxReceivedTmp = this.trxReceivedCounter;
							}
						}
					}
					
					// Recibimos la Trama/Datos/bytes report.
					if ((res = this.recibeDatosThread()) == null)
						continue;
					
					
					// Obtenemos la llave (trace,ternId) del IsoCmd
					key = this.getKey(res);
					
					if (logger.isInfoEnabled())
						logger.info(Message.format("Asynch:(PID="+this.processorID+") Storing ISOCmd Response under key="+key));
					
					// A response with the same transaction id and terminal id replaces the earlier
					// one and its arrival time.
					this.storedResponse.put(key, res);
					this.storedResponseTime.put(key, new Long( new java.util.Date().getTime()));
					
					trxReceivedCounter ++;
					trxReceivedLast = System.currentTimeMillis();
					
					//Reiniciamos contadores por periodo al recibir una respuesta
					trxSentTmp = this.trxSentCounter;
					trxReceivedTmp = this.trxReceivedCounter;
					trxReceivedLastTime = trxReceivedLast;
					
				}
				catch (Throwable ex1)
				{
					this.debug("Receiver: Exception while"+"{}. Broken."+this.getStatusConnector());
					ex1.printStackTrace();
					logger.error(Message.format("En run de clase MonitorAsynch. Deteniendo Connector."), new Exception( ex1));
					break;
				}
			}
		}
		catch (Throwable t)
		{
			this.debug("Receiver: Exit Run() Exception {}."+this.getStatusConnector());
		}
		finally
		{
			try
			{
				this.debug("Receiver: Exit Run() finally {}."+this.getStatusConnector());
				server.close();
				if (logger.isDebugEnabled())
					logger.debug(Message.format("MonitorAsynch.Run() Closing  Socket Object for Connector["+ConnectorName+"]."));
			}
			catch (Exception e)
			{
				this.debug("Receiver: Exit Run() finally {} with Exception."+this.getStatusConnector());
				logger.error(Message.format("Cerrando Socket."+server), e);
			}		
			this.cleanUp();
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Ending run() on MonitorAsynch Thread.."));			
		}
	}
	
	/**
	 * Conecta el sincronizado de datos para recibir datos.
	 * 
	 * @return IsoCmdTransport la respuesta a un comando ISO
	 * @throws Exception trae excepcion
	 */
	protected IsoCmdTransport recibeDatosThread() throws Exception
	{
		
		try 
		{
			IsoCmdTransport res = null;
			byte trama[] = null;
			
			// Sincronizando operacion de lectura.
			if (logger.isDebugEnabled())
				logger.debug(Message.format(" PID("+processorID+") Read Sincronizado. readTimeOut["+readTimeOut+"] storedResponse.size()="+storedResponse.size()));			  

			trama = server.read(readTimeOut);
			if (logger.isInfoEnabled())
				logger.info(Message.format(" PID("+processorID+") leida trama ["+ BcdLib.bytes_hexStr(trama)+"]"));			  
			//Obtenemos el comando ASCII 
			res = this.decode(trama, null, null);
			if (logger.isInfoEnabled())
				logger.info(Message.format(" PID("+processorID+") Recibida transaccion "+res, res));
			
			return res;
		}
		catch(TimeOutException toe)
		{
			// A read timeout is the normal idle case and is not an error.
			if (logger.isDebugEnabled())
				logger.debug(Message.format("recibida TimeOutException server[" + server + "] " + this.getStatusConnector()));
			return null;
		}
		catch(InterruptedIOException ieo) 
		{
			logger.error(Message.format("recibida InterruptedIOException mientras esperaba datos." + this.getStatusConnector()),ieo);
			return null;
		}
		catch(IOException io)
		{
			logger.error(Message.format("recibida IOException mientras esperaba datos." + this.getStatusConnector()), io);
			// Any other I/O failure is rethrown and ends the receive loop.
			throw new B2BException("Esperando por datos del socket",io);
		}
	}
	
	/**
	 * Configuramos el Servidor (Source) Instance desde el source factory especificado.
	 * 
	 * @param config el elemento config con configuraciones 
	 * @throws Exception trae excepcion
	 */
	public void configServer(Element config) throws Exception
	{
		//Obtenemos algo que vamos a usar para crear nuestra clase 
		String source = Util.getString("entrada-salida/factory-class", config).trim();
		if ( source == null || source.length() == 0 )
			throw new Exception("Asynch elemento \"factory-class\" no existe en configuracion");

		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch elemento \"factory-class\"=" + source));
		// The factory class must have a public no-argument constructor.
		ISourceFactory fac = (ISourceFactory) Class.forName(source).newInstance();
		server = fac.getSource(config);
	}

	/**
	 * Encode data.
	 * 
	 * @param cmd The command transport
	 * @return The return value
	 * @throws Exception trae excepcion
	 */
	protected byte[] encode(IsoCmdTransport cmd) throws Exception
	{
		if (logger.isInfoEnabled())
			logger.info(Message.format("IsoCmd para generar la trama " + cmd, cmd));

		cmd.setFormatterOutputName(formatterName);
		byte[] trama = fmt.encode(cmd);
		return trama;
	}

	/**
	 * Decode data.
	 * 
	 * @param trama la trama a decodificar
	 * @param c el comando a completar, o null para crear uno nuevo
	 * @param msgId el identificador del mensaje, o null
	 * @return isoCmdTransport la respuesta de una transaccion ISO
	 * @throws Exception trae excepcion 
	 */
	protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c, String msgId) throws Exception
	{
		IsoCmdTransport r;

		if (c != null)
		{	
			// With an existing transport, the frame is decoded into it. msgId only selects which
			// decode overload is used.
			if(msgId == null)
				fmt.decode(trama, c);
			else
				fmt.decode(trama, c, msgId);
			r = c;
		}
		else
		{
			// A new transport is tagged with the input formatter name.
			r = new IsoCmdTransport( (msgId==null) ? fmt.decode(trama) : fmt.decode(trama, msgId));
			r.setFormatterInputName(formatterName);	
		}
		
		if (logger.isInfoEnabled())
			logger.info(Message.format("IsoCmd generado a partir de trama " + r, r));
		
		return r;
	}
	
	/**
	 * Generador y devolvedor de un ID unico (String).
	 * 
	 * @return String de identificacion unico
	 */
	public static String getUniqueID()
	{
		// The UID is combined with the current milliseconds to build a unique id string.
		String s = new UID().toString() + "." + System.currentTimeMillis();
		return s;
	}
	
	/**
	 * Limpiamos los espacios utilizados, especialmenre los Collection Hastables.
	 */
	public void cleanUp()
	{
		try
		{
			this.debug("Receiver CleanUp Pre."+this.getStatusConnector());
			// cleanUp may run from both the receiver and the cleaner thread, so close() can be
			// called on an already closed source. Failures are only logged.
			server.close();
			this.debug("Receiver CleanUp Post."+this.getStatusConnector());
		}
		catch (Exception e)
		{
			this.debug("Receiver: CleanUp Exception. "+this.getStatusConnector());
		}
		finally
		{
			// Limpiando Collection Hashtables
			this.debug("Receiver CleanUp Finally."+this.getStatusConnector());
			storedResponse.clear();
			storedResponseTime.clear();
			// Clearing the flag also stops the cleaner loop at its next check.
			blEjecutar = false;
		}
	}
	
	/**
	 * Obtenemos el estado del conector, indicando su ID, ParentID, valores Timeout del conector, etc..
	 * 
	 * @return String el estado del conector
	 */
	public String getStatusConnector()
	{
		return " Connector ["+ConnectorName+"] "+
			   "PID["+this.processorID+"] "+
			   "ParentID["+this.parentID+"] "+
			   "blEjecutar["+this.blEjecutar+"] "+
			   "trxMaxWithNoResponse["+this.trxMaxUnanswered+"] "+
			   "trxTimeWithNoResponse["+this.trxTimeUnanswered+"] "+
			   "Time["+new Date().toString()+"]";
	}
	
	/**
	 * Seteamos la identificacion (ID) del Parent Connector.
	 * 
	 * @param processorID el String identificador del procesador 
	 */
	public void setParentConnectorID(String processorID)
	{
		this.parentID = processorID;
	}
	
	
	/** 
	 * Obtenemos el tiempo de timeout de lectura entre el buffer.
	 * 
	 * @return int tiempo de timeout que de readTimeOut
	 */
	public int getReadTimeout()
	{
		return this.readTimeOut;
	}
			
	/**
	 * Manejador de Caja Negra para el analisis de debug.
	 */
	public void debug(String s)
	{
		if (logger.isDebugEnabled())
			logger.debug(Message.format("--PID("+this.processorID+"):" +s));
	}

	//--------------------------------------------------------------------------------------------------
	//                                     Clase Interna
	//--------------------------------------------------------------------------------------------------
	/**
	 * Clase para limpiar las transacciones dependiendo del Timeout..
	 * 
	 * @see Thread
	 */
	private class MonitorAsynchResTimeOut extends Thread
	{
		/**
		 * Override del metodo run().
		 */
		public void run()
		{
			try
			{
				// storedResponseCleanup is in seconds. With the defaults (50 s sweep, 20 s
				// timeout), an expired response can stay stored for up to about 70 s.
				long waitP = storedResponseCleanup * 1000;
				
				if (logger.isDebugEnabled())
					logger.debug(Message.format("Asynch: Starting MonitorAsynchResTimeOut.run().."));
				
				while (blEjecutar)
				{
					// Verificar si los elementos en la coleccion no han alcanzado su timeout.
					try
					{
						long currentTime = new Date().getTime();
						String keyR = null;
						Long trxTime = new Long(0);
						
						if (logger.isDebugEnabled())
							logger.debug(Message.format("Asynch: MonitorAsynchResTimeOut. Checking every "+waitP+" sec. Total Responses="+storedResponseTime.size()));
						
						// Hashtable enumerations from keys() are not fail-fast, so entries can be
						// removed during this walk. A key removed by another thread yields a null
						// time, and the catch below absorbs the failed unboxing.
						for(Enumeration  e = storedResponseTime.keys(); e.hasMoreElements();)
						{
							try
							{
								keyR = (String) e.nextElement();
								if (logger.isDebugEnabled())
									logger.debug(Message.format("Asynch: MonitorAsynchResTimeOut. keyR="+keyR));
								
								trxTime = (Long) storedResponseTime.get(keyR);
								if((trxTime + (storedResponseTimeout * 1000)) < currentTime)
									removeStoredResponse(keyR);
							}
							catch(Exception ex1)
							{
								logger.error(Message.format("No se pudo convertir el Key de storedResponseTime a Long - MonitorAsynchResTimeOut"),ex1);
							}
						} 
						
						// Sleeping happens after the sweep, so the first sweep runs right after
						// start. blEjecutar is only checked again after the full wait.
						Thread.sleep(waitP);
					}
					catch (Throwable ex1)
					{
						logger.error(Message.format("En run de clase MonitorAsynchResTimeOut"), new Exception((ex1)));
						break;
					}
				}
			}
			finally
			{
				// Ending the cleaner for any reason shuts down the whole receiver through cleanUp.
				cleanUp();											
				if (logger.isDebugEnabled())
					logger.debug(Message.format("Ending run() on MonitorAsynchResTimeOut Thread.."));
				
				debug("Receiver: Response-Cleaner Finally Done"+getStatusConnector());
			}
		}

		/** 
		 * Remueve una respuesta pedida.
		 * 
		 * @param key de requerimiento
		 */
		public void removeStoredResponse(String key)
		{
			if (key != null)
			{
				if (storedResponse.containsKey(key))			
					storedResponse.remove(key);
				
				if (storedResponseTime.containsKey(key))			
					storedResponseTime.remove(key);
			}
		}	
	}
	
}
