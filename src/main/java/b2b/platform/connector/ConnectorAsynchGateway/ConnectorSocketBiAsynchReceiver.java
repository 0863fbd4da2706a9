package b2b.platform.connector.ConnectorAsynchGateway;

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

public class ConnectorSocketBiAsynchReceiver extends Thread
{
	static Logger logger = Logger.getLogger(ConnectorSocketBiAsynchReceiver.class);	

	public  ISource server = null;
	protected IFormatter fmt = null;
	protected boolean blEjecutar = false;
	protected String formatterName  = null;
	protected String formatterClass  = null;
	protected String formatterXMLFile = null;
	protected String ConnectorName  = null;

	/** Tiempo de espera (en milisegundos) para leer en Socket
	  * luego del ultimo byte existente */
	protected int readTimeOut  = 5000;

	/** Socket de la conexion asincrona */
	public Socket  socketAsynch= null;

	/** Lugar donde se almacenaran las transacciones recibidas DEL HOST 
	* para asincronizar las respuestas */
	public Hashtable  storedTransactions=  new  Hashtable();

	/** Lugar donde se almacenaran el Time-Stamp de cada transaccion recibida DEL HOST
	*/
	public Hashtable storedTransactionsTime = new  Hashtable();

	/** Tiempo en Segundos que se almacena una Respuesta del Host
	* antes de borrarla
	*/
	public int  storedTransactionsTimeout = 20;

	/** Intervalo en segundos entre cada limpieza de respuestas vencidas
	*/
	public int  storedTransationsCleanup = 50;	


	/** Longitud del Mensaje Minimo
	*/
	public static int  trxMinLength = 10;


	/** Longitud del Mensaje Maximo
	*/
	public static int trxMaxLength = 2048;

	/** ID unico de Este Procesador */
	String processorID = getUniqueID();

	/** ID del procesador padre de este Procesador */
	private String parentID  = null;

	/** Transacciones enviadas AL HOST  */
	public int trxSentCounter = 0;

	/** Transacciones recibidas desde el HOST  */
	public int trxReceivedCounter = 0;


	/** Timestamp de la Transaccion enviada AL HOST  */
	public long trxSentLast = 0;

	/** Timestamp de la Transaccion recibida desde el HOST  */
	public long trxReceivedLast = 0;

	/** Cantidad maxima de requerimientos sin responder en un periodo de tiempo */
	public int trxMaxUnanswered = 0;

	/** Periodo de Tiempo para Monitorear requerimientos sin responder 
	  * (para maxNoResponse) en milisegundos */
	private int trxTimeUnanswered = 0;



	/** Parametro SSL true false */
	private boolean ssl=false;

	/** Ruta Relativa del KeyStore si SSL */
	private String keystoreFile=null;



	/**
	 * The order matters here: parameters first, then the socket, then configServer() builds the
	 * server, and only then can the server open the socket. Any failure is logged and rethrown as
	 * a B2BException.
	 */
	public synchronized  void setConfig(Element config,
		   			   			String addressServer, int portServer) throws Exception
	{
		// ---  Se genera el Connector ASINCRONO
		try
		{
			debug("Receiver.setConfig() ParentID["+parentID+"] IP["+addressServer+"] Port["+portServer+"] blEjecutar["+blEjecutar+"]");	

			// The thread name identifies the connector in logs and names the cleaner thread.
			ConnectorName = getName();

			debug("Asynch-Receiver.setConfig() INI. ("+ConnectorName+") PID("+processorID+") IP["+addressServer+"] Port["+portServer+"] blEjecutar["+blEjecutar+"]");	


			setParams(config);


			if (logger.isDebugEnabled())
					logger.debug(Message.format("Asynch-Receiver: Opening Connection  ("+ConnectorName+
						") PID("+processorID+"): readTimeOut["+readTimeOut+"]"+
							  " trxMaxWithNoResponse["+trxMaxUnanswered+"]"+
							  " trxTimeWithNoResponse["+trxTimeUnanswered+"]"+
							  " ssl["+ssl+"]"+
							  " keystoreFile["+keystoreFile+"]"
							  ) );
						

			 long t1 = System.currentTimeMillis();
			 try
			 {
				 socketAsynch = new BinSocketBase().createSocket(addressServer, portServer, ssl, keystoreFile);

				 if (logger.isDebugEnabled())
				 		logger.debug(Message.format("Asynch-Receiver: Opened Connection "+getStatusConnector() ));
			 }
			 catch (Throwable ex)
			 {
					 debug(">>>!!!!!!!!- OPEN EXCEPTION  ("+ConnectorName+") PID("+processorID+") ---!!!!!!!!");

					 socketAsynch = null;
					long t2 = System.currentTimeMillis();
		 	 		// Records how long the failed open took, in milliseconds.
		 	 		throw new Exception("Asynch-Receiver Connector Error ("+ConnectorName+
								") PID("+processorID+
								") IP["+addressServer+"]"+
								" PORT["+portServer+"]"+
								" TimeoutMetric["+(t2-t1)+"]ms."+
			
								" "+ex.getMessage(), ex );

			 }

			//  Se hace el Procedimiento Comun 
			configServer(config);

			server.open(socketAsynch);

		
			debug("Asynch-Receiver setConfig() Ejecutado. "+getStatusConnector()); 

		}
		catch(Exception ex)
		{
			logger.error( Message.format("Configurando Connector"), ex   );
			// the socket opened before the failure is closed
			if (socketAsynch != null) try { socketAsynch.close(); } catch (Exception e) {}
			throw new B2BException("Configurando Connector", ex);
		}
	}


	/** Se cargan los atributos respectivos desde su archivo XML */
	private void setParams(Element config)	 throws Exception
	{
		formatterName  =  Util.getString("formatter/name", config).trim();
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch ("+ConnectorName+") PID("+processorID+"): formatterName="+formatterName));

		formatterClass  = Util.getString("formatter/class", config).trim();
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch ("+ConnectorName+") PID("+processorID+"): formatterClass="+formatterClass));

		formatterXMLFile  = Util.getString("formatter/file", config).trim();

		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch ("+ConnectorName+") PID("+processorID+"): formatterXMLFile usado para buscar en JNDI="+
			formatterXMLFile));

		// fmt is created only when a class is named, and encode() and decode() rely on it.
		if(formatterClass!=null && formatterClass.length()>0)
		{
			Class c     = Class.forName(formatterClass);
			fmt         = (IFormatter)c.newInstance();
			fmt.setXMLFile(formatterXMLFile);
		}

		// A "server/timeOut" entry overrides "server/timeout". With neither present, the read
		// timeout is 1000 ms, not the field's 5000.
		readTimeOut = (int)Util.getLong("server/timeout", config,1000);  //1000 por default
		readTimeOut = (int)Util.getLong("server/timeOut", config,readTimeOut); 

		trxMaxUnanswered = (int)Util.getLong("server/no-response-max", config,15); //# Requerimientos sin responder
		trxTimeUnanswered = (int)Util.getLong("server/no-response-period", config,0); //en milisegundos sin respuesta


			// SSL is on only for the exact text "true" after trimming.
			ssl = "true".equals(Util.getString("ssl", config).trim()) ? true : false;
			keystoreFile  =  Util.getString("ssl-keystore-file", config).trim();
	}


	/** Método por el cual el Socket del Gateway envia el requerimiento
	* de la transaccion hacia el HOST */
    public void enviaDatos(byte[] trama) throws Exception
    {
			debug("Receiver: enviaDatos write() Pre ."+getStatusConnector()+"Data["+BcdLib.bytes_hexStr(trama)+"]");

			server.write(trama);

			// These counters feed the no-response check in run().
			trxSentLast = System.currentTimeMillis();
			trxSentCounter++;

			debug("Receiver: enviaDatos write() Post ."+getStatusConnector()+"Data["+BcdLib.bytes_hexStr(trama)+"]");

			// sleep() is static, so the thread calling enviaDatos pauses 10 ms, not the receiver
			// thread.
			sleep(10);
    }


	/** Chequea si hay transacciones disponibles .. De ser asi devuelve la 
	* primera que encuentre y la retira del contenedor.
 	 * @return IsoCmdTransport o null
	 */
	public IsoCmdTransport getAvailableTransactions()
	{
		// Hands out at most one response per call, in hash order rather than arrival order.
		// Returns null when nothing is stored.
		Enumeration e =  storedTransactions.keys();
		if( e.hasMoreElements() )
		{
		    if (logger.isDebugEnabled())
			logger.debug(Message.format("Response Found.."));

			String keyAvailable =  (String) e.nextElement();

			if (logger.isInfoEnabled())
				logger.info(Message.format("Selecting Available Key="+keyAvailable));

			Object IsoObj = storedTransactions.get(keyAvailable);
			if (IsoObj != null)
			{
				IsoCmdTransport icx = (IsoCmdTransport)IsoObj;
				if (logger.isInfoEnabled())
					logger.info(Message.format("Key using valid ICmd="+icx));

				// Removed before returning, so a caller does not get the same response again from
				// this table.
				removeStoredTransaction(keyAvailable);
				
				return icx;

			}
		}
		return null;
	}

	public void removeStoredTransaction(String key)
	{
		if(key != null)
		{
			storedTransactions.remove(key);
			storedTransactionsTime.remove(key);
		}
	
		if (logger.isInfoEnabled())
			logger.info(Message.format("Contaniner after removing Key="+key));
	}

	/** Genera la llave unica (TransactionId=TerminalId) con la que se
	 * almacena la transaccion en "storedTransactions" */
	protected String getKey(ITransaction  cmd)
	{
		StringBuffer buff = new StringBuffer();
		// Only the terminal id is trimmed, e.g. transaction "000123" and terminal " T01 " give
		// "000123=T01".
		buff.append(cmd.getTransactionId()).append('=').append(cmd.getTerminalId().trim());

		String key = buff.toString();
		if (logger.isInfoEnabled())
			logger.info(Message.format("ID IsoCommand ["+key+"]"));

		return key;
	}

	/** Monitorea: read() "no" Bloqueante y ejecuta eventos 
	  * inventario de transmisiones y enviadas y recibidas */
	public void run()
	{
		// Must be true before the cleaner starts. The cleaner loops on this flag, and if it exited
		// at once its finally would call cleanUp(), closing the server and stopping this loop.
		blEjecutar = true;  // se debe colocar antes de garbage pues pregunta por el trhead especifico

		try
		{	
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Asynch: Starting Asynch Garbage Collector...(Only Once!"+" PID="+processorID+")"));

			//  Garbage Collector Asincrono
			MonitorAsynchResTimeOut  cleaner = new MonitorAsynchResTimeOut();
			// Daemon, so the cleaner alone does not keep the JVM running.
			cleaner.setDaemon(true);
			cleaner.setName("ConnectorAsynchBi-Cleaner-"+ConnectorName);
			cleaner.start();

			if (logger.isDebugEnabled())
				logger.debug(Message.format("Asynch: Starting MonitorAsynch.run().."));

			int trxSentTmp=0;
			int trxReceivedTmp=0;
			long trxReceivedLastTime=System.currentTimeMillis();
		  
			while (blEjecutar)
			{
				try	
				{
					/* TIME Based NO RESPONSE */
					if( (trxTimeUnanswered > 0) && (trxMaxUnanswered > 0) )
					{
						// Checked only once trxTimeUnanswered ms have passed since the last
						// receipt or the last check. A period of 0 (the default) or a maximum of 0
						// turns the check off.
						if( System.currentTimeMillis() > trxReceivedLastTime + trxTimeUnanswered)
						{
							// #Requerimientos sin responder por el Host
							int requestsUnansweredByHost = (trxSentCounter-(trxSentTmp)) - (trxReceivedCounter-trxReceivedTmp); 
							// Worked example with the default maximum of 15: if sends went from 40
							// to 58 and receipts from 40 to 41 during the period,
							// (58-40)-(41-40)=17 is at least 15, so the IOException ends run() and
							// its finally closes the server.
							if( requestsUnansweredByHost >= trxMaxUnanswered) 
							{
								throw new java.io.IOException("Eur\u00edstica Activada: Alcanzado el n\u00famero m\u00e1ximo de "+trxMaxUnanswered+
								 " Transacciones sin responder en ["+trxTimeUnanswered+"]ms."+
								 "  Enviadas["+trxSentCounter+"], Recibidas["+trxReceivedCounter+"]."+
								 " Per\u00edodo de Tiempo: Enviadas["+trxSentTmp+"] Recibidas["+trxReceivedTmp+"]");
							 }

							 // The check passed, so a new window starts from the current counters.
							 trxReceivedLastTime = System.currentTimeMillis();
							 trxSentTmp = trxSentCounter;
							 trxReceivedTmp = trxReceivedCounter;

						}  //Trascurrio el Period Prueba
					}

					IsoCmdTransport res;
					// null means a read timeout or an interrupted read. The loop goes on and
					// checks blEjecutar and the heuristic again.
					if ((res = recibeDatosThread()) == null)
						continue;

					if (logger.isInfoEnabled())
						logger.info(Message.format("Transaccion recibida en el gateway"));

					String key = getKey(res); // Obtiene string llave de Hash
					// A second response with the same key replaces one not yet taken, and its
					// timestamp is replaced as well.
					storedTransactions.put(key, res); //Siempre con llave string!!!


					storedTransactionsTime.put(key, new Long(new Date().getTime() ) );

					// Actualiza ultimo momento y cantidad recibida
					trxReceivedCounter++;
					trxReceivedLast = System.currentTimeMillis();

					//TIME Based NO RESPONSE
					trxSentTmp = trxSentCounter;
					// Each received frame also restarts the window, so only requests sent since
					// the latest receipt count toward the limit.
					trxReceivedTmp = trxReceivedCounter;
					trxReceivedLastTime = trxReceivedLast;

				}
				catch(Throwable ex) 
				{	
					debug("Receiver: Exception while{}. Broken."+getStatusConnector());
					ex.printStackTrace();

					// Returning here still runs the finally, which closes the server and calls
					// cleanUp().
					logger.error(Message.format("En run de clase MonitorAsynch. Deteniendo Connector."), new Exception(ex));
					return;  //Connector Error
				}
			}
		}
		catch(Throwable ex) 
		{	
			debug("Receiver: Exit Run() Exception {}."+getStatusConnector());
			return;
		}
		finally	
		{
			try
			{
			    	debug("Receiver: Exit Run() finally {}."+getStatusConnector());
				//  Se Cierra la conexion
				server.close();

				if (logger.isDebugEnabled())
					logger.debug(Message.format("MonitorAsynch.Run() Closing "+" Socket Object for Connector["+ConnectorName+"]."));

			}
			catch(Exception ex)	
			{
			    	debug("Receiver: Exit Run() finally {} with Exception."+getStatusConnector());
				logger.error(Message.format("Cerrando Socket."+server), ex);
			}


			// Limpieza de los containers y attributes
			cleanUp();


			if (logger.isDebugEnabled())
				logger.debug(Message.format("Ending run() on MonitorAsynch Thread.."));
		}  //finally()
	}

//---------------------------------------------------------------
// Borra periodicamente las respuestas vencidas
	private class MonitorAsynchResTimeOut extends Thread 
	{
		public  void run()
		{
			try
			{
				long currentTime;
				Long trxTime = new Long(0);

				long waitP = storedTransationsCleanup * 1000;

				if (logger.isDebugEnabled())
					logger.debug(Message.format("Asynch: Starting MonitorAsynchResTimeOut.run().."));
				while (blEjecutar)
				{
					try
					{
						currentTime = (new Date()).getTime();

						if (logger.isDebugEnabled())
							logger.debug(Message.format("Asynch: MonitorAsynchResTimeOut. Checking every "+waitP+" sec."+
								" Total Responses="+storedTransactionsTime.size()));

						Enumeration e;
						for (e = storedTransactionsTime.keys();e.hasMoreElements();)
						{
							try
							{
								String keyR = (String)e.nextElement();
								if (logger.isDebugEnabled())
									logger.debug(Message.format("Asynch: MonitorAsynchResTimeOut. keyR="+keyR));

								trxTime = (Long) storedTransactionsTime.get(keyR);

								// Expired once it is older than storedTransactionsTimeout seconds
								// (20000 ms by default).
								if ((trxTime.longValue() + (storedTransactionsTimeout*1000)) < currentTime)
								{
									removeStoredTransaction(keyR);
								}
							}
							catch (Exception ex)
							{
								logger.error(Message.format("No se pudo convertir el Key de storedTransactionsTime a Long"+
											" - MonitorAsynchResTimeOut"), ex);
							}
						}
						// waitP is in milliseconds (50 s by default). With the 20 s timeout, a
						// response stored just after one pass is removed only on a later pass, so
						// it can stay about 70 s.
						Thread.sleep(waitP);
					}
					catch(Throwable ex) 
					{	
						logger.error(Message.format("En run de clase MonitorAsynchResTimeOut"), new Exception(ex));
						return;
					}
				}
			}
			finally
			{
				// Runs however the cleaner ends. cleanUp() closes the server, empties both tables
				// and sets blEjecutar to false, which also stops the reader loop.
				cleanUp();

				if (logger.isDebugEnabled())
					logger.debug(Message.format("Ending run() on MonitorAsynchResTimeOut Thread.."));

				debug("Receiver: Response-Cleaner Finally Done"+getStatusConnector());
			}
		}

		public void removeStoredTransaction(String key)
		{
			if(key != null)
			{
				if(storedTransactions.containsKey(key))
					storedTransactions.remove(key);

				if(storedTransactionsTime.containsKey(key))
					storedTransactionsTime.remove(key);
			}

		}
	}

	/** Lee datos del InputStream mediante Timeout. 
     * En sincronizacion con MonitorAsynch.run()
     @return null No se recibio respuesta o T/O  */
	protected IsoCmdTransport recibeDatosThread()
		throws Exception
	{
		try
		{
				if (logger.isDebugEnabled())
					logger.debug(Message.format(" PID("+processorID+") Read Sincronizado. readTimeOut["+readTimeOut+"]"+
							" storedResponse.size()="+storedTransactions.size()));

			byte trama[] = server.read(readTimeOut);

			if (logger.isInfoEnabled())
			{
				logger.info(Message.format(" PID("+processorID+") leida trama ["+BcdLib.bytes_hexStr(trama)+"]"));
			}
			IsoCmdTransport res = decode(trama,null,null);

			if (logger.isInfoEnabled())
			{
				logger.info(Message.format(" PID("+processorID+") Recibida transaccion "+res, res));
			}

			return res;

		}
		catch (TimeOutException toe)
		{
			if (logger.isDebugEnabled())
				logger.debug(Message.format("recibida TimeOutException "+"server["+server+"] "+getStatusConnector()));
		}
		catch (InterruptedIOException ieo)
		{
			// Must stay before the IOException catch, since InterruptedIOException is a subclass.
			// It returns null, while any other IOException is rethrown and stops run().
			logger.error(Message.format("recibida InterruptedIOException mientras esperaba datos."+getStatusConnector()),ieo );
		}
		catch (IOException io)
		{
			logger.error(Message.format("recibida IOException mientras esperaba datos."+getStatusConnector()),io );

			throw new B2BException("Esperando por datos del socket", io);
		}

		//No se recibio respuesta 0 T/O
		return null;
	}

	public void configServer(Element config)
	throws Exception
	{
		String source = Util.getString("entrada-salida/factory-class", config).trim();
		if ( (source==null) || (source.length()==0) )
		{
			throw new Exception("Asynch elemento \"factory-class\" no existe en configuracion");
		}

		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch elemento \"factory-class\"="+source));
		// The factory class needs a public no-argument constructor.
		ISourceFactory fac = (ISourceFactory) (Class.forName(source).newInstance());
		server = fac.getSource(config);
	}

	protected byte[] encode(IsoCmdTransport cmd)
	throws Exception
	{
		if (logger.isInfoEnabled()) 
			logger.info(Message.format("IsoCmd para generar la trama "+cmd, cmd));

		cmd.setFormatterOutputName(formatterName);
		byte[] trama = fmt.encode(cmd);

		return trama;
	}

	protected IsoCmdTransport decode(byte[] trama,IsoCmdTransport c, String msgId)
	throws Exception
	{
		IsoCmdTransport r;
		// With c given, it is filled in place and returned. Without it, a new IsoCmdTransport is
		// built. msgId selects the decode overload in either case.
		if (c != null)
		{
			if(msgId == null)
			{
				fmt.decode(trama,c);
			}
			else
				fmt.decode(trama,c, msgId);

		    r = c;
		}
		else
		{
			r = new IsoCmdTransport(msgId == null ? fmt.decode(trama) : fmt.decode(trama, msgId) );

			r.setFormatterInputName(formatterName);
		}

		if (logger.isInfoEnabled())
			logger.info(Message.format("IsoCmd generado a partir de trama "+r, r));


		return r;
	}


	public static String getUniqueID()
	{
		// The current time is appended to the UID text.
		String s = (new UID()).toString() + "." + System.currentTimeMillis();

		return s;
	}

	/**
	 * The reader and the cleaner may both call this. The finally empties the tables and clears the
	 * flag even when close() throws.
	 */
	public void cleanUp()
	{
		try
		{
			debug("Receiver CleanUp Pre."+getStatusConnector());

		 server.close();

				debug("Receiver CleanUp Post."+getStatusConnector());
		}
		catch(Exception e)
		{
				debug("Receiver: CleanUp Exception. "+getStatusConnector());

			return;
		}
		finally
		{
					debug("Receiver CleanUp Finally."+getStatusConnector());

				storedTransactions.clear();
				storedTransactionsTime.clear();
			blEjecutar = false;
		}
	}

	public String getStatusConnector()
	{
		return " Connector ["+ConnectorName+"] PID["+processorID+"] ParentID["+parentID+"] blEjecutar["+blEjecutar+"]"+
								" trxMaxWithNoResponse["+trxMaxUnanswered+"]"+
								" trxTimeWithNoResponse["+trxTimeUnanswered+"]"+
							" Time["+new Date().toString()+"]";
	}

	/**
	 * parentID only appears in log text.
	 */
	public void setParentConnectorID(String processorID)
	{
		this.parentID = processorID;
	}


	public int getReadTimeout()
	{
		return readTimeOut;
	}


	/* Traza de debug con el PID del procesador */
	public void debug(String  s)
	{
		if( logger.isDebugEnabled() )
			logger.debug(Message.format("--PID("+processorID+"):"+s));
	}
	
}
