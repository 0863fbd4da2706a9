package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.BinSocketBase;
import b2b.util.TimeOutException;
import b2b.util.log.Message;

import electric.xml.Element;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Conector de aplicación que recibe una petición, la envía a otro servidor
 * por socket y luego espera por su respuesta.
 */
public class ConnectorSocketTrx extends ConnectorSocket
{

  /**Logger para Conector*/
  static Logger logger = Logger.getLogger(ConnectorSocketTrx.class);

  /**Tabla para poder recuperar las instancias de consulta basado en el 
   * TransactionId de la Transaction*/
  protected static Hashtable tabla = new Hashtable();

  /**
   * Método inicia el Connector usando el elemento xml de configuración.
   * @param element Elemento de configuración del Connector
   * @throws Exception
   */
  public void setConfig(Element element) throws Exception
  {
    try
    {
      // Configuration is delegated entirely to the base class. Any failure is logged and rethrown
      // as B2BException, so callers see one exception type.
      super.setConfig(element);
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
      // One-element array used as an out-parameter. Only getIsoCmd can set ixs[0] here, and the
      // same array travels through procesar to the final ready(ixs[0]).
      int[] ixs = new int[1];
      IsoCmdTransport t = IsoCmdTransport.getIsoCmd(obj, TIMEOUT, ixs);

      if(logger.isDebugEnabled())
        logger.debug(Message.format("IsoCmd recibido del cliente: "
            + t.toString(), t));

      try
      {
        // Output registered before processing. Every reply path undoes it with delOutput before
        // calling ready.
        t.addOutput(getNombre());

        if(logger.isDebugEnabled())
          logger.debug(Message.format("llamando a preprocesar con TransactionId="
              + t.getTransactionId(), t));

        // If preProcesar returns false, this method sends no reply, because ready is reached only
        // through procesar or the RuntimeException branch below.
        if(preProcesar(t))
        {
          Exception ex = null;

          try
          {

            if(logger.isDebugEnabled())
              logger.debug(Message.format("llamando a procesar con TransactionId="
                  + t.getTransactionId(), t));
            // This call is synchronous. MonitorTrx.run sends the request, waits for the reply and
            // calls ready before it returns.
            procesar(t, ixs);
          }
          catch(Exception ex1)
          {
            ex = ex1;
            logger.error(Message.format("Ejecutando Procesar con TransactionId="
                + t.getTransactionId()), ex);
            // A checked exception from procesar only reaches postProcesar with procesado=false.
            // The cmd is not released on this path.
            postProcesar(t, false, ex);
          }

        }

        if(logger.isDebugEnabled())
          logger.debug(Message.format("saliendo de action", t));

      }
      catch(RuntimeException e)
      {
        // Only a RuntimeException gets here. It releases the caller by removing this connector's
        // output and calling ready with the same index.
        logger.error(Message.format("Procesando transaccion"), e);
        t.delOutput();

        if(logger.isDebugEnabled())
          logger.debug(Message.format("IsoCmd devuelto al cliente: "
              + t.toString(), t));
        t.ready(ixs[0]);

      }

    }
    catch(Exception e)
    {
      // The outer catch absorbs everything, including a failure in getIsoCmd, where there is no
      // transaction to release.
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
    // Every transaction is accepted by default. Subclasses may return false to skip procesar.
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
    try
    {
      dStart = timer.start();
      // MonitorTrx is not a Thread, so run executes on the calling thread and blocks until the
      // reply is handled.
      MonitorTrx trx = new MonitorTrx();
      trx.run(cmd, ixs);
      if(logger.isInfoEnabled())
        logger.info(Message.format("enviado isocmd, esperando por reAGREGADO 0D0A!!!spuesta", cmd));

      // Returns true once run finishes, even if run failed, because run catches all exceptions
      // itself.
      return true;
    }
    catch(Exception ex)
    {
      logger.error(Message.format("Procesando transaccion"), ex);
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
    // Only logs here. This connector keeps no pending entry in tabla, so nothing is removed.
    if(logger.isInfoEnabled())
      logger.info(Message.format("en postProcesar con TransactionId="
          + cmd.getTransactionId(), cmd));
  }

  /**
   * @param cmd Command
   * @return Response
   * @see b2b.platform.connector.ConnectorSocket#recibeDatos(IsoCmdTransport)
   */
  protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception
  {
    // Always throws. Replies are read through recibeDatosThread instead.
    throw new B2BException("metodo vacio");
  }

  /**
   * Ejecuta acciones necesarias al finalizar el connector
   */
  public void ending()
  {
    if(logger.isInfoEnabled())
      logger.info(Message.format("en ending"));
  }
  /**
   * Pairs a transaction with the index array needed to release it through ready.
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

  /**
   * Genera la clave para obtener o insertar la transacción de la tabla usando transactionId y terminalId.
   * @param cmd Transacción
   * @return String clave para usar.
   */
  protected String getKey(ITransaction cmd)
  {
    StringBuffer buff = new StringBuffer();

    // Key is transactionId, '=', trimmed terminalId. For example, 123 and " T01 " give "123=T01".
    // A null terminalId makes trim throw NullPointerException.
    buff.append(cmd.getTransactionId()).append('=').append(
        cmd.getTerminalId().trim());

    String key = buff.toString();

    if(logger.isInfoEnabled())
      logger.info(Message.format("clave creada es " + key));

    return key;
  }

  /**
   * Monitor para recibir transacción de vuelta desde el proveedor o agregado.
   * 
   */
  private class MonitorTrx
  {

    /**
     * Envía la transacción al servidor, espera la respuesta y la devuelve al cliente.
     */
    public void run(IsoCmdTransport cmd, int[] ixs)
    {
      Exception ex = null;
      boolean resultado = false;

      try
      {

        // Encoding and the full send/receive round trip happen before any release logic. A failure
        // here goes to the outer catch, not to the finally below.
        byte[] req = encode(cmd);
        IsoCmdTransport res = recibeDatosThread(req);
        // res is null when the read timed out. getKey then throws, and the outer catch handles it.
        String key = getKey(res);
        if(logger.isInfoEnabled())
          logger.info(Message.format("buscando en la tabla transacciones con key "
              + key));

        if(logger.isInfoEnabled())
          logger.info(Message.format("cmd=" + cmd));

        try
        {

          // resultado stays false if procesarThread throws, so postProcesar can tell success from
          // failure.
          resultado = false;

          try
          {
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
              logger.debug(Message.format("llamando a postProcesar TransactionId="
                  + cmd.getTransactionId(), cmd));
            // Runs whether or not procesarThread succeeded. ex is non-null only on failure.
            postProcesar(cmd, resultado, ex);
          }

        }
        catch(RuntimeException e)
        {
          logger.error(Message.format("Procesando transaccion", cmd), e);
        }
        finally
        {
          // Once a reply was decoded, the caller is always released, even if processing or
          // postProcesar throws a RuntimeException.
          cmd.delOutput();

          if(logger.isDebugEnabled())
            logger.debug(Message.format("IsoCmd devuelto al cliente: "
                + cmd.toString(), cmd));
          cmd.ready(ixs[0]);
        }

      }
      catch(Exception ex1)
      {
        logger.error(Message.format("En run de clase MONITOR_TRX", cmd), ex1);

        if(logger.isDebugEnabled())
        {
          logger.debug(Message.format("llamando a finalizar del entorno", cmd));
        }
        // Any failure before a reply is decoded ends the environment, and the caller's transaction
        // goes back unanswered.
        cmd.delOutput();
        cmd.ready(ixs[0]);
        entorno.finalizar();
      }
    }

  }

  /**
   * Envía la trama terminada en CR LF por un socket nuevo al servidor, lee la respuesta
   * (sin los dos últimos bytes) y la decodifica.
   * 
   * @param req Trama a enviar
   * @return Transacción de respuesta, o null si no se pudo leer
   * @throws Exception
   */

  protected IsoCmdTransport recibeDatosThread(byte[] req) throws Exception
  {

    BinSocketBase trx = null; // conexion de esta peticion, cerrada al terminar
    try
    {

      byte[] trama;
      // Buffer two bytes longer so CR LF can be appended. For example, a 50-byte request goes out
      // as 52 bytes.
      byte[] req2 = new byte[req.length + 2];

      System.arraycopy(req, 0, req2, 0, req.length);

      req2[req.length] = (byte) 0x0D;
      req2[req.length + 1] = (byte) 0x0A;

      // A new connection is opened for every request and closed when it ends.
      trx = new BinSocketBase(addressServer, portServer, 1000);
      trx.write(req2);
      // Blocks for a reply, with 10 * 1000 passed as the read timeout argument.
      byte[] data = trx.read(10 * 1000);

      // A null or empty reply is an error, unlike a timeout, which returns null.
      if(data == null || data.length == 0)
      	throw new Exception("No existe respuesta a la transacci\u00f3n");

      trama = null;
      // Only replies longer than 3 bytes lose their last two bytes, so 52 bytes become 50. Replies
      // of 1 to 3 bytes leave trama null, and null is passed to decode.
      if(data.length > 3)
      {
        trama = new byte[data.length - 2];
        try
        {
          System.arraycopy(data, 0, trama, 0, data.length - 2);
        }
        catch(RuntimeException e)
        {
          // The copy failure is rethrown as a plain Exception carrying only the message.
          e.fillInStackTrace();
          throw new Exception(e.getMessage());
        }
      }

      if(logger.isInfoEnabled())
        logger.info(Message.format("leida trama [" + BcdLib.bytes_hexStr(trama) + "]")); // asi lee la respuesta


      IsoCmdTransport res = decode(trama, null);

      if(logger.isInfoEnabled())
        logger.info(Message.format("Recibida transaccion " + res, res));

      return res;

    }
    catch(TimeOutException toe)
    {
    	// A timeout is not an error here; the caller receives null.
    	return null;
    }
    catch(InterruptedIOException ieo)
    {
      // Must stay before the IOException catch, since it is a subclass. It is logged and falls
      // through to return null.
      logger.error(Message.format("recibida InterruptedIOException mientras esperaba datos"), ieo);
    }
    catch(IOException io)
    {
      logger.error(Message.format("recibida IOException mientras esperaba datos"), io);
      // Any other I/O failure is wrapped and propagated.
      throw new B2BException("Esperando por datos del socket", io);
    }
    finally
    {
      if(trx != null) trx.close();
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
