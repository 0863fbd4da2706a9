package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.TimeOutException;
import b2b.util.log.Message;

import electric.xml.Element;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Connecto básico para comunicar por socket en el modo bi-direccional<br>
 * 
 */
public class ProviConnectorSocketBi extends ConnectorSocket
{

  /**Logger para Connector*/
  static Logger logger = Logger.getLogger(ProviConnectorSocketBi.class);

  /**Logger para el visualizar la trama real*/
  static Logger loggerTrama = Logger.getLogger("trama.visible");

  /**Tabla para poder recuperar las instancias de consulta basado en el 
   * TransactionId de la Transaction*/
  protected Hashtable tabla = null;

  /**
   * Run flag for the Monitor loop. ending sets it false, and the loop stops after its current read
   * returns.
   */
  protected volatile boolean blEjecutar = true;

  /**Thread para atender los eventos de la conexion socket del proveedor en
   * modo asincrono*/
  private Monitor monitor;

  /**
   * Método inicia el Connector usando el elemento xml de configuración. Lee los parámetros que indican la dirección del servidor
   * con el que se hace al uso y lo abre.
   * @param element Elemento de configuración del Connector
   * @throws Exception
   */
  public void setConfig(Element element) throws Exception
  {
    try
    {
      super.setConfig(element);

      if(tabla == null)
      {
        // Lookup and install happen under the class lock, so connectors configured at the same
        // moment share one table per name.
        synchronized(ProviConnectorSocketBi.class)
        {
          if(logger.isDebugEnabled())
            logger.debug(Message.format("Buscando en contexto a \"tablaColas\""));

          // The table is fetched by the JNDI name "tablaColas". Connectors with the same name
          // share one table of pending requests.
          Hashtable tablaColas = (Hashtable) (new InitialContext())
              .lookup("tablaColas");

          if(!tablaColas.containsKey(getNombre()))
          {
            tabla = new Hashtable();
            tablaColas.put(getNombre(), tabla);

            if(logger.isDebugEnabled())
              logger.debug(Message.format("Guardado en tabla de colas a "
                  + getNombre() + " " + tabla));
          }
          else
          {
            tabla = (Hashtable) tablaColas.get(getNombre());

            if(logger.isDebugEnabled())
              logger.debug(Message.format("Obtenida de tabla de colas a "
                  + getNombre() + " " + tabla));
          }
        }
      }
      // One persistent socket: enviaDatos writes to it and the Monitor thread reads every incoming
      // frame from it.
      server.open(new Socket(addressServer, portServer));

      monitor = new Monitor();
      // Daemon, so the reader thread does not keep the JVM alive on its own.
      monitor.setDaemon(true);
      monitor.setName(Thread.currentThread().getName() + "-Monitor");
      monitor.start();
      // Registered only after the socket and monitor are up. It is removed when a send fails or
      // the monitor stops.
      StatusConnector.setConnector(this.getNombre());
    }
    catch(Exception ex)
    {
      logger.error(Message.format("Configurando Connector"), ex);
      throw new B2BException("Configurando Connector", ex);
    }
  }

  /**
   * Realiza los procedimientos de recepción de una transacción provenientes
   * de la capa superior con la que se encuentra el conector. Recibe una transacción, ejecuta preProcesar llamando 
   * al proceso Procesar del Connector y luego a postProcesar.
   * 
   * @param obj IsoCmd 
   */
  public void action(Object obj)
  {
    try
    {
      int[] ixs = new int[1];
      // ixs[0] is kept until the Monitor matches the reply and calls ready with it.
      IsoCmdTransport t = IsoCmdTransport.getIsoCmd(obj, TIMEOUT, ixs);

      if(logger.isDebugEnabled())
        logger.debug(Message.format("IsoCmd recibido del cliente: "
            + t.toString(), t));

      try
      {
        t.addOutput(getNombre());

        if(logger.isDebugEnabled())
          logger.debug(Message.format("llamando a preprocesar con TransactionId="
              + t.getTransactionId(), t));

        if(preProcesar(t))
        {
          Exception ex = null;

          try
          {

            if(logger.isDebugEnabled())
              logger.debug(Message.format("llamando a procesar con TransactionId="
                  + t.getTransactionId(), t));

            // Returns as soon as the request is written. The reply is delivered later by the
            // Monitor thread.
            procesar(t, ixs);
          }
          catch(Exception ex1)
          {
            ex = ex1;
            logger.error(Message.format("Ejecutando Procesar con TransactionId="
                + t.getTransactionId(), t), ex);
            // postProcesar removes any table entry stored before the failure, and the
            // transaction goes back to the caller.
            postProcesar(t, false, ex);
            t.delOutput();
            t.ready(ixs[0]);
          }
        }
        if(logger.isDebugEnabled())
          logger.debug(Message.format("saliendo de action", t));
      }
      catch(RuntimeException e)
      {
        logger.error(Message.format("Procesando transaccion", t), e);
        t.delOutput();

        if(logger.isDebugEnabled())
          logger.debug(Message.format("IsoCmd devuelto al cliente: "
              + t.toString(), t));
        t.ready(ixs[0]);
      }
    }
    catch(Exception e)
    {
      logger.error(Message.format("Procesando transaccion"), e);
    }
  }

  /**
   * Preproceso de la transacción antes de que sea procesada
   * 
   * @param cmd La transacción
   * @return boolean true si se continúa con el proceso, falso si se descarta el proceso
   * @throws Exception
   */
  public boolean preProcesar(IsoCmdTransport cmd) throws Exception
  {
    if(logger.isInfoEnabled())
      logger.info(Message.format("Recibida transaccion ", cmd));

    return true;
  }

  /**
   * Proceso de la transacción. Se encarga de convertir la transacción a
   * su representación intermedia (integrador) y enviarla por el socket
   * 
   * @param cmd Transaccion a procesar
   * @return boolean  true si se continúa con el proceso, falso si se descarta el proceso
   * @throws Exception
   */
  public boolean procesar(IsoCmdTransport cmd, int[] ixs) throws Exception
  {

    byte[] trama = null;

    try
    {

      dStart = timer.start();
      if(logger.isInfoEnabled())
        logger.info(Message.format("Recibida transaccion " + cmd, cmd));

      // Encoded before anything is stored, so an encoding failure leaves no pending entry.
      trama = encode(cmd);

      // Genera la clave compuesta por transactionId + terminalId
      String key = getKey(cmd);

      if(logger.isInfoEnabled())
        logger.info(Message.format("luego de encode transaccion " + cmd, cmd));

      if(logger.isDebugEnabled())
        logger.debug(Message.format("tiempo de encode en connector: "
            + timer.end(dStart), cmd));

      if(logger.isInfoEnabled())
        logger.info(Message.format("convertido isocmd a trama para ser enviada[*******************]", cmd));

      if(loggerTrama.isDebugEnabled())
        loggerTrama.debug(Message.format("convertido isocmd a trama para ser enviada["
            + BcdLib.bytes_hexStr(trama) + "]", cmd));

      // Responses expect no answer, so only requests are kept waiting in tabla.
      if(cmd.isResponse())
      {
      	if(logger.isInfoEnabled())
      		logger.info(Message.format("isocmd es respuesta con key " + key, cmd));
      }
      else
      {	
      		// The entry must exist before enviaDatos. Otherwise the Monitor could read the reply
      		// first and forward it as unsolicited.
      		tabla.put(key, new Wrap(cmd, ixs));
      		if(logger.isInfoEnabled())
      		logger.info(Message.format("guardado isocmd, en la tabla transacciones con key " + key, cmd));
      }

      enviaDatos(trama);

      if(logger.isInfoEnabled())
        logger.info(Message.format("enviado isocmd, esperando por respuesta", cmd));

      return true;
    }
    catch(Exception ex)
    {
      // Any send-side failure marks this connector unavailable.
      StatusConnector.removeConnector(getNombre());
      logger.error(Message.format("Procesando transaccion", cmd), ex);

      throw new B2BException("Procesando transaccion", ex);
    }
  }

  /**
   * Postproceso de la transacción.
   * 
   * @param cmd IsoCmd 
   * @param procesado boolean true si la transacción fue procesada, false si no fue procesada.
   * @param ex Excepción. Diferente de null si hubo una excepción durante el proceso de la transacción.
   */
  public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex)
      throws Exception
  {
    if(logger.isInfoEnabled())
      logger.info(Message.format("en postProcesar con TransactionId="
          + cmd.getTransactionId(), cmd));
    // Removes by cmd's current key. After procesarThread, its fields come from the reply, whose
    // key located the entry. A missing key is a no-op.
    tabla.remove(getKey(cmd));
    if(logger.isInfoEnabled())
      logger.info(Message.format("removiendo transaccion de tabla " + getKey(cmd), cmd));
  }

  /**
   * Envia la información de datos
   * @see b2b.platform.connector.ConnectorSocket#enviaDatos(byte[])
   */
  protected void enviaDatos(byte[] trama) throws Exception
  {
    // Writes on the shared socket opened in setConfig.
    server.write(trama);
  }

  /**
   * @param cmd Command
   * @return Response
   * @see b2b.platform.connector.ConnectorSocket#recibeDatos(IsoCmdTransport)
   */
  protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception
  {
    throw new B2BException("metodo vacio");
  }

  /**
   * Ejecuta acciones necesarias al finalizar el connector
   */
  public void ending()
  {
    if(logger.isInfoEnabled())
      logger.info(Message.format("en ending"));

    // Must be cleared before super.ending so the Monitor loop stops instead of reading again.
    blEjecutar = false;
    super.ending();

  }

  /**
   * Decodifica la trama leida del socket para ser representada internamente en una Transaction.
   * 
   * @param trama Trama leida
   * @param c Si se desea agregar el IsoCmdTransport a un IsoCmdTransport existente. Si es null crea una nueva IsoCmdTransport con la trama.
   * @return Una IsoCmdTransport con los campos de la trama agregados.
   * @throws Exception
   */
  protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c)
      throws Exception
  {
    return decode(trama, c, null);
  }

  /**
   * Decodifica la trama leida del socket para ser representada internamente en una Transaction.
   * 
   * @param trama Trama leida
   * @param c Si se desea agregar el IsoCmdTransport a un IsoCmdTransport existente. Si es null crea una nueva IsoCmdTransport con la trama.
   * @param msgId Código de mensaje con el que se conoce la trama.
   * @return Una IsoCmdTransport con los campos de la trama agregados.
   * @throws Exception
   */
  protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c,
      String msgId) throws Exception
  {
    IsoCmdTransport r;

    // With c given, fields are decoded into it. Otherwise a new transaction is built and tagged
    // with this formatter's name.
    if(c != null)
    {
      if(msgId == null)
        fmt.decode(trama, c);
      else
        fmt.decode(trama, c, msgId);

      r = c;
    }
    else
    {
      r = new IsoCmdTransport(msgId == null ? fmt.decode(trama) : fmt
          .decode(trama, msgId));
      r.setFormatterInputName(formatterName);
    }

    if(logger.isInfoEnabled())
      logger.info(Message.format("IsoCmd generado a partir de trama " + r));
    return r;
  }

  /**
   * Clase interna para guardar la transacción y los poolItems utilzados en ella.
   *
   */
  class Wrap
  {
    IsoCmdTransport cmd;
    int[] ixs;

    public Wrap(IsoCmdTransport c, int[] i)
    {
      cmd = c;
      ixs = i;
    }
  }

  /**Thread para monitorear los eventos de la conexion socket con el canal*/
  private class Monitor extends Thread
  {
    /**
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
      Exception ex = null;
      boolean resultado = false;

      while(blEjecutar)
      {
        try
        {
          // A null result means timeout or interrupted read. The loop continues and rechecks
          // blEjecutar.
          IsoCmdTransport res;

          // espera por eventos del socket
          if((res = recibeDatosThread()) == null)
            continue;

          String key = getKey(res);

          if(logger.isInfoEnabled())
            logger.info(Message.format("buscando en la tabla transacciones con key " + key));

          // A missing entry leaves both cmd and ixs null.
          Wrap wrap = (Wrap) tabla.get(key);
          IsoCmdTransport cmd = wrap == null ? null : wrap.cmd;
          int[] ixs = wrap == null ? null : wrap.ixs;

          // No pending request means an unsolicited message from the server. It is forwarded
          // upstream as a new transaction.
          if(cmd == null)
          {
            if(logger.isInfoEnabled())
              logger.info(Message.format("no existe transaccion con esa clave, enviando a " + output));

            enviaTransaction(res);
            continue;
          }

          try
          {
            // Reset for each message because resultado is declared outside the loop.
            resultado = false;

            try
            {
              if(logger.isDebugEnabled())
                logger.debug(Message.format("llamando a procesarThread con TransactionId="
                    + cmd.getTransactionId(), cmd));

              resultado = procesarThread(cmd, res);
            }
            catch(Exception ex1)
            {
              ex = ex1;
              logger.error(Message.format("Ejecutando Procesar con TransactionId="
                  + cmd.getTransactionId(), cmd), ex);
            }

            finally
            {
              if(logger.isDebugEnabled())
                logger.debug(Message.format("llamando a procesarThread con TransactionId="
                    + cmd.getTransactionId(), cmd));

              // Also removes the entry from tabla, so a duplicate reply with the same key is
              // treated as unsolicited.
              postProcesar(cmd, resultado, ex);
            }
          }
          catch(RuntimeException e)
          {
            logger.error(Message.format("Procesando transaccion", cmd), e);
          }
          finally
          {
            // Always releases the waiting caller once its request was matched, even if processing
            // failed.
            cmd.delOutput();

            if(logger.isDebugEnabled())
              logger.debug(Message.format("IsoCmd devuelto al cliente: "
                  + cmd.toString(), cmd));

            cmd.ready(ixs[0]);
          }
        }
        catch(Exception ex1)
        {
          // Any other failure stops the monitor for good. The environment is finalized and the
          // connector is deregistered.
          logger.error(Message.format("En run de clase Monitor"), ex1);

          if(logger.isDebugEnabled())
            logger.debug(Message.format("llamando a finalizar del entorno"));

          entorno.finalizar();
          StatusConnector.removeConnector(getNombre());

          // ante un error el monitor deja de atender el socket
          break;
        }
      }
    }
  }

  /**
   * Lee una trama del socket del servidor y la decodifica.
   *  
   * Funciona en Monitor
   *  
   * @return Transacción recibida, o null si no se recibió nada
   * @throws Exception
   */
  protected IsoCmdTransport recibeDatosThread() throws Exception
  {
    try
    {
      // Waits for one frame, passing 10000 as the read timeout argument. A timeout makes the
      // method return null.
      byte[] trama = server.read(10000);

      if(logger.isInfoEnabled())
        logger.info(Message.format("leida trama [" + BcdLib.bytes_hexStr(trama) + "]")); // asi lee la respuesta

      IsoCmdTransport res = decode(trama, null);

      if(logger.isInfoEnabled())
        logger.info(Message.format("Recibida transaccion " + res, res));

      return res;
    }
    catch(TimeOutException toe)
    {
    }
    catch(InterruptedIOException ieo)
    {
      // Logged, then null is returned so the Monitor keeps running.
      logger.error(Message.format("recibida InterruptedIOException mientras esperaba datos"), ieo);
    }
    catch(IOException io)
    {
      logger.error(Message.format("recibida IOException mientras esperaba datos"), io);
      // Propagated so the Monitor stops and deregisters the connector.
      throw new B2BException("Esperando por datos del socket", io);
    }

    return null;
  }

  /**
   * Reemplaza los campos de la transacción con los de la respuesta.
   * 
   * @param cmd Transaccion a procesar
   * @param res Transacción de respuesta
   * @return boolean  true si se continúa con el proceso, falso si se descarta el proceso
   * @throws Exception
   */
  protected boolean procesarThread(IsoCmdTransport cmd, IsoCmdTransport res)
      throws Exception
  {
    try
    {
      // Fields are cleared first so the reply replaces the request fields instead of merging with
      // them.
      cmd.clearFields();
      cmd.addIsoCmd(res);

      return true;
    }
    catch(Exception ex)
    {
      logger.error(Message.format("Procesando transaccion"), ex);
      throw new B2BException("Procesando transaccion", ex);
    }
  }

}
