/*
 * Receives length-framed messages on one shared socket connection, decodes each with a formatter
 * chosen by configuration, and stores the result in static tables under a key computed from the
 * transaction, together with its arrival time. setConfig must run first: it loads the formatter
 * once, opens the socket, builds the ISource through the configured factory and opens it on that
 * socket. run() then loops on reads, while enviaDatos writes through the same source. A daemon
 * cleaner started by run() drops stored responses older than storedResponseTimeout seconds. All
 * state is static and shared by every instance, and cleanUp() stops both loops and closes the
 * source.
 */
package b2b.platform.connector.ConnectorAsynchProvincial;

import b2b.platform.base.B2BException;
import b2b.platform.base.IFormatter;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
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
	public static int contadorx=0;
	public static ISource server = null;
	protected static IFormatter fmt = null;
	protected static boolean blEjecutar = false;
	protected static boolean runningOK = false;
	protected static String formatterName = null;
	protected static String formatterClass = null;
	protected static String formatterXMLFile = null;

	public static boolean connectionStarted = false;
	public static Socket socketAsynch = null;

	/**
	 * Filled by registerThread and replaced by an empty table when run(), the cleaner or cleanUp()
	 * ends.
	 */
	public static Hashtable activeThreads = new Hashtable();
	/**
	 * storedResponse and storedResponseTime share the keys from getKey, and the cleaner removes an
	 * entry from both together.
	 */
	public static Hashtable storedResponse = new Hashtable();
	/**
	 * Keyed by "stn=tid" from an incoming frame. An entry is consumed and removed by the first
	 * frame that matches it.
	 */
	public static Hashtable storedMsgid = new Hashtable();
	public static Hashtable storedResponseTime = new Hashtable();

	/**
	 * Both values are seconds. With 20 and 50, a stale response can stay for up to about 70 s,
	 * because expiry is only checked after each 50 s sleep.
	 */
	public static int storedResponseTimeout = 20;
	public static int storedResponseCleanup = 50;

	/**
	 * Bounds on the body length declared in the frame header. SourceHeaderAsynch rejects frames
	 * outside them.
	 */
	public static int trxMinLength = 10;
	public static int trxMaxLength = 2048;

	/**
	 * Per instance, and used only in log lines.
	 */
	String processorID = ConnectorSocketBiAsynchReceiver.getUniqueID();

	public void setConfig(Element config, String addressServer, int portServer) throws Exception
	{
		try
		{
			// runningOK is set by run() and cleared by cleanUp() or when run() ends. While a
			// receiver runs, later calls return here without touching the connection.
			if (runningOK)
			{
				return;
			}
			debug(">>>!!!!!!!!------SET CONFIG INI--------!!!!!!!!");
			// The class lock makes concurrent callers open at most one socket, because
			// connectionStarted is tested and set inside it.
			synchronized (ConnectorSocketBiAsynchReceiver.class)
			{
				if (logger.isDebugEnabled())
					logger.debug(Message.format("Asynch: connectionStarted="+connectionStarted));
				if (!connectionStarted)
				{
					// These settings are static and kept once non-null, so they are read from the
					// first config only and reused on every reconnect.
					if(formatterName==null){
						formatterName = Util.getString("formatter/name", config).trim();
					}
					if (logger.isDebugEnabled())
						logger.debug(Message.format("Asynch: formatterName="+formatterName));
					if(formatterClass==null){
						formatterClass = Util.getString("formatter/class", config).trim();
					}
					if (logger.isDebugEnabled())
						logger.debug(Message.format("Asynch: formatterClass="+formatterClass));
					if(formatterXMLFile==null){
						formatterXMLFile = Util.getString("formatter/file", config).trim();
					}
					if (logger.isDebugEnabled())
						logger.debug(Message.format("Asynch: formatterXMLFile usado para buscar en JNDI="+formatterXMLFile));
					if ((formatterClass != null) && (formatterClass.length() > 0))
					{
						// The formatter is built reflectively through its no-arg constructor,
						// once, and shared by encode and decode.
						if(fmt==null){
							fmt = (IFormatter) Class.forName(formatterClass).newInstance();
							fmt.setXMLFile(formatterXMLFile);
						}
					}

					debug(">>>!!!!!!!!--------------!!!!!!!!");

					if (logger.isDebugEnabled())
						logger.debug(Message.format("Asynch: Opening Static Connection ..."));

					// A failed connect throws here, before connectionStarted is set, so the next
					// call tries again.
					socketAsynch = new Socket(addressServer,portServer);

					if (logger.isDebugEnabled())
						logger.debug(Message.format("Asynch: Opened Connection ..."));

					// The flag is set before configServer and open. If either of those throws, it is
					// cleared again and the socket closed, so a later call opens a new one.
					connectionStarted = true;

					if (logger.isDebugEnabled())
						logger.debug(Message.format("Asynch: connectionStarted="+connectionStarted));

					//Configurando el servidor y abriendo el canal de comunicación...
					try {
						configServer(config);
						server.open(socketAsynch);
					} catch (Exception e) {
						// sin canal no hay conexion: se cierra el socket y se permite reabrir
						connectionStarted = false;
						socketAsynch.close();
						throw e;
					}

				}
			}
			// Counts calls that got through the block, including those that found a connection
			// already open. The error log reports it.
			contadorx++;
		}
		catch (Exception e)
		{
			logger.error(Message.format("Configurando Connector. Total de ejecución de setConfig:"+contadorx), e);
			throw new B2BException("Configurando Connector", e);
		}
	}

	/**
	 * Requires setConfig to have set server. The source adds the length header. The 10 ms sleep
	 * follows every write.
	 */
	public static void enviaDatos(byte[] trama) throws Exception
	{
		debug("Asynch: ConnectorSocketBiAsynchReceiver Sincronized writing...Executing");
		server.write(trama);
		debug("Asynch: ConnectorSocketBiAsynchReceiver Sincronized writing...Done.");
		Thread.sleep(10);
	}

	/**
	 * A new ConnectorGetKey is made for each call. Its key must match the one callers use to look
	 * up storedResponse.
	 */
	protected String getKey(ITransaction cmd)
	{
		String key="";
		ConnectorGetKey cgk = new ConnectorGetKey();
		key = cgk.getKey(cmd);
		if (logger.isInfoEnabled())
			logger.info(Message.format("clave calculada es "+key));
		return key;
	}

	/**
	 * A null from recibeDatosThread (timeout) just loops again. Any Throwable ends the loop, and
	 * the finally block closes the shared server and clears runningOK, so a later setConfig()
	 * reopens the connection.
	 */
	public void run()
	{
		runningOK = true;
		blEjecutar = true;
		try
		{
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Asynch: Starting Asynch Garbage Collector...(Only Once! PID="+processorID+")"));

			//Create and start the Cleaner...
			MonitorAsynchResTimeOut cleaner = new MonitorAsynchResTimeOut();
        	cleaner.setDaemon(true);
        	cleaner.setName("ConnectorAsynchBi-Cleaner");
        	cleaner.start();

			if (logger.isDebugEnabled())
				logger.debug(Message.format("Asynch: Starting MonitorAsynch.run().."));

      		while(blEjecutar)
      		{
				try
				{

					IsoCmdTransport res;

					if((res=recibeDatosThread())==null)
						continue;

					String key= getKey(res);

						if (logger.isInfoEnabled())
						{
							logger.info(Message.format("Asynch:(PID="+processorID+") Storing ISOCmd Response under key="+key));
						}
						//store the response and its arrival time
						storedResponse.put(key, res);
						storedResponseTime.put(key, new Long(new Date().getTime()));

				}catch (Throwable t)
      			{
   					// Returning here still goes through the finally block, which closes the source
   					// and allows setConfig to reconnect.
   					logger.error(Message.format("En run de clase MonitorAsynch"),new Exception( t.getMessage()));
   					return;
      			}
      		}
		}
		finally
		{
			try
			{
				server.close();
			}
			catch(Exception e)
			{}
			connectionStarted=false;
			runningOK = false;
			activeThreads = new Hashtable();
			if (logger.isDebugEnabled())
			{
				logger.debug(Message.format("Ending run() on MonitorAsynch Thread.."));
			}
		}
	}

	/**
	 * An inner class, so it reads the outer static tables and flags directly.
	 */
	private class MonitorAsynchResTimeOut extends Thread
	{

		public void run()
		{
			try
			{
				// 50 * 1000 = 50000 ms between sweeps.
				long waitP = storedResponseCleanup*1000;

				if (logger.isDebugEnabled())
					logger.debug(Message.format("Asynch: Starting MonitorAsynchResTimeOut.run().."));

				while(blEjecutar)
				{
					try
					{
						long currentTime = new Date().getTime();
						Long trxTime = new Long(0);

						if (logger.isDebugEnabled())
							logger.debug(Message.format("Asynch: MonitorAsynchResTimeOut. Checking every "+waitP+" sec. Total Responses="+ storedResponseTime.size()));
						Enumeration e = storedResponseTime.keys();
						while (e.hasMoreElements())
						{
							try
							{
								String keyR = (String)e.nextElement();
								if (logger.isDebugEnabled())
									logger.debug(Message.format("Asynch: MonitorAsynchResTimeOut. keyR="+keyR));

								trxTime = (Long)storedResponseTime.get(keyR);

								//remove storedResponse if timeout
								if(trxTime.longValue()+(storedResponseTimeout*1000)<currentTime)
									removeStoredResponse(keyR);
							}
							catch(Exception err)
							{
								// A failure on one key is logged and the sweep goes on with the
								// remaining keys.
								logger.error(Message.format("No se pudo convertir el Key de storedResponseTime a Long - MonitorAsynchResTimeOut"),err);
							}
						}
						Thread.sleep(waitP);
					}catch (Throwable t)
					{
						logger.error(Message.format("En run de clase MonitorAsynchResTimeOut"),new Exception( t.getMessage()));
						return;
					}
				}
			}
			finally
			{
				activeThreads = new Hashtable();
				if (logger.isDebugEnabled())
				{
					logger.debug(Message.format("Ending run() on MonitorAsynchResTimeOut Thread.."));
				}
			}
		}

		/**
		 * Ignores a null key. Otherwise it removes the key from both response tables.
		 */
		public void removeStoredResponse(String key)
		{
			if(key==null){
				return;
			}

			if(storedResponse.containsKey(key))
	        	storedResponse.remove(key);

	        if(storedResponseTime.containsKey(key))
	        	storedResponseTime.remove(key);
		}
	}

	/**
	 * Waits up to 10000 ms for one frame. A timeout returns null, and so does an
	 * InterruptedIOException after it is logged. Any other IOException is wrapped and thrown,
	 * which ends run(). The InterruptedIOException catch must come before IOException because it
	 * is a subclass.
	 */
	protected IsoCmdTransport recibeDatosThread() throws Exception
	{
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(Message.format(" PID("+processorID+") Read Sincronizado. storedResponse.size()="+storedResponse.size()));
			}

			byte[] trama = server.read(10000);

			if(logger.isInfoEnabled())
				logger.info(Message.format(" PID("+processorID+") leida trama ["+BcdLib.bytes_hexStr(trama)+"]"));

			String msgIdResp=null;

			//Extrae datos de la trama
			String tid=BcdLib.hexStr_ascii(BcdLib.bytes_hexStr(trama).substring(12,34)).trim();
			int stn=Integer.parseInt(BcdLib.hexStr_ascii(BcdLib.bytes_hexStr(trama).substring(34,42)).trim());

			// Example: stn 42 and tid "ABC" give "42=ABC".
			String key=stn+"="+tid+"";
			if(storedMsgid.containsKey(key)){
				msgIdResp=(String)storedMsgid.get(key);
				storedMsgid.remove(key);
			}

			IsoCmdTransport res = decode(trama, null, msgIdResp);

			if(logger.isInfoEnabled())
				logger.info(Message.format(" PID("+processorID+") Recibida transaccion "+res, res));

			return res;
		}
		catch (TimeOutException toe)
		{
		}
		catch (InterruptedIOException ieo)
		{
			logger.error(Message.format("recibida InterruptedIOException mientras esperaba datos"), ieo);
		}
		catch (IOException io)
		{
			logger.error(Message.format("recibida IOException mientras esperaba datos"), io);
			throw new B2BException("Esperando por datos del socket", io);
		}
		return null;
	}

	/**
	 * The factory class is created reflectively and replaces the static server, which every
	 * instance shares.
	 */
	public void configServer(Element config) throws Exception
	{
		String source = Util.getString("entrada-salida/factory-class", config).trim();
		if ((source == null) || (source.length() == 0))
		{
			throw new Exception("Asynch elemento \"factory-class\" no existe en configuracion");
		}
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Asynch elemento \"factory-class\"="+source));

		ISourceFactory fac = (ISourceFactory) Class.forName(source).newInstance();
		server = fac.getSource(config);
	}

	/**
	 * Sets the output formatter name on cmd before encoding. fmt must already have been created by
	 * setConfig.
	 */
	protected byte[] encode(IsoCmdTransport cmd) throws Exception
	{
		if (logger.isInfoEnabled())
			logger.info(Message.format("IsoCmd para generar la trama "+cmd, cmd));

		cmd.setFormatterOutputName(formatterName);
		byte[] trama = fmt.encode(cmd);

		return trama;
	}

	/**
	 * When cmd is given, it is filled in place and returned. Otherwise a new IsoCmdTransport wraps
	 * the formatter result and gets the input formatter name. A non-null msgId selects the
	 * overloads that take it.
	 */
	protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport cmd, String msgId) throws Exception
	{
		IsoCmdTransport result;

		if (cmd != null)
		{
			if(msgId==null)
				fmt.decode(trama, cmd);
			else
				fmt.decode(trama, cmd, msgId);
			result = cmd;
		}
		else
		{
			result = new IsoCmdTransport((msgId==null?fmt.decode(trama):fmt.decode(trama, msgId)));
			result.setFormatterInputName(formatterName);
		}

		if (logger.isInfoEnabled())
			logger.info(Message.format("IsoCmd generado a partir de trama "+result, result));

		return result;
	}

	/**
	 * java.rmi.server.UID values are unique on the host that creates them.
	 */
	public static String getUniqueID()
	{
   		String id = new UID().toString();
   		return id;
	}

	/**
	 * blEjecutar and runningOK are cleared before server.close(), so both loops end even if it
	 * throws.
	 */
	public static void cleanUp()
	{

		try
		{
			activeThreads = new Hashtable();
			blEjecutar = false;
         	runningOK = false;
			server.close();
      	} catch (Exception e)
      	{

      	}
	}

	/**
	 * Any exception is ignored, including the one Hashtable throws for a null key.
	 */
	public static void registerThread(String processID)
	{
		try
		{
			activeThreads.put(processID,"");
		} catch (Exception e)
		{

		}
	}
	/**
	 * Does nothing, so every debug(...) call in this class has no effect.
	 */
	public static void debug(String str)
	{
	}


}
