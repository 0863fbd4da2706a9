/*
 * Bridges a request/response socket link where replies arrive on their own thread instead of on
 * the calling thread. setConfig starts a receiver thread, resolves the pending-transaction table,
 * starts a Monitor thread, registers the connector and sends an optional logon frame. action takes
 * each caller's IsoCmdTransport, checks its deadline and hands it to procesar, which encodes it,
 * parks it in the table under a transaction-and-terminal key and writes the frame. The Monitor
 * polls the receiver for replies, matches each reply to its parked request by the same key, merges
 * the reply into the request, removes the entry and releases the waiting caller. Entries whose
 * reply never comes are released by the Monitor's periodic sweep.
 */
package b2b.platform.connector.ConnectorAsynch;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.platform.connector.ConnectorSocket;
import b2b.platform.connector.StatusConnector;
import b2b.util.BcdLib;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSGenServer;

import electric.xml.Element;

import java.util.Hashtable;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class ConnectorSocketBiAsynch extends ConnectorSocket {

  static Logger logger = Logger.getLogger(ConnectorSocketBiAsynch.class);
  static Logger loggerTrama = Logger.getLogger("trama.visible");
  /**
   * Pending requests keyed by getKey, each holding a Wrap with the original command and its
   * release index; action threads add entries while the Monitor thread reads and removes them.
   */
  protected Hashtable tabla = new Hashtable();
  protected boolean blEjecutar = true;
  private Monitor monitor;

  /**
   * Starts as a receiver-generated ID and is prefixed with the instance name in starting, so log
   * lines from several connector instances can be told apart.
   */
  public String processorID = ConnectorSocketBiAsynchReceiver.getUniqueID();
  /**
   * Gates action: requests are refused until setConfig has finished its setup, and the Monitor
   * clears it again when it stops.
   */
  public boolean connectionStarted = false;
  ConnectorSocketBiAsynchReceiver connAsynch = new ConnectorSocketBiAsynchReceiver();
  /**
   * Creation time of this instance, printed in log lines next to the processor ID.
   */
  private java.util.Date tCreation = new java.util.Date();
  private String connectorInstanceName = "Undefined";


  public void starting(MSGenServer svr, MSGenServer.MSClient entorno)
      throws Exception {
    // The instance name feeds the processor ID and every thread name below, so this must come
    // before the renames.
    this.connectorInstanceName = entorno.getName();

    // Set Unique processorID by Connector Instance
    this.processorID = this.connectorInstanceName + "-" + this.processorID;

    // Force unique Common ConnectorReceiving thread Names
    this.connAsynch.setName(this.connectorInstanceName + "-Listener");

    // The Monitor exists only after setConfig has run startSocketMonitor, so the rename is skipped
    // when it has not been created yet.
    if (this.monitor != null)
      this.monitor.setName(this.connectorInstanceName + "-Monitor");

    super.starting(svr, entorno);
  }

  /**
   * sobrecarga metodo setConfig para instanciar a tabla
   */
  public void setConfig(Element element)
      throws Exception {
    try {
      super.setConfig(element);
      if (logger.isDebugEnabled())
        logger.debug(Message.format("Asynch: connectionStarting [" + this.
                                    connectionStarted +
                                    "] processorID[" + this.processorID +
                                    "]  svr=[" + this.svr + "] entorno[" +
                                    this.entorno + "]" +
                                    connectorStatus()));

      // The receiver must be running before the logon and any request is written, since enviaDatos
      // sends through it.
      this.connAsynch = startSocketReader(element);

      // Inicializando Tabla de Colas
      if (tabla == null) {
        // Locking on the class object keeps two instances from both missing the same name and each
        // putting their own table, so instances that share a name end up sharing one table.
        synchronized (ConnectorSocketBiAsynch.class) {
          if (logger.isDebugEnabled())
            logger.debug(Message.format("Buscando en contexto a \"tablaColas\""));

          // The JNDI lookup returns a Hashtable of tables keyed by connector name; a missing
          // binding or a wrong type surfaces as an exception that the catch below wraps.
          Hashtable tablaColas = (Hashtable) (new InitialContext()).lookup(
              "tablaColas");

          if (tablaColas.containsKey(getNombre())) {
            tabla = (Hashtable) tablaColas.get(getNombre());
            if (logger.isDebugEnabled())
              logger.debug(Message.format("Obtenida de tabla de colas a " +
                                          getNombre() + " " + tabla));
          }
          else {
            tabla = new Hashtable();
            tablaColas.put(getNombre(), tabla);
            if (logger.isDebugEnabled())
              logger.debug(Message.format("Guardado en tabla de colas a " +
                                          getNombre() + " " + tabla));
          }
        }
      }

      // Processing is enabled before the Monitor starts, because the Monitor clears this flag in
      // its finally block when it ends.
      setProcessingEnabled(true);
      startSocketMonitor(); // Start the Monitor thread

      // Registrando conector
      StatusConnector.setConnector(this.getNombre(),
                                   this.connAsynch.getReadTimeout());

      logon(); // Sends Logon trama

      if (logger.isDebugEnabled())
        logger.debug(Message.format("Asynch: connectionStarted [" +
                                    this.connectionStarted +
                                    "] processorID[" + this.processorID +
                                    "]  svr=[" + this.svr + "] entorno[" +
                                    this.entorno + "]" +
                                    connectorStatus()));

    }
    catch (Exception ex) {
      logger.error(Message.format("Configurando Connector"), ex);
      // Any setup failure, including one from the receiver, the lookup or the logon send, is
      // reported as a B2BException that keeps the original cause.
      throw new B2BException("Configurando Connector", ex);
    }
  }

  /**
   * sobrecarga metodo action para controlar la cola de iso`s
   */
  public void action(Object obj) {
    // Returns before fetching the command from obj, so nothing is queued or released for a request
    // that arrives while processing is off.
    if (!this.connectionStarted) {
      System.err.println("Connector Disabled in Action(). Aborting Connection Action(). " +
                         connectorStatus());
      return;
    }

    IsoCmdTransport t = null;
    // Single-element holder; ixs[0] is the index that ready later takes to release the caller, and
    // the same array is stored in the table's Wrap.
    int[] ixs = new int[1];

    try {
      t = IsoCmdTransport.getIsoCmd(obj, TIMEOUT, ixs);
      // Stamped here because cleanQueueTransactions expires entries by this time plus TIMEOUT.
      t.lastQueueTime = System.currentTimeMillis();
      if (logger.isDebugEnabled())
        logger.debug(Message.format(
            "IsoCmd recibido del cliente (*PID=" + this.processorID + " - " +
            tCreation.toString() + "): " + t.toString(), t));

      try {
        // trancamiento para conectores en timeouts
        if (t.getString("processor_timeout") != null) {
          java.util.Date now = new java.util.Date();
          long timeactual = now.getTime();
          // processor_timeout is an absolute deadline in epoch milliseconds. The exception below
          // is not a RuntimeException, so only the outer handler catches it and logs it. addOutput
          // has not run yet at that point, so the transaction goes back as it came.
          if (timeactual > t.getlong("processor_timeout")) {
            if (logger.isInfoEnabled())
              logger.info(Message.format(
                  "ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO (" +
                  (timeactual - t.getlong("processor_timeout")) + ")", t));
            t.ready(ixs[0]);
            throw new Exception("Connector (PID:" + this.processorID + ")" +
                                "[" + t.getString("vtid") + ":" +
                                t.getString("seqnum") +
                                "] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO");
          }

        }

        // Registering this connector as an output happens only once the deadline check passes;
        // each failure path below undoes it with delOutput before ready.
        t.addOutput(this.getNombre());

        if (logger.isDebugEnabled())
          logger.debug(Message.format("llamando a preprocesar con TransactionId=" +
                                      t.getTransactionId(), t));
        if (preProcesar(t)) {
          Exception ex = null;

          try {
            if (logger.isDebugEnabled())
              logger.debug(Message.format("llamando a procesar con TransactionId=" +
                                          t.getTransactionId(), t));
            // On success the caller is not released here; release comes from the Monitor when the
            // reply arrives, or from cleanQueueTransactions when the entry expires.
            procesar(t, ixs); // procesando transaccion
          }
          catch (Exception ex1) {
            ex = ex1;
            logger.error(Message.format("Ejecutando Procesar con TransactionId=" +
                                        t.getTransactionId(), t), ex);
            // Removing the entry means a late response for it will not be found by the Monitor and
            // is discarded; the transaction goes back to the caller.
            this.postProcesar(t, false, ex);
            t.delOutput();
            t.ready(ixs[0]);
          }

        }

        if (logger.isDebugEnabled())
          logger.debug(Message.format("saliendo de action", t));

      }
      catch (RuntimeException e) {
        logger.error(Message.format(
            "Runtime Exception procesando transaccion. PID:" +
            this.processorID, t), e);
        // release queue
        t.delOutput();
        if (logger.isDebugEnabled())
          logger.debug(Message.format("IsoCmd devuelto al cliente: " +
                                      t.toString(), t));
        t.ready(ixs[0]);
      }
    }
    catch (Exception e) {
      logger.error(Message.format("Procesando transaccion. PID:" +
                                  this.processorID, t), e);
    }
  }

  public boolean preProcesar(IsoCmdTransport cmd)
      throws Exception {
    if (logger.isInfoEnabled())
      logger.info(Message.format(
          new StringBuilder().append("Recibida transaccion (*PID=").append(this.processorID).
          append(" - ").append(this.tCreation.toString()).append("): ").
          append("):").toString(),
          cmd));
    // Always true in this class, so procesar always runs; a subclass can return false to skip
    // sending, in which case action releases nothing itself.
    return true;
  }

  /**
   * procesar
   *
   * @param cmd IsoCmdTransport
   * @param ixs int[]
   * @return true si la trama fue enviada
   * @throws Exception
   */
  public boolean procesar(IsoCmdTransport cmd, int[] ixs)
      throws Exception {

    byte[] trama = null;
    try {
      // dStart feeds the encode-time debug line below.
      this.dStart = timer.start();

      if (logger.isInfoEnabled())
        logger.info(Message.format("Recibida transaccion (**PID=" +
                                   this.processorID +
                                   " - Connector Time Creation:" +
                                   tCreation.toString() + "):" + cmd, cmd));
      // Transformo el Objeto TransactionData en un byte[] ( con trama )
      trama = encode(cmd);
      // obteniendo clave de transaccion
      String key = getKey(cmd);
      // The key is built from the command before sending; the Monitor rebuilds it from the reply,
      // so the reply must carry the same transaction and terminal IDs.
      if (logger.isInfoEnabled())
        logger.info(Message.format("luego de encode transaccion " + cmd, cmd));

      if (logger.isDebugEnabled())
        logger.debug(Message.format("tiempo de encode en connector: " +
                                    timer.end(dStart), cmd));
      if (logger.isInfoEnabled())
        logger.info(Message.format(
            "convertido isocmd a trama para ser enviada[****************]",
            cmd));
      if (loggerTrama.isDebugEnabled()) {
        loggerTrama.debug(Message.format(
            "convertido isocmd a trama para ser enviada[" +
            BcdLib.bytes_hexStr(trama) + "]", cmd));
      }

      // Outgoing responses expect no reply, so they are sent without a table entry and the Monitor
      // will never match anything to them.
      if (cmd.isResponse()) {
        if (logger.isInfoEnabled())
          logger.info(Message.format("isocmd es respuesta con key " + key, cmd));
      }
      else {
        // saving transaction in table until the response arrives
        tabla.put(key, new Wrap(cmd, ixs));
        if (logger.isInfoEnabled())
          logger.info(Message.format(
              "guardado isocmd, en la tabla transacciones con key " + key, cmd));
      }

      // Enviamos la trama
      enviaDatos(trama);
      if (logger.isInfoEnabled())
        logger.info(Message.format("enviado isocmd, esperando por respuesta", cmd));

      return true;
    }
    catch (Exception ex) {
      logger.error(Message.format(
          "Procesando transaccion. " + connectorStatus(), cmd), ex);
      // Encode, key or send errors are rethrown wrapped; action's handler then removes the key and
      // releases the caller.
      throw new B2BException("Procesando transaccion", ex);
    }
  }

  /**
   * postProcesar
   *
   * @param cmd IsoCmdTransport
   * @param procesado boolean
   * @param ex Exception
   * @throws Exception
   */
  public void postProcesar(IsoCmdTransport cmd, boolean procesado,
                           Exception ex)
      throws Exception {
    if (logger.isInfoEnabled())
      logger.info(Message.format(
          "en postProcesar (***PID=" + this.processorID + " - " +
          tCreation.toString() + "):" + " con TransactionId=" +
          cmd.getTransactionId(), cmd));

    // The key is rebuilt from the command, and removing a key that is no longer present leaves the
    // table unchanged, so calling this twice does no harm.
    tabla.remove(getKey(cmd));
    if (logger.isInfoEnabled())
      logger.info(Message.format("removiendo transaccion de tabla " + getKey(cmd), cmd));

  }

  /*==========================================================
    Start Asynch Connector ProcessorPool Region
    ==========================================================*/

  private void setProcessingEnabled(boolean status) {
    this.connectionStarted = status;
  }

  private boolean isProcessingEnabled() {
    return this.connectionStarted;
  }

  /**
   * Daemon thread, so it does not keep the JVM alive on its own.
   */
  private void startSocketMonitor() {
    this.monitor = new Monitor();
    this.monitor.setDaemon(true);
    this.monitor.setName(this.connectorInstanceName + "-Monitor");
    this.monitor.start();

  }

  private ConnectorSocketBiAsynchReceiver startSocketReader(Element element) throws
      Exception {

    if (logger.isDebugEnabled())
      logger.debug(Message.format("Asynch: Loading MonitorAsynch.."));

    this.connAsynch = new ConnectorSocketBiAsynchReceiver();
    // Force unique Common ConnectorReceiving thread Names that will execute in ConnectorSocketBiAsynchReceivers.run() method
    this.connAsynch.setName(this.connectorInstanceName + "-AsynchReceiver");
    this.connAsynch.setParentConnectorID(this.processorID);
    // The receiver connects to the address and port that the parent's configuration set up.
    this.connAsynch.setConfig(element, this.addressServer, this.portServer);

    this.connAsynch.setDaemon(true);
    this.connAsynch.start();

    // Polls every 5 ms until the receiver thread sets its blEjecutar flag, so the caller returns
    // only once the receiver has started running.
    while (this.connAsynch.blEjecutar == false)
      Thread.sleep(5); // Waiting for loading ProcessorThread

    if (logger.isDebugEnabled())
      logger.debug(Message.format(
          "Asynch: Loaded Asynch Conn Thread ...(Only once! PID=" +
          this.processorID + ") "));
    return this.connAsynch;
  }

  /*==========================================================
   Stop  Asynch Connector ProcessorPool Region
   ==========================================================*/

  private class Monitor extends Thread { // This is a Reader Thread ( readUp )

    /**
     * Loop order on each pass: check that the receiver is alive, sweep expired entries, wait 50
     * ms, then take at most one reply; so replies are drained at up to about 20 per second.
     */
    public void run() {

      Exception ex = null;

      boolean resultado = false;
      int[] ixs = null;
      String key = null;
      try {
        // The loop runs while this connector's blEjecutar holds; a stopped receiver throws below,
        // the handler returns, and the finally block shuts the connector down.
        while (blEjecutar) {
          try {
            IsoCmdTransport res = null;

            if (connAsynch.blEjecutar == false)
              throw new Exception("Connector (PID:" +
                                  processorID +
                                  ") ConnectorReceiver [" + connAsynch.getName() +
                                  "] Terminated!! " +
                                  connectorStatus());
            // Clean Transaction Queue
            cleanQueueTransactions(tabla);

            Thread.sleep(50); // Give the receiver a chance to process
            res = connAsynch.getAvailableResponse(); // Read available response
            if (res == null) {
              continue; // No response available
            }
            else { // put Response IsoCmdTransport in changeling response with original sender
              key = getKey(res);
              if (logger.isInfoEnabled())
                logger.info(Message.format(
                    "buscando en la tabla transacciones con key " + key +
                    "  (PID:" + processorID + "), table contain Key:" +
                    tabla.containsKey(key), res));
              // A reply with no table entry, because its request expired, failed or was never
              // stored, is logged and dropped.
              if (!tabla.containsKey(key)) {
                if (logger.isInfoEnabled()) {
                  logger.info(Message.format("Transacción Key=" + key +
                      " No encontrada en Tabla de Transacciones. Se elimina la respuesta enviada por el banco. PID:" +
                      processorID, res));
                }
                continue;

              }

              // obteniendo la transaccion original de la tabla
              Wrap wrap = (Wrap) tabla.get(key); //Gets isocmdTransaction from Table

              IsoCmdTransport cmd = wrap.cmd;
              ixs = wrap.ixs;

              if (logger.isDebugEnabled())
                logger.debug(Message.format(
                    "removing key from Stored Connector Transaction using key " +
                    key + ", table contain Key:" + tabla.containsKey(key) +
                    ".  PID:" + processorID, cmd));

              // A Wrap with no command has no caller to hand the reply to, so the reply goes
              // straight to the output queue instead.
              if (cmd == null) { // La transaccion fue braveada o se quedo como un zombie
                if (logger.isInfoEnabled())
                  logger.info(Message.format(
                      "no existe transaccion con esa clave, enviando a " +
                      output, res));
                enviaTransaction(res); //Envio directo a cola de Salida
              }
              else {
                try {
                  resultado = false;
                  try {
                    if (logger.isDebugEnabled())
                      logger.debug(Message.format(
                          "llamando a procesarThread con TransactionId=" +
                          cmd.getTransactionId() + connectorStatus(), cmd));
                    // Merges the reply into the original command; a failure is logged and
                    // postProcesar still runs, with resultado false and the exception.
                    resultado = processIsoCmd(cmd, res); // Merge the response into the original IsoCmd
                  }
                  catch (Exception ex1) {
                    ex = ex1;
                    logger.error(Message.
                                 format("Ejecutando Procesar con TransactionId=" +
                                        cmd.getTransactionId() +
                                        connectorStatus(), cmd), ex);
                  }
                  finally {
                    if (logger.isDebugEnabled())

                      logger.debug(Message.
                                   format("llamando a postProcesar TransactionId=" +
                                          cmd.getTransactionId() +
                                          connectorStatus(), cmd));

                    // postProcesar runs in a finally so the entry is removed even when the merge
                    // fails.
                    postProcesar(cmd, resultado, ex); // Remove the transaction from the table
                  }

                }
                catch (RuntimeException e) {
                  logger.error(Message.format("Procesando transaccion", cmd),
                               e);
                }
                finally {
                  // Release in the outer finally: the caller gets its command back whether the
                  // merge succeeded, failed or threw an unchecked exception.
                  releaseQueue(cmd, ixs[0], key);
                }
              }
            }

          }
          catch (Exception ex1) {
            // Any checked failure in a pass ends the Monitor, not just that pass, which
            // unregisters and finalizes the connector.
            logger.error(Message.format(
                "En run exception de clase Monitor"), ex1);
            return;
          }
        }
      }
      finally {
        if (logger.isDebugEnabled())
          logger.debug(Message.format(
              "Finally. Desregistrando conector"));
        // Disabling here makes action refuse new requests once no thread is left to read replies.
        setProcessingEnabled(false);
        StatusConnector.removeConnector(getNombre());

        if (logger.isDebugEnabled())
          logger.debug(Message.format(
              "Finally. Finalizando este MSClient.."));

        // Delegates to the hosting client's finalizar, ending the client environment this
        // connector runs in.
        cleanUpConnector( );
      }
    }

    // Clean up Queue Table ( Remove "dead" Transactions that were not terminated )
    private void cleanQueueTransactions(Hashtable tabla) {
      Wrap wrap = null;
      IsoCmdTransport cmd = null;
      String key = null;
      int[] ixs = null;

      long now = System.currentTimeMillis();
      // Held while walking, so callers wait to add their entries.
      synchronized (tabla) {
      try {
        for (java.util.Iterator iterator = tabla.keySet().iterator();
             iterator.hasNext(); ) {
          key = (String) iterator.next();
          wrap = (Wrap) tabla.get(key);
          cmd = wrap.cmd;
          // Example: with lastQueueTime 10000 and a TIMEOUT of 30000, the entry is released on the
          // first sweep where now exceeds 40000.
          if (now > cmd.lastQueueTime + TIMEOUT) {
            ixs = wrap.ixs;
            if (logger.isDebugEnabled())
              logger.debug(Message.format(
                  "Cleaning Table. Releasing IsoCmd[" + key + "] now[" + now +
                  "]ms IsoCmdTiming[" + cmd.lastQueueTime +
                  "] TimeoutComponent[" + TIMEOUT + "]"));
            // Released callers get their command back without a reply merged in.
            releaseQueue(cmd, ixs[0], key);
            // Removing through the iterator, not the table, keeps the key-set iteration valid
            // while it walks.
            iterator.remove();
          }

        }
      }
      catch (Exception e) {
        logger.error(Message.format(
            "No se pudo limpiar la tabla de IsoCmd. " + e.getMessage()),
                     e);
      }
      }
    }

    // Try to release cmd forcefully
    private boolean releaseQueue(IsoCmdTransport cmd, int index, String key) {
      boolean released = false;
      // A null command or negative index makes no calls and reports false.
      if (cmd == null || index < 0)
        return false;

      try {
        // Returns true when delOutput succeeds, even if ready then fails; both steps catch
        // Throwable so a bad command cannot end the Monitor loop.
        cmd.delOutput();
        released = true;
        if (logger.isDebugEnabled())
          logger.debug(Message.format("IsoCmd devuelto al cliente: " +
                                      cmd.toString(), cmd));

      }
      catch (java.lang.Throwable exx) {
        if (logger.isInfoEnabled())
          logger.info(Message.format(
              "TRAZA POS-CMD.ERROR IN delOutput(). key " + key, cmd));
      }
      try {
        // ready runs even when delOutput failed, so the waiting caller is still woken.
        cmd.ready(index); // Try to release Cmd forcefully
      }
      catch (java.lang.Throwable e) {
        if (logger.isInfoEnabled())
          logger.info(Message.format(
              "Excepción en Conector cmd.ready( ixs[ 0 ]) . Controlado. key " +
              key, cmd));
        e.printStackTrace();
      }
      return released;
    }

    private void cleanUpConnector( ) {
      entorno.finalizar( );
    }
  }

  private void logon()
      throws Exception {

    // The logon frame is the configured trama_sc string turned into bytes with the platform
    // default charset; when it is empty nothing is sent.
    if (!this.trama_sc.equalsIgnoreCase("")) {
      if (logger.isInfoEnabled())
        logger.info(Message.format(
            new StringBuilder().append(
                "Transacción de LogOn configurada. Se enviará la transacción (en hex): [").
            append(BcdLib.bytes_hexStr(this.trama_sc.getBytes())).append("]").
            append(" longitud -- ").append(this.trama_sc.getBytes().length).
            append("").toString()));

      System.out.println("Transacción de LogOn configurada. Se enviará la transacción (en hex): [" +
                         BcdLib.bytes_hexStr(this.trama_sc.getBytes()) + "]");

      enviaDatos(this.trama_sc.getBytes());
    }
    else {
      if (logger.isInfoEnabled()) {
        logger.info(Message.format(
            "Transacción de LogOn No configurada. No se enviará la transacción."));
      }
      System.out.println("Transacción de LogOn No configurada.");
    }
  }

  /**
   * Handles a null receiver, which ending leaves behind, so status text can still be built after
   * shutdown.
   */
  private String connectorStatus() {
    return " Name (" + this.getNombre() + ") PID(" + this.processorID +
        ") connectionStarted(" + isProcessingEnabled() + ")  Receiver Info: " +
        (this.connAsynch == null ? "Receiver-Nulo" :
         this.connAsynch.getStatusConnector());
  }

  public void enviaDatos(byte[] trama)
      throws Exception {
    debug("Asynch: ConnectorSocketBiAsynchReceiver " + connectorStatus() +
          " Syncronized writing...Executing");

    // Writes go through the receiver object, which owns the connection that replies are read from.
    connAsynch.enviaDatos(trama);
    debug("Asynch: ConnectorSocketBiAsynchReceiver " + connectorStatus() +
          " Syncronized writing...Done.");
  }

  // No se usa: las respuestas llegan por el receptor asincrono
  protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd)
      throws Exception {
    // Any caller that uses the synchronous receive path gets a B2BException.
    throw new B2BException("metodo vacio");
  }

  public void ending() {
    try {
      if (logger.isInfoEnabled())
        logger.info(Message.format("Connector Ending : " + connectorStatus()));

      // Clearing drops every pending entry without calling ready on its command.
      if (tabla != null)
        tabla.clear();

      if (this.connAsynch != null)
        this.connAsynch.cleanUp();

      // The receiver is dropped even if cleanUp threw before this line, since the catch is
      // outside; after that, connectorStatus reports it as missing.
      this.connAsynch = null;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    if (logger.isInfoEnabled())
      logger.info(Message.format("Connector Ended : " + connectorStatus()));
  }

  /**
   * Key format is transaction ID, '=', trimmed terminal ID; for example transaction 123 on
   * terminal " T01 " gives "123=T01". A null terminal ID throws here.
   */
  protected String getKey(ITransaction cmd) {
    StringBuffer buff = new StringBuffer();
    buff.append(cmd.getTransactionId());
    buff.append('=').append(cmd.getTerminalId().trim());
    String key = buff.toString();
    if (logger.isInfoEnabled())

      logger.info(Message.format("clave calculada es " + key));
    return key;
  }

  public void debug(String s) {
    if (logger.isDebugEnabled())
      logger.debug(Message.format("--PID(" + this.processorID + "):" + s));
  }

  /**
   * Clears the original command's fields and copies the reply's into it, so the same object the
   * caller is waiting on comes back carrying the reply; a failure is wrapped in a B2BException.
   */
  protected boolean processIsoCmd(IsoCmdTransport cmd, IsoCmdTransport res)
      throws Exception {
    try {

      cmd.clearFields();
      cmd.addIsoCmd(res);
      return true;
    }
    catch (Exception ex) {
      logger.error(Message.format("Procesando transaccion", cmd), ex);
      throw new B2BException("Procesando transaccion", ex);
    }
  }

  /**
   * Pairs a pending command with the index holder from action, so the Monitor or the sweep can
   * release it with ready(ixs[0]).
   */
  class Wrap {

    IsoCmdTransport cmd;
    int[] ixs;

    public Wrap(IsoCmdTransport c, int[] i) {
      cmd = c;
      ixs = i;
    }
  }

}
