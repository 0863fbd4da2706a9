/*
 * Keeps one client connection open and splits the work across threads. The worker running action
 * only reads and decodes frames and queues them. A pool of Monitor workers started by
 * iniciaMonitor takes them from inputQueue, sends each to the processor, encodes the reply and
 * writes it to the same connection. Replies are therefore written independently of reads and
 * possibly out of order. iniciaMonitor must run after server.open. The read loop runs until
 * blEjecutar turns false, the stream ends or a socket error occurs; both ending and the action's
 * finally stop the monitor pool.
 */
package b2b.platform.interfaces;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSCola;
import com.megasoft.ikernel.MSGenServer;
import com.megasoft.ikernel.MSIActionFactory;
import com.megasoft.ikernel.MSIClientAction;
import com.megasoft.ikernel.MSIServer;

import org.apache.log4j.Logger;

/**
 * Interface para Sockets persistentes o interfaces que necesitan mantener
 * conexión. Esta interface permite a una transacción escribir en el socket desde un 
 * thread diferente de donde se lee, escribe y recibe desde el procesador esto sirve cuando existen
 * transacciones unsolicited que no necesitan escribir en el socket si  no hay transacción del cliente
 * como por ejemplo en esquemas de broadcast de mensajes.
 * @see Interface
 */
public class InterfaceConnected extends Interface {
	static Logger logger = Logger.getLogger(InterfaceConnected.class);
	
	/**
	 * Logger para el manejo de trazas de trama
	 */
	static Logger loggerTrama = Logger.getLogger("trama.visible");
	
	/**
	 * Objeto que almacena datos que se encolan y son procesados por el thread monitor del socket
	 */
	private class stTrans {
		IsoCmdTransport ic;
		/**
		 * time holds the timer mark taken before decode. The reading thread reuses dStart for the
		 * next frame, so this copy is what the Monitor measures total time from.
		 */
		double time;
		stTrans(IsoCmdTransport i,double t){
			ic=i;
			time=t;
		}
	}
	
	/**
	 * Server monitor
	 */
	public class Server implements MSIServer{
		public void runInicio(){
			if (logger.isDebugEnabled()) logger.debug(Message.format("en runInicio"));
		}
		
		public Object getRequest() throws Exception{
			// Feeds the monitor pool: each request handed to a Monitor is an stTrans removed from
			// inputQueue, which encolaTransaction fills.
			return inputQueue.removeItem(2);			
		}
		
		public void finaliza(Exception ex){
			if (logger.isDebugEnabled()) logger.debug(Message.format("en finaliza"));
		}
	}
	
	/**
	 * Cliente Action Monitor.<br>
	 * Este trabajador monitorea el socket; la persistencia de conexion 
	 * la maneja el super interface; cuando le llega una llamada, de action,
	 * procede a llamar enviaTransacction del Monitor
	 */
	public class Monitor implements MSIClientAction{
		/**
		 * Per-worker state: st is the transaction being handled and is read by both action and
		 * ending; it stays null until the first action.
		 */
		private stTrans st;
		private double tStart;
		private byte[] trama;
		private MSGenServer.MSClient entornoMonitor;
		public void starting(MSGenServer serv,MSGenServer.MSClient entorno) throws Exception{ 
			if (logger.isDebugEnabled()) logger.debug(Message.format("en starting de Monitor")); 
			// Kept so that action can stop this worker after a failure.
			entornoMonitor=entorno;
		}
		
		public void ready(){
			if (logger.isDebugEnabled()) logger.debug(Message.format("en ready de Monitor")); 
		}
		
		public void action(Object client){
			try{
				// encolaTransaction is the only code that adds to inputQueue, so every request
				// here is an stTrans.
				st=(stTrans)client;

				// enviando el request al Procesador
				enviaTransaction(st.ic);
	
				if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo de respuesta para interface: "+ timer.end(st.time),st.ic));
	
				if (loggerTrama.isDebugEnabled()) logger.debug(Message.format("IsoCmd respuesta recibido del procesador "+ st.ic,st.ic));
	
				// conviertiendo el resultado en formato ISO.
				tStart=timer.start();
				trama = encode(st.ic);
				if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo de encode en interface: "+ timer.end(tStart), st.ic));
				
				if (logger.isInfoEnabled())logger.info(Message.format("Respuesta para el cliente (en hex): "+ BcdLib.bytes_hexStr(trama), st.ic));
				if (logger.isInfoEnabled())logger.info(Message.format("Respuesta para el cliente (en ascii): "+ new String(trama), st.ic));
	
				// The write below goes to the connection opened by the reading thread in
				// InterfaceConnected.action, which every Monitor worker shares.
				if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo antes de enviar respuesta de transaccion: "+ timer.end(st.time), st.ic));
	
				// enviando resultado al cliente
				server.write(trama);
				if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo total de transaccion: "+ timer.end(st.time), st.ic));
	
				// Removes the output entry the reading thread added before queuing.
				st.ic.delOutput();			
				if (logger.isDebugEnabled()) logger.debug(Message.format("<<<<<<<<<<<<", st.ic));
			}
			catch(Exception ex){
				logger.error(Message.format("en action de Monitor",st.ic),ex);
				logger.warn(Message.format("finalizando este worker por error en action!",st.ic));
				// Only this worker's environment is told to finish; the read loop is not
				// signalled.
				entornoMonitor.finalizar();
			}
		}
		
		public void ending(){
			// un trabajador puede terminar sin haber recibido transacciones
			if (logger.isDebugEnabled()) {
				if (st != null) logger.debug(Message.format("en ending de Monitor",st.ic));
				else logger.debug(Message.format("en ending de Monitor"));
			}
		}
	}	
	/**
	 * indicador de ejecucion del ciclo de lectura del socket
	 */
	protected boolean blEjecutar = true;
	
	/**
	 * Monitor server input queue 
	 */
	protected MSCola inputQueue = new MSCola();
	
	/**
	 * Monitor server
	 */
	protected Server serverMonitor;
	
	/**
	 * Generic Server
	 */
	protected MSGenServer genServer;

	/**
	 * main action
	 */
	public void action(Object obj) {
		byte[] trama = null;
		try {

			// The connection must be open before the monitor pool starts, since Monitor workers
			// write to it.
			server.open(obj);
			iniciaMonitor();
			
			// blEjecutar is checked only between reads, so after ending clears it the loop stops
			// once the pending read returns or fails.
			while(blEjecutar) {
				// procediendo a hacer read
				try{
					// receive message from client
					trama = server.read(TIMEOUT);// permitir que se *cuelgue* mientras no lea
					if (logger.isInfoEnabled()) logger.info(Message.format("Trama Leida del Socket"));
				} catch (java.net.SocketException ex){
					// A socket error or end of stream while reading ends the loop without logging;
					// other exceptions go to the outer catch.
					break;
				} catch (java.io.EOFException ex){
					break;
				}

				// verificando si la trama no es nula
				if (trama == null) {
					if (logger.isInfoEnabled())
						logger.info(Message
								.format("Del frontEnd se recibió un EOF!"));
					// A null frame also ends the loop; transactions already queued may still be
					// with the monitor pool when finally stops it.
					break;
				}

				// debug tramas
				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message.format(
							"Del cliente se recibió (en hex): "
									+ BcdLib.bytes_hexStr(trama)));

				// debug tramas
				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message
							.format("Del cliente se recibió (en ascii): "
									+ new String(trama)));

				// info
				if (logger.isInfoEnabled())
					logger.info(Message
							.format("Del cliente se recibió (en hex): ********"));

				// se verifica, convierte y valida la trama recibida del cliente
				dStart = timer.start();

				// Decoding runs on the reading thread, so a decode failure ends the whole
				// connection through the outer catch.
				IsoCmdTransport pTx = decode(trama);

				// Tiempo de decode
				if (logger.isDebugEnabled())
					logger.debug(Message.format("tiempo de decode en interface: "
							+ timer.end(dStart), pTx));

				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message.format(
							"Se agregara el algoritmo de conexion", pTx));
				pTx.addField("algoritmoConexion", server.getProtocol());
	
				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message.format(
							"IsoCmd obtenido a partir del request: " + pTx, pTx));

				// debe partir en todos los casos de un Cliente!!!!!!!!!
				// debe colocarse en la interfaz quien sera el transportador de
				// salida o una
				// lista donde debe enviarse la informacion.
				pTx.addOutput(getNombre());
				
				// Processing is handed off here, and the loop goes back to reading without waiting
				// for the reply.
				stTrans t=new stTrans(pTx, dStart);			
				if (logger.isInfoEnabled()) logger.info(Message.format("llamando encolaTransaction", pTx));
				encolaTransaction(t);				
			} // fin de coleccionador de los request.

		} // fin del try
		catch (Exception ex) {
			logger.error(Message.format("en action"), ex);
		} // fin de captura de excepciones
		finally { // cerrando el stream de entrada/salida de la linea ISO.
			// The monitor pool is finalized before the connection is closed; close errors are
			// ignored.
			if (logger.isInfoEnabled()) logger.info(Message.format("finalizando llamando a genServer.finaliza"));			
			if (genServer != null) genServer.finaliza();
			if (server != null)
				try {				
					if (logger.isInfoEnabled()) logger.info(Message.format("cerrando server"));
					server.close();
				} catch (Exception ex) { 
				}
		}
	}
	
	
	/**
	 * Servidor monitor2 de sockets abiertos
	 * @throws Exception En caso de error
	 */
	protected void iniciaMonitor() throws Exception{
		if (logger.isInfoEnabled()) logger.info(Message.format("iniciando monitor"));
		
		// Server supplies requests from inputQueue and the factory creates one Monitor per worker.
		// The pool's thread name is the reading thread's name plus -Monitor.
		serverMonitor = new Server();
		
		genServer = new MSGenServer(3, 5,
					serverMonitor,
					new MSIActionFactory(){
                        public MSIClientAction create(){return new Monitor();}},
							(Thread.currentThread().getName()+"-Monitor"),null);
	
		// Once started, Monitor workers can take queued transactions.
		genServer.start();
		if (logger.isInfoEnabled()) logger.info(Message.format("servidor iniciado"));
	}
	
	/**
	 * Encola una transaccion a ser procesadaya 
	 * @param st Objeto con datos que necesitaal thread monitor del socket para enviar
	 * @throws Exception En caso de error
	 */
	protected void encolaTransaction(stTrans st) throws Exception{
		// The count is read after adding, so it includes this transaction.
		inputQueue.addItem(st);
		int cuenta=inputQueue.getCountObjects();
		if (logger.isInfoEnabled())logger.info(Message.format("agregada transaccion en cola, total transacciones encoladas="+cuenta));
	}
	
	/**
	 * Cuando la interfaz recibe ending. Finaliza el monitor2 de sockets
	 */
	public void ending(){
		if (logger.isDebugEnabled()) logger.debug(Message.format("en ending"));
		// Clearing the flag lets the read loop stop. genServer is also finalized in the action's
		// finally, so both shutdown paths stop the monitor pool.
		blEjecutar=false;
		if (logger.isDebugEnabled()) logger.debug(Message.format("cambiado blEjecutar a false, llamando a finaliza de genServer"));
		if (genServer != null) genServer.finaliza();	
		// super.ending runs only after the monitor pool has been told to finish.
		super.ending();	
		if (logger.isDebugEnabled()) logger.debug(Message.format("saliendo de ending"));
	}
}
