/*
 * Sends ISO commands over one socket shared by all instances and hands each command back only when
 * its matching response arrives. action takes a command from the transaction and checks its
 * absolute processor_timeout. procesar encodes it, parks it in the static tabla under a key from
 * ConnectorGetKey, and writes the bytes through the shared ConnectorSocketBiAsynchReceiver. The
 * first setConfig in the process starts that receiver, and each setConfig starts a Monitor thread
 * that polls the receiver's storedResponse every 100 ms. Monitor matches a response to its parked
 * command by the same key, copies the response fields into the command and releases it with ready,
 * using the slot index saved at send time.
 */
package b2b.platform.connector.ConnectorAsynchProvincial;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.platform.connector.ConnectorSocket;
import b2b.platform.connector.StatusConnector;
import b2b.util.BcdLib;
import b2b.util.log.Message;

import electric.xml.Element;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class ConnectorSocketBiAsynch extends ConnectorSocket
{
	static Logger logger = Logger.getLogger(ConnectorSocketBiAsynch.class);
	static Logger loggerTrama = Logger.getLogger("trama.visible");
	/**
	 * Pending sent requests keyed by getKey, each stored as a Wrap holding the command and its
	 * slot index. The field is static, so any instance's Monitor can complete any of them.
	 */
	protected static Hashtable  tabla   = new Hashtable();           
	protected StatusConnector statusConnector = new StatusConnector();
	/**
	 * Loop flag of this instance's Monitor; ending sets it false so the loop stops after its
	 * current pass.
	 */
	protected boolean blEjecutar = true;
	private Monitor   monitor;

    /**
     * Registered with the receiver in setConfig; the Monitor stops once this ID is no longer in
     * activeThreads.
     */
    String processorID = ConnectorSocketBiAsynchReceiver.getUniqueID();
    
    /**
     * Static, so it guards the one-time start of the receiver thread and gates action for every
     * instance at once.
     */
    public static boolean connectionStarted = false;
    private Date tCreation = new Date();
    
	public void setConfig(Element e) throws Exception
	{
		try
		{
			super.setConfig(e);			

			// Class lock so that concurrent setConfig calls start at most one receiver; the check
			// and the set of connectionStarted must stay inside it.
			synchronized(ConnectorSocketBiAsynch.class)
			{
				if (logger.isDebugEnabled()) logger.debug(Message.format("Asynch: connectionStarted="+connectionStarted));
	        	if (! connectionStarted)
	            {
	        		if (logger.isDebugEnabled()) logger.debug(Message.format("Asynch: Starting Asynch Conn Thread ...(Only once! PID="+processorID+")"));

	        		ConnectorSocketBiAsynchReceiver connAsynch;
					if (logger.isDebugEnabled()) logger.debug(Message.format("Asynch: Loading MonitorAsynch.."));
	            	connAsynch = new ConnectorSocketBiAsynchReceiver();
					connAsynch.setConfig(e, addressServer, portServer);

					// Daemon, so this thread does not keep the JVM alive on its own.
					connAsynch.setDaemon(true);
	            	connAsynch.setName(Thread.currentThread().getName()+"-MonitorAsynch");
					connAsynch.start();
					connectionStarted = true;

	                if (logger.isDebugEnabled()) logger.debug(Message.format("Asynch: Loaded Asynch Conn Thread ...(Only once! PID="+processorID+")"));
				}
	            // Runs on every setConfig, not only the first, so each instance's processorID is
	            // known to the receiver before its Monitor starts polling.
	            ConnectorSocketBiAsynchReceiver.registerThread(processorID);
			}
			
			// The static field starts as a new Hashtable, so this JNDI lookup only runs after
			// tabla has been set to null; it then shares one table per connector name through the
			// "tablaColas" binding.
			if (tabla == null)
			{
				synchronized(ConnectorSocketBiAsynch.class)
				{
					if (logger.isDebugEnabled()) logger.debug(Message.format("Buscando en contexto a \"tablaColas\""));
					InitialContext   c  = new InitialContext();          
					Hashtable tablaColas = (Hashtable) c.lookup("tablaColas");
					if (! tablaColas.containsKey(getNombre()))
					{
						tabla = new Hashtable();
						tablaColas.put(getNombre(), tabla);
						if (logger.isDebugEnabled()) logger.debug(Message.format("Guardado en tabla de colas a "+ getNombre() + " " + tabla));
					}
					else 
					{
						tabla = (Hashtable) tablaColas.get(getNombre());   
						if (logger.isDebugEnabled()) logger.debug(Message.format("Obtenida de tabla de colas a "+ getNombre() + " " + tabla));
					}
				}
			}

			// One Monitor per configured instance; all of them poll the same shared response
			// store.
			monitor = new Monitor();
			monitor.setDaemon(true);
			monitor.setName(Thread.currentThread().getName()+"-Monitor");
			monitor.start();			

			/**start de statusConnector*/			
			statusConnector.setConnector(this.getNombre());
		}
		catch (Exception ex)
		{
			logger.error(Message.format("Configurando Connector"), ex);
			throw new B2BException("Configurando Connector", ex);
		}
	}	
	
	public void action(Object trn)
	{
		// After ending, or before any setConfig, the command is neither processed nor readied
		// here.
		if (! connectionStarted)
		{
			System.err.println("Connector Disabled in Action(). Aborting Connection Action(). " + connectorStatus());
			return;
		}

		IsoCmdTransport t = null;
		// getIsoCmd fills this with the slot index that ready needs to hand the command back; it
		// is kept in a Wrap until the response comes.
		int ixs[] = new int[1];
		
		try
		{
			t = IsoCmdTransport.getIsoCmd(trn, super.TIMEOUT,ixs);
			if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd recibido del cliente (*PID="+processorID+" - "+tCreation.toString()+"): "+ t.toString(), t));
			try 
			{
			    // processor_timeout is an absolute time in epoch milliseconds compared with the
			    // current clock; for example, a value of 1000 read at clock 1500 ends the command
			    // before anything is sent.
			    if(t.getString("processor_timeout") != null)
			    {
				    Date now= new Date();
				    long timeactual = now.getTime();
		            if (timeactual > t.getlong("processor_timeout"))
		            {
		            	if (logger.isInfoEnabled()) logger.info(Message.format("ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO", t));
		            	// A checked exception, so it reaches the outer catch, which only logs; the
		            	// command goes back first, as it came.
		            	t.ready(ixs[ 0 ]);
		            	throw new Exception("Connector (PID:"+processorID+")"+"["+t.getString("vtid")+":"+t.getString("seqnum")+"] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO");
		            }
			    }
	            
	            // The output is added before sending and removed with delOutput whenever the
	            // command is handed back.
	            t.addOutput(getNombre()); 
			    if (logger.isDebugEnabled()) logger.debug(Message.format("llamando a preprocesar con TransactionId=" + t.getTransactionId(), t));
			    
				// Here preProcesar always returns true; if a subclass returns false, this method
				// neither sends nor readies the command.
				if (preProcesar(t))
	            {		   			
	                Exception ex = null;	                
	                try
	                {			
					    if (logger.isDebugEnabled()) logger.debug(Message.format("llamando a procesar con TransactionId=" + t.getTransactionId(), t));
	                    // On success the command is not readied here; the Monitor does that when
	                    // the response arrives.
	                    procesar(t, ixs);
		            }
					catch (Exception e) 
					{
						ex = e;
		            	logger.error(Message.format("Ejecutando Procesar con TransactionId=" + t.getTransactionId(), t), ex);					
	                    // A failed send drops the pending entry and the stored msgId, and hands the
	                    // command back.
	                    postProcesar(t, false, ex);
	                    ConnectorSocketBiAsynchReceiver.storedMsgid.remove(getKey(t));
	                    t.delOutput();
	                    t.ready(ixs[ 0 ]);
					}					
	            }                
			    if (logger.isDebugEnabled()) logger.debug(Message.format("saliendo de action", t));
			}
            catch( RuntimeException ex ) 
            {
                logger.error( Message.format("Runtime Exception procesando transaccion. PID:"+processorID, t), ex );
                
                t.delOutput();
                if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd devuelto al cliente: "+ t.toString(), t));

                t.ready(ixs[ 0 ]);
            }			                	
		}
		catch (Exception ex)
		{
			logger.error(Message.format("Procesando transaccion. PID:"+processorID, t), ex);
		}
	}

	/**
	 * Logs the incoming command and lets every one through.
	 */
	public boolean preProcesar(IsoCmdTransport cmd) throws Exception
	{
		if (logger.isInfoEnabled()) logger.info(Message.format("Recibida transaccion (*PID="+processorID+" - "+tCreation.toString()+"): "+ "):", cmd));
		return true;
	}

    public boolean procesar(IsoCmdTransport cmd, int ixs[]) throws Exception
    {
		byte[] trama = null;
        
		try
        {
            dStart = timer.start();
            if (logger.isInfoEnabled()) logger.info(Message.format("Recibida transaccion (**PID="+processorID+" - Connector Time Creation:"+tCreation.toString()+"):" + cmd, cmd));            
			trama = encode(cmd);
            // The request must yield the same key that getKey later derives from its response, or
            // the Monitor cannot match them.
            String key = getKey(cmd);
			if (logger.isInfoEnabled()) logger.info(Message.format("luego de encode transaccion " + cmd, cmd));			
			if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo de encode en connector: " + timer.end(dStart), cmd));
			if (logger.isInfoEnabled()) logger.info(Message.format("convertido isocmd a trama para ser enviada[*****************]", cmd));
			if (loggerTrama.isDebugEnabled()) loggerTrama.debug(Message.format("convertido isocmd a trama para ser enviada[" + BcdLib.bytes_hexStr(trama) + "]", cmd));			

			// A command that is itself a response is sent without a tabla entry, so no Monitor
			// readies it later.
			if (cmd.isResponse())
			{
				if (logger.isInfoEnabled()) logger.info(Message.format("isocmd es respuesta con key " + key, cmd));			
			}
			else
            {				
			    // Parked before the write below, so a fast response cannot arrive before its entry
			    // is pending.
			    tabla.put(key, new Wrap(cmd, ixs)); /*cmd es la transacción original, necesaria al regreso para reconstruir la original con todos sus elementos*/
				if (logger.isInfoEnabled()) logger.info(Message.format("guardado isocmd, en la tabla transacciones con key " + key, cmd));
			}
			
            // The msgId from getMsgIdResponse is kept under the same key in the receiver's static
            // map.
            ConnectorSocketBiAsynchReceiver.storedMsgid.put(key,cmd.getMsgIdResponse());
			enviaDatos(trama);
			if (logger.isInfoEnabled()) logger.info(Message.format("enviado isocmd, esperando por respuesta", cmd)); 
			
            return true;
        }
		catch (Exception ex)
		{
			logger.error(Message.format("Procesando transaccion", cmd), ex);
			throw new B2BException("Procesando transaccion", ex);
		}
    }

	/**
	Para el Asynch: En esta fase lo que hace es sacar de la tabla de transacciones la 
	transacción enviada y desgraciadamente no regresa al pool.
	*/
	public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception
	{
		if (logger.isInfoEnabled()) logger.info (Message.format("en postProcesar (***PID="+processorID+" - "+tCreation.toString()+"): con TransactionId=" + cmd.getTransactionId(), cmd));				
		// Hashtable.remove of an absent key returns null, so calling this after the Monitor has
		// already taken the entry changes nothing.
		tabla.remove(getKey(cmd));
		if (logger.isInfoEnabled()) logger.info(Message.format("removiendo transaccion de tabla " + getKey(cmd), cmd));
	}

	protected void enviaDatos(byte[] trama) throws Exception
	{
        debug("Asynch: YYYYYYYYYYYYYYYYYY ConnectorSocketBiAsynchReceiver Sincronized writing...Executing");
        // Writes through the receiver's static method, so all instances send over the one shared
        // connection.
        ConnectorSocketBiAsynchReceiver.enviaDatos(trama);
        debug("Asynch: YYYYYYYYYYYYYYYYYY ConnectorSocketBiAsynchReceiver Sincronized writing...Executing");
	}		
	
	protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception 
	{
		// Always throws; responses reach this class through the receiver's storedResponse and the
		// Monitor, not through this method.
		throw new B2BException("metodo vacio");
	}

	public void ending()
	{
		try
		{
			if (logger.isInfoEnabled()) logger.info(Message.format("Ending Connector PID:"+processorID));
			// Reset first so a later setConfig can start a new receiver even if cleanUp throws.
			connectionStarted = false;
			ConnectorSocketBiAsynchReceiver.cleanUp();
		}
		catch (Exception e)
		{
			//do nothing
		}
		// Stops this instance's Monitor loop after its current pass.
		blEjecutar = false;
		super.ending();
		if (logger.isInfoEnabled()) logger.info(Message.format("Ending Finalizado PID:"+processorID));		
	}

	protected String getKey (ITransaction cmd) 
	{		
		String key  = "";		

		// A new ConnectorGetKey on each call; a request and its response must produce equal keys
		// for the lookup in tabla to succeed.
		ConnectorGetKey cgk = new ConnectorGetKey();
		key = cgk.getKey(cmd);
		if (logger.isInfoEnabled()) logger.info(Message.format("clave calculada es " + key));
		return key;
	}

	private class Monitor extends Thread 
	{
        /**
         * Takes whichever key the enumeration yields first, not necessarily one this instance
         * sent. Returns null when the store is empty, or when the entry vanishes between keys and
         * get, since other Monitors remove entries from the same store.
         */
        public IsoCmdTransport getAvailableResponse()
        {
			Enumeration e = ConnectorSocketBiAsynchReceiver.storedResponse.keys();
			if (e.hasMoreElements())
			{
                if (logger.isDebugEnabled()) logger.debug( Message.format( "Response Found.." ) );
				String keyAvailable = (String) e.nextElement();
				if (logger.isInfoEnabled()) logger.info(Message.format("Selecting Available Key="+keyAvailable));
				Object IsoObj = ConnectorSocketBiAsynchReceiver.storedResponse.get(keyAvailable);
				if (IsoObj != null)
                {
				    IsoCmdTransport icx = (IsoCmdTransport)IsoObj;
                    if (logger.isInfoEnabled()) logger.info(Message.format("Key using valid ICmd="+icx));
                    return icx;
                }
			}
            return null;
        }
        
		public void run()
		{
			Exception ex = null;
			boolean   resultado = false;
			Object IsoObj = null;

			while (blEjecutar)
			{
				try
				{
					IsoCmdTransport res = null;

					// Once the receiver drops this ID, the throw leads to the outer catch, which
					// ends the environment and returns.
					if (! ConnectorSocketBiAsynchReceiver.activeThreads.containsKey(processorID))
						throw new Exception("Connector (PID:"+processorID+") FORCED TERMINATION!!!!!");
					
					// Polls at most about ten times a second, so a response can wait up to 100 ms
					// before it is picked up.
					Thread.sleep (100);
				
					//Verificar si hay alguna respuesta disponible
                    res = getAvailableResponse();
					if (res == null) continue;
						
					String key = getKey(res);
					if (logger.isInfoEnabled()) logger.info(Message.format("buscando en la tabla transacciones con key " + key + "  (PID:"+processorID+"), table contain Key:" + tabla.containsKey(key), res));                                                                                                                                            

					// A response with no pending entry in tabla is deleted, not retried. The entry is
					// taken out here, so only one Monitor completes it.
					Wrap wrap = (Wrap) tabla.remove(key);
					if (wrap == null)
					{			
						if (logger.isInfoEnabled()) logger.info(Message.format("Transacción Key="+key+" No encontrada en Tabla de Transacciones. Se elimina la respuesta enviada por el banco. PID:"+processorID, res));
						removeStoredResponse(key);
						continue;
					}

					IsoCmdTransport cmd  = wrap.cmd;
					int ixs[] = wrap.ixs;
					
					if (logger.isDebugEnabled()) logger.debug(Message.format("removing key from Stored Connector Transaction using key "+ key+", table contain Key:" + tabla.containsKey(key)+".  PID:"+processorID, cmd));
					// Removed from the shared store and its time map once this Monitor holds the
					// pending entry.
					removeStoredResponse(key);																						

					// A Wrap with a null command sends the response on with enviaTransaction
					// instead of readying anything.
					if (cmd == null) 
					{				
						if (logger.isInfoEnabled()) logger.info(Message.format("no existe transaccion con esa clave, enviando a "+output, res));
						enviaTransaction(res);		
						continue;
					}										
					
					try
					{
						resultado = false;

						try
						{	
							if (logger.isDebugEnabled()) logger.debug(Message.format("llamando a procesarThread con TransactionId=" + cmd.getTransactionId(), cmd));
							// The original command object is reused: its fields are replaced by
							// the response's, so what is readied below is that same object
							// carrying the answer.
							resultado = procesarThread(cmd, res);
						}
						catch (Exception e) 
						{
							ex = e;
							logger.error(Message.format("Ejecutando Procesar con TransactionId=" + cmd.getTransactionId(), cmd), ex);					
						}
						finally
						{													
							if (logger.isDebugEnabled()) logger.debug(Message.format("llamando a postProcesar TransactionId=" + cmd.getTransactionId(), cmd));
							// The tabla.remove inside postProcesar finds nothing here, since the
							// entry was already removed above.
							postProcesar(cmd, resultado, ex);
						}					
					}
					catch( RuntimeException re ) 
					{
						logger.error(Message.format("Procesando transaccion", cmd), re);
					}
					finally
					{
						// delOutput and ready each have their own catch, so a failure in the first
						// still lets the command be handed back.
						try
						{
						    cmd.delOutput();
						    if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd devuelto al cliente: "+ cmd.toString(), cmd));
						}
						catch( Throwable exx ) 
						{
						    if (logger.isInfoEnabled()) logger.info(Message.format("TRAZA POS-CMD.ERROR IN delOutput(). key " + key, cmd));
						}
						try
						{
						    cmd.ready(ixs[0]);
						}
						catch( Throwable exx ) 
						{
						    if (logger.isInfoEnabled()) logger.info(Message.format("Excepción en Conector cmd.ready( ixs[ 0 ]) . Controlado. key " + key, cmd));
							exx.printStackTrace();
						}
					}				
					//Colocando Cmd en el Pool y retornar una respuesta sincrona al cliente
				}
				catch (Exception ex2)
				{
					// Any checked exception, including the forced termination, ends the
					// environment, drops this connector from the status registry and stops the
					// thread.
					logger.error(Message.format("En run de clase Monitor"), ex2);					
					if (logger.isDebugEnabled()) logger.debug(Message.format("Excepción. Llamando a finalizar del entorno"));
					entorno.finalizar();
					statusConnector.removeConnector(getNombre());						
					return;
				}
			}
		}
	}

    /*procesarThread es llamada en un hilo*/
    protected boolean procesarThread(IsoCmdTransport cmd, IsoCmdTransport res) throws Exception
    {
		// Clears the original command and adds the response into it; any failure is logged and
		// rethrown as a B2BException.
		try
		{						
			cmd.clearFields();
			cmd.addIsoCmd(res);			
			return true;
		}
		catch (Exception ex)
		{
			logger.error (Message.format ("Procesando transaccion", cmd), ex);               
			throw (new B2BException("Procesando transaccion", ex));
		}
    }
    
	/**
	 * Pairs a parked command with the one-element slot array from action, so the Monitor can call
	 * ready with the same index.
	 */
	class Wrap
	{
		IsoCmdTransport cmd;
		int             ixs[];
		
		public Wrap(IsoCmdTransport c, int i[])
		{
			cmd  = c;
			ixs  = i;
		}
	}

    public void removeStoredResponse(String key)
    {
        // Hashtable rejects null keys with a NullPointerException, so a null key skips removal and
        // is only logged.
        if (key != null)
        {
           if (ConnectorSocketBiAsynchReceiver.storedResponse.containsKey(key))
              ConnectorSocketBiAsynchReceiver.storedResponse.remove(key);
           if (ConnectorSocketBiAsynchReceiver.storedResponseTime.containsKey(key))
              ConnectorSocketBiAsynchReceiver.storedResponseTime.remove(key);
        }
        if (logger.isInfoEnabled()) logger.info(Message.format("Contaniner after removing Key="+key+": "+ConnectorSocketBiAsynchReceiver.storedResponse +". PID:"+processorID));
    }
    private String connectorStatus()
	{
		// Reports connectionStarted(false) as fixed text, since action calls this only when the
		// flag is false.
		return " Name ("+__nombre+") PID("+processorID+") connectionStarted(false)";
	}

	/**debug es para implementar sysout solo de forma local*/
	public void debug  (String msg)
	{
	}
}
