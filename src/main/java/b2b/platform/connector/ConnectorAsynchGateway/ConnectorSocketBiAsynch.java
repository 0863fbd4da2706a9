package b2b.platform.connector.ConnectorAsynchGateway;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.platform.connector.ConnectorSocket;
import b2b.platform.connector.StatusConnector;
import b2b.util.Util;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSGenServer;

import electric.xml.Element;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Clase que modela el comportamiento especifico del conector de Socket Asincrono.
 * <br>Observaciones: NA</br>
 *
 */
public class ConnectorSocketBiAsynch extends ConnectorSocket {
	static Logger logger = Logger.getLogger(ConnectorSocketBiAsynch.class);

	/**
	 * tabla de transacciones en curso como contrapartida a las transacciones asincronas
	 */
	protected Hashtable tabla = new Hashtable();

	/** Variable para controlar la finalizacion del ConnectorSocketBiAsynch. */
	protected boolean blEjecutar = true;

	private Monitor monitor;

	/** Identificador del conector segun el ConnectorSocketBiAsynchReceiver. */
	public String processorID = ConnectorSocketBiAsynchReceiver.getUniqueID();

	/** Variable que bloquea o desbloquea el funcionamiento del conector en caso de errores */
	/** en su ejecucion a fin de no dejar de procesar cualquier cola. */
	public boolean connectionStarted = false;

	/** Referencia al Receiver del conector. */
	ConnectorSocketBiAsynchReceiver connAsynch = new ConnectorSocketBiAsynchReceiver();

	/** Flag time de creacion del conector. */
	private Date tCreation = new Date();

	/** Variable part of processorID. */
	private String connectorInstanceName = "Undefined";

	/** informacion del formatter que se usara. */
	protected String formatterXMLFile = null;

	private long lastEchoTest;

	private long timeEchoTest = 60000;

	/** Asigna el nombre de la instancia al identificador y a los hilos del conector. */
	public void starting(MSGenServer svr, MSGenServer.MSClient entorno) throws Exception {
		connectorInstanceName = entorno.getName();

		// The receiver-generated ID gets the instance name prepended, giving "name-id".
		processorID = connectorInstanceName + "-" + processorID;

		connAsynch.setName(connectorInstanceName + "-Listener");
		// The monitor only exists after setConfig, so it is renamed here only when it was already
		// created.
		if (monitor != null) {
			monitor.setName(connectorInstanceName + "-Monitor");
		}
		super.starting(svr, entorno);
	}

	public void setConfig(Element element) throws Exception {
		try {
			super.setConfig(element);
			if (logger.isDebugEnabled())logger.debug(Message.format("Asynch: connectionStarting [" + connectionStarted + "] processorID[" + processorID + "]  svr=[" + svr + "] entorno[" + entorno + "]" + connectorStatus()));

			// 1.-Iniciar el Receiver de forma persistente mientras exista la referencia al Connector
			connAsynch = startSocketReader(element);

			// 3.- Crear tabla de transacciones .
			if (tabla == null) {
				// The class lock makes the check-then-put on the shared "tablaColas" atomic across
				// instances. Connectors with the same name therefore end up sharing one table.
				synchronized (ConnectorSocketBiAsynch.class) {
					if (logger.isDebugEnabled())logger.debug(Message.format("Buscando en contexto a \"tablaColas\""));
					Hashtable tablaColas = (Hashtable) new InitialContext().lookup("tablaColas");
					if (!tablaColas.containsKey(getNombre())) {
						tabla = new Hashtable();
						tablaColas.put(getNombre(), tabla);
						if (logger.isDebugEnabled())logger.debug(Message.format("Guardado en tabla de colas a " + getNombre() + " " + tabla));
					} else {
						tabla = (Hashtable) tablaColas.get(getNombre());
						if (logger.isDebugEnabled())logger.debug(Message.format("Obtenida de tabla de colas a " + getNombre() + " " + tabla));
					}
				}
			}

			// Habilitar la ejecucion activa del conector.
			setProcessingEnabled(true);

			// The monitor starts only after processing is enabled, so the threads it spawns do not
			// abort immediately.
			startSocketMonitor();

			// 4.-Declaramos al componente existente en el contenedor de componente properties.
			StatusConnector.setConnector(getNombre(), connAsynch.getReadTimeout());

			// 5- Obtenemos entradas XML espec\u00edficas de Asynch GW
			formatterXMLFile = Util.getString("formatter/file", element).trim();
			// echoTest/time is optional, and a blank value keeps the default of 60000 ms. A
			// non-numeric value throws, and that is rethrown as B2BException.
			if (Util.getString("echoTest/time", element).trim() != null && !Util.getString("echoTest/time", element).trim().equals("")) {
				timeEchoTest = Long.parseLong(Util.getString("echoTest/time", element).trim());
			}

			if (logger.isInfoEnabled()) logger.info(Message.format("El tiempo de envio de los Echo Test es de ms " + timeEchoTest));
			if (logger.isDebugEnabled())logger.debug(Message.format("Asynch: connectionStarted [" + connectionStarted + "] processorID[" + processorID + "]  svr=[" + svr + "] entorno[" + entorno + "]" + connectorStatus()));
		} catch (Exception ex) {
			logger.error(Message.format("Configurando Connector"), ex);
			throw new B2BException("Configurando Connector", ex);
		}
	}

	public boolean preProcesar(IsoCmdTransport cmd) throws Exception {
		if (logger.isInfoEnabled())logger.info(Message.format("Recibida transaccion (*PID=" + processorID + " - " + tCreation.toString() + "): " + "):", cmd));
		return true;
	}

	public boolean procesar(IsoCmdTransport cmd, int[] ixs) throws Exception {
		byte[] trama = null;
		try {
			if (logger.isInfoEnabled())logger.info(Message.format("Recibida transaccion (**PID=" + processorID + " - Connector Time Creation:" + tCreation.toString() + ")" + ":" + cmd, cmd));
			String key = getKey(cmd);
			// The entry is stored before sending so the monitor can release it after TIMEOUT. A
			// second transaction with the same key replaces the earlier Wrap.
			tabla.put(key, new Wrap(cmd, ixs));
			if (logger.isInfoEnabled())logger.info(Message.format("guardado isocmd, en la tabla transacciones con key " + key, cmd));
			enviaTransaction(cmd);
			if (logger.isInfoEnabled())logger.info(Message.format("Se recibio respuesta para transaccion con key " + key + "  (PID:" + processorID, cmd));
			
			// When noResponder is 1, no reply is encoded or sent back.
			if(cmd.getInt("noResponder") != 1) {
				trama = encode(cmd);
				enviaDatos(trama);
				if (logger.isInfoEnabled())logger.info(Message.format("Se envio respuesta al IST", cmd));
			} else {
				if (logger.isInfoEnabled())logger.info(Message.format("Se recibio un mensaje 0810 asi que no es necesario responderlo ", cmd));
			}
			return true;
		} catch (Exception ex) {
			logger.error(Message.format("Procesando transaccion. " + connectorStatus(), cmd), ex);
			throw new B2BException("Procesando transaccion", ex);
		}
	}

	public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception {
		if (logger.isInfoEnabled())logger.info(Message.format("en postProcesar (***PID=" + processorID + " - " + tCreation.toString() + "): " + "con TransactionId=" + cmd.getTransactionId(), cmd));
		// Only the error path of ProcesaTransacciones calls this. Its finally removes the entries
		// of successful runs.
		tabla.remove(getKey(cmd));
		if (logger.isInfoEnabled())logger.info(Message.format("removida transaccion de tabla " + getKey(cmd), cmd));
	}

	private void setProcessingEnabled(boolean status) {
		connectionStarted = status;
	}

	private boolean isProcessingEnabled() {
		return connectionStarted;
	}

	private void startSocketMonitor() {
		monitor = new Monitor();
		monitor.setDaemon(true);
		monitor.setName(connectorInstanceName + "-Monitor");
		monitor.start();
	}

	private ConnectorSocketBiAsynchReceiver startSocketReader(Element element) throws Exception {
		if (logger.isDebugEnabled())logger.debug(Message.format("Asynch: Loading MonitorAsynch.."));
		connAsynch = new ConnectorSocketBiAsynchReceiver();
		connAsynch.setName(connectorInstanceName + "-AsynchReceiver");
		connAsynch.setParentConnectorID(this.processorID);
		connAsynch.setConfig(element, addressServer, portServer);
		connAsynch.setDaemon(true); // true: aparecer pero no requerido. false: requerido.
		connAsynch.start();
		// This polls every 5 ms until the receiver thread sets blEjecutar. setConfig does not
		// return until that happens.
		while (!connAsynch.blEjecutar) {
			Thread.sleep(5);
		}
		if (logger.isDebugEnabled())logger.debug(Message.format("Asynch: Loaded Asynch Conn Thread ...(Only once! PID=" + processorID + ") "));

		return connAsynch;
	}

	private void signOn() {
		try {
			IsoCmdTransport cmd = new IsoCmdTransport();
			cmd.addField("SignOn", 1);

			byte[] trama = null;
			fmt.setXMLFile(formatterXMLFile);
			trama = encode(cmd);
			if (logger.isInfoEnabled())logger.info(Message.format("Se enviará transacción de SingOn"));
			System.out.println("Se enviara transacción de SignOn");
			enviaDatos(trama);
			// This waits 2 seconds after SignOn before the monitor sends its first echo test.
			Thread.sleep(2000);
		} catch (Exception e) {
			logger.error(Message.format("Error en logon" + e.getMessage()), e);
		}
	}

	private void echoTest() {
		try {
			// The timestamp is set before encoding. A failed echo therefore still waits a full
			// interval before the next attempt.
			lastEchoTest = System.currentTimeMillis();

			IsoCmdTransport cmd = new IsoCmdTransport();
			byte[] trama = null;
			fmt.setXMLFile(formatterXMLFile);

			cmd.addField("EchoTest", 1);

			trama = encode(cmd);
			if (logger.isInfoEnabled())logger.info(Message.format("Se enviará transacción de Echo Test"));
			System.out.println("Se enviará transacción de Echo Test");
			enviaDatos(trama);

		} catch (Exception e) {
			logger.error(Message.format("Error en logon" + e.getMessage()), e);
		}
	}

	private String connectorStatus() {
		return " Name (" + getNombre() + ") PID(" + processorID + ") connectionStarted(" + isProcessingEnabled() + ")  Receiver Info: " + (connAsynch == null ? "Receiver-Nulo" : connAsynch.getStatusConnector());
	}

	public void enviaDatos(byte[] trama) throws Exception {
		debug("Asynch: ConnectorSocketBiAsynchReceiver " + connectorStatus() + " Syncronized writing...Executing");
		// All writes go through the receiver's socket, not through this class.
		connAsynch.enviaDatos(trama);
		debug("Asynch: ConnectorSocketBiAsynchReceiver " + connectorStatus() + " Syncronized writing...Done.");
	}

	protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception {
		// This class never reads responses directly; they arrive through the receiver.
		throw new B2BException("metodo vacio");
	}

	public void ending() {
		try {
			if (logger.isInfoEnabled())logger.info(Message.format("Connector Ending : " + connectorStatus()));

			IsoCmdTransport cmd = new IsoCmdTransport();
			cmd.addField("SignOff", 1);

			byte[] trama = null;
			fmt.setXMLFile(formatterXMLFile);
			trama = encode(cmd);
			if (logger.isInfoEnabled())logger.info(Message.format("Se enviará transacción de SingOff"));
			System.out.println("Se enviara transacción de SignOff");
			// SignOff must be sent before cleanUp, because enviaDatos writes through connAsynch
			// and connAsynch is null afterwards. A failed send still lets cleanUp run.
			try {
				enviaDatos(trama);
			} catch (Exception e) {
				logger.error(Message.format("Enviando SignOff"), e);
			}

			if (tabla != null) {
				tabla.clear();
			}
			if (connAsynch != null) {
				connAsynch.cleanUp();
			}
			connAsynch = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// By this point connAsynch is null, so the status shows "Receiver-Nulo".
		if (logger.isInfoEnabled())logger.info(Message.format("Connector Ended : " + connectorStatus()));
	}

	protected String getKey(ITransaction cmd) {
		StringBuffer buff = new StringBuffer();
		// The key is the transaction id and the trimmed terminal id. For example, id 42 with
		// terminal " T01 " gives "42=T01".
		buff.append(cmd.getTransactionId()).append('=').append(cmd.getTerminalId().trim());

		String key = buff.toString();
		if (logger.isInfoEnabled())logger.info(Message.format("clave calculada es " + key));
		return key;
	}

	public void debug(String s) {
		if (logger.isDebugEnabled())logger.debug(Message.format("--PID(" + processorID + "):" + s));
	}

	protected boolean processIsoCmd(IsoCmdTransport cmd, IsoCmdTransport res) throws Exception {
		try {
			// The request's fields are replaced by those of the response.
			cmd.clearFields();
			cmd.addIsoCmd(res);
			return true;
		} catch (Exception ex) {
			logger.error(Message.format("Procesando transaccion", cmd), ex);
			throw new B2BException("Procesando transaccion", ex);
		}
	}

	/**
	 * Devuelve la transaccion que se habia cogido al cliente entrante.
	 *
	 * @param cmd transaccion a devolver al cliente
	 * @param index indice de respuesta de la cola de entrada.
	 */
	public boolean releaseQueue(IsoCmdTransport cmd, int index, String key) {
		boolean released = false;
		// A negative index or a null cmd releases nothing and returns false.
		if (cmd != null && index >= 0) {
			try {
				cmd.delOutput();
				released = true;
				if (logger.isInfoEnabled())logger.info(Message.format("ReleaseQueue- IsoCmd devuelto al cliente: " + cmd.toString(), cmd));
			} catch (Throwable exx) {
				if (logger.isInfoEnabled())logger.info(Message.format("TRAZA POS-CMD.ERROR IN delOutput()." + " key " + key, cmd));
			}

			// ready(index) runs even if delOutput failed. The return value reflects only whether
			// delOutput succeeded.
			try {
				cmd.ready(index);
			} catch (Throwable e) {
				if (logger.isInfoEnabled())logger.info(Message.format("Excepción en Conector cmd.ready( ixs[ 0 ]) . Controlado." +" key " + key, cmd));
				e.printStackTrace();
			}
			return released;
		}
		return false;
	}

	/**
	 * Clase interna que procesa las respuestas de los mensagens que hubieran sido blibremente enviados desde la Central.
	 */
	private class Monitor extends Thread {
		public void run() {
			// starting() crea el formatter despues de setConfig, que ya inicio este hilo
			for (int i = 0; fmt == null && i < 500; i++) try { sleep(10L); } catch (InterruptedException e) { break; }
			signOn();
			echoTest();
			try {
				while (blEjecutar) {
					try {
						// An echo test goes out once more than timeEchoTest ms have passed since
						// the last one. For example, with the last test at 1000 and the default
						// 60000, the next is sent after 61000.
						if(System.currentTimeMillis() > lastEchoTest + timeEchoTest) {
							if (logger.isInfoEnabled())logger.info(Message.format("Tiempo cumplido, se debe enviar Echo Test"));
							echoTest();
						}
						IsoCmdTransport res = null;
						// If the receiver has stopped, this throws. The catch then breaks the
						// loop, and the finally block disables processing, deregisters the
						// connector and finalizes entorno.
						if (!connAsynch.blEjecutar) {
							throw new Exception("Connector (PID:" + processorID + ") " + "ConnectorReceiver [" + connAsynch.getName() + "] Terminated!! " + connectorStatus());
						}
						cleanQueueTransactions(tabla);

						sleep(50L);
						res = connAsynch.getAvailableTransactions();
						if (res == null) continue;
						// Each available transaction gets its own new thread. This loop puts no
						// limit on how many run at once.
						ProcesaTransacciones pt = new ProcesaTransacciones(res);
						pt.start();
						continue;
					} catch (Exception ex1) {
						logger.error(Message.format("En run exception de clase Monitor"), ex1);
						break;
					}
				}
			} finally {
				if (logger.isDebugEnabled())logger.debug(Message.format("Finally. Desregistrando conector"));
				// This runs on any exit from the loop, so no new ProcesaTransacciones thread will
				// proceed after it.
				setProcessingEnabled(false);

				StatusConnector.removeConnector(getNombre());

				if (logger.isDebugEnabled())logger.debug(Message.format("Finally. Finalizando este MSClient.."));
				cleanUpConnector();
			}
		}

		private void cleanQueueTransactions(Hashtable tabla) {
			Wrap wrap = null;
			long now = System.currentTimeMillis();
			try {
				IsoCmdTransport cmd;
				// Held while walking, so workers wait to add their entries.
				synchronized (tabla) {
				Iterator iterator = tabla.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					wrap = (Wrap) tabla.get(key);
					cmd = wrap.cmd;
					// An entry expires once more than TIMEOUT ms have passed since lastQueueTime.
					// Removing through the iterator is what allows the entry to be dropped while
					// the key set is being walked.
					if (now > cmd.lastQueueTime + TIMEOUT) {
						int[] ixs = wrap.ixs;
						if (logger.isDebugEnabled())logger.debug(Message.format("Cleaning Table. Releasing IsoCmd[" + key + "] now[" + now + "]ms IsoCmdTiming[" + cmd.lastQueueTime + "] TimeoutComponent[" + TIMEOUT + "]"));
						releaseQueue(cmd, ixs[ 0 ], key);
						iterator.remove();
					}
				}
				}
			} catch (Exception e) {
				// Any exception ends this pass. Entries not yet checked are examined again on the
				// next loop, about 50 ms later.
				logger.error(Message.format("No se pudo limpiar la tabla de IsoCmd. " + e.getMessage()), e);
			}
		}

		private void cleanUpConnector() {
			// cleaned Monitor se comunica con la clase padre entorno para que lo elimine.
			entorno.finalizar();
		}
	}

	class Wrap {

		IsoCmdTransport cmd;

		int[] ixs;

		public Wrap(IsoCmdTransport c, int[] i) {
			cmd = c;
			ixs = i;
		}
	}

	/**
	 * Clase interna que se encarga de procesar transacciones en un hilo independiente.
	 */
	private class ProcesaTransacciones extends Thread {
		IsoCmdTransport res;

		public ProcesaTransacciones(IsoCmdTransport res) {
			super(getNombre() + "-ProcesadorTrans");
			this.res = res;
		}

		public void run() {
			// When processing is disabled, the transaction is dropped without being released.
			if (!connectionStarted) {
				System.err.println("Connector Disabled in Action(). Aborting Connection Action(). " + connectorStatus());
				return;
			}

			IsoCmdTransport t = null;
			// procesar receives this one-slot array. ixs[0] stays 0 unless procesar fills it.
			int[] ixs = new int[ 1 ];
			boolean liberada = false; // ya devuelta por el camino de RuntimeException
			try {
				t = res;
				t.lastQueueTime = System.currentTimeMillis();
				if (logger.isDebugEnabled())logger.debug(Message.format("IsoCmd recibido del cliente (*PID=" + processorID + " - " + tCreation.toString() + "): " + t.toString(), t));
				try {
					// 1. Restricci\u00f3n por TimeOut
					if (t.getString("processor_timeout") != null) {
						Date now = new Date();
						long timeactual = now.getTime();
						// processor_timeout is treated as an absolute deadline in epoch
						// milliseconds. Passing it throws a checked Exception, which skips
						// processing but still reaches the finally release.
						if (timeactual > t.getlong("processor_timeout")) {
							if (logger.isInfoEnabled())logger.info(Message.format("ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO (" + (timeactual - t.getlong("processor_timeout")) + ")", t));
							throw new Exception("Connector (PID:" + processorID + ")" + "[" + t.getString("vtid") + ":" + t.getString("seqnum") + "] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO");
						}
					}

					// 2. Registrar este conector como salida del isoCmdTx.
					t.addOutput(getNombre());
					if (logger.isDebugEnabled())logger.debug(Message.format("llamando a preprocesar con TransactionId=" + t.getTransactionId(), t));

					// 3. Invocacion a preProcesamiento
					if (preProcesar(t)) {
						// 3. Invocaci\u00f3n a Procesamiento
						Exception ex = null;
						try {
							if (logger.isDebugEnabled())logger.debug(Message.format("llamando a procesar con TransactionId=" + t.getTransactionId(), t));
							procesar(t, ixs);
						} catch (Exception ex1) {
							ex = ex1;
							logger.error(Message.format("Ejecutando Procesar con TransactionId=" + t.getTransactionId(), t), ex1);
							// 4. Invocaci\u00f3n a postProcesamiento solo en caso de error
							postProcesar(t, false, ex);
						}
					}
					if (logger.isDebugEnabled())logger.debug(Message.format("saliendo de action", t));
				} catch (RuntimeException e) {
					logger.error(Message.format("Runtime Exception procesando transaccion. PID:" + processorID, t), e);
					t.delOutput();
					if (logger.isDebugEnabled())logger.debug(Message.format("IsoCmd devuelto al cliente: " + t.toString(), t));
					t.ready(ixs[ 0 ]);
					liberada = true;
				} finally {
					if (logger.isDebugEnabled())logger.debug(Message.format("En finally de ProcesaTransacciones ixs[0] " + ixs[0] + " " + t.toString(), t));
					// The transaction is released once on every path, whether processing succeeded
					// or failed, and its entry leaves the table so the monitor does not release it
					// again.
					tabla.remove(getKey(t));
					if (!liberada) releaseQueue(t, ixs[ 0 ], getKey(t));
				}
			} catch (Exception e) {
				logger.error(Message.format("Procesando transaccion. PID:" + processorID, t), e);
			}
		}
	}
}
