/*
 * Keeps one persistent socket per connector and matches replies to requests asynchronously.
 * setConfig gets the request table that is shared through JNDI under the connector's name, opens
 * the socket and starts a daemon Monitor thread. action registers each request under its
 * transaction-id and terminal key and sends it without waiting. Monitor reads frames, looks up
 * their key, merges each reply into the waiting request and releases it with ready. Frames with no
 * matching request are forwarded with enviaTransaction. The table is the state shared between
 * client threads and the monitor, and blEjecutar stops the loop.
 */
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
import java.util.Date;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class ConnectorSocketBi extends ConnectorSocket {
  static Logger logger = Logger.getLogger(ConnectorSocketBi.class);
  static Logger loggerTrama = Logger.getLogger("trama.visible");

  /**
   * Maps getKey strings to Wrap entries for requests that are awaiting a reply. The same Hashtable
   * is shared by every instance configured with the same name.
   */
  protected Hashtable tabla = null;
  /**
   * Volatile so the Monitor thread sees the change made by ending.
   */
  protected volatile boolean blEjecutar = true;
  
  private Monitor monitor;

  /**
   * Pairs a pending request with the index array filled by getIsoCmd; its first slot is later
   * passed to ready to release the waiting client.
   */
  class Wrap {
    IsoCmdTransport cmd;
    int[] ixs;
    public Wrap(IsoCmdTransport c,int[] i) {
      cmd=c;
      ixs=i;
    }
  }
   
  public void setConfig(Element element) throws Exception {
    try {
      super.setConfig(element);
        
      if (tabla == null) {
        // Locking on the class makes the check-then-put on the shared tablaColas atomic among
        // instances, so connectors with the same name end up with one table.
        synchronized (ConnectorSocketBi.class) {
          if (logger.isDebugEnabled())
            logger.debug(Message.format("Buscando en contexto a \"tablaColas\""));
            
          Hashtable tablaColas = (Hashtable)new InitialContext().lookup("tablaColas");
            
          if (!tablaColas.containsKey(getNombre())) {
            tabla = new Hashtable();
                
            tablaColas.put(getNombre(), tabla);
              
            if (logger.isDebugEnabled())
              logger.debug(Message.format("Guardado en tabla de colas a " + getNombre() + " " + tabla));
          } else {
            tabla = (Hashtable)tablaColas.get(getNombre());
              
            if (logger.isDebugEnabled())
              logger.debug(Message.format("Obtenida de tabla de colas a " + getNombre() + " " + tabla));
          }
        }
      }

      // Unlike the parent class, the connection is opened once here and reused for every
      // transaction.
      server.open(new Socket(addressServer, portServer));

      monitor = new Monitor();

      // A daemon thread, so the reader does not keep the JVM alive on its own.
      monitor.setDaemon(true);
      monitor.setName(Thread.currentThread().getName() + "-Monitor");
      monitor.start();

//############## STATUS START ############## 
      StatusConnector.setConnector(getNombre());
//############## STATUS END ################
    } catch (Exception ex) {
      logger.error(Message.format("Configurando Connector"), ex);
      throw new B2BException("Configurando Connector", ex);
    }    
  }

  public void action(Object obj) {
    try {
      int[] ixs = new int[1];
      // getIsoCmd fills ixs[0], and that same index is passed to every ready call for this
      // transaction.
      IsoCmdTransport t = IsoCmdTransport.getIsoCmd(obj, TIMEOUT, ixs);

      if (logger.isDebugEnabled())
        logger.debug(Message.format("IsoCmd recibido del cliente: " + t.toString(),t));

      Exception ex = null;

      try {
        // Verifico el PROCESSOR_TIMEOUT
        if(t.getString("processor_timeout") != null){
          Date now = new Date();
          long timeactual = now.getTime();
          if(timeactual>t.getlong("processor_timeout")){
            if (logger.isDebugEnabled())
              logger.debug(Message.format("ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO", t));

            t.ready(ixs[0]); // devuelvo la transaccion sin procesar
            throw new Exception("Connector [" + t.getString("vtid")+":"+t.getString("seqnum") + "] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO");
          }
        }

        // Paired with delOutput, which runs either in the failure path below or in Monitor after
        // the reply arrives.
        t.addOutput(getNombre());
       
        if (logger.isDebugEnabled())
          logger.debug(Message.format("llamando a preprocesar con TransactionId=" + t.getTransactionId(),t));

        if (preProcesar(t)) {
          try {
            if (logger.isDebugEnabled())
              logger.debug(Message.format("llamando a procesar con TransactionId=" + t.getTransactionId(),t));
            // procesar only registers the request and sends it. On success, ready is not called
            // here, so the client stays blocked until Monitor matches the reply.
            procesar(t,ixs);
          } catch (Exception ex1) {
            ex = ex1;
            logger.error(Message.format("Ejecutando Procesar con TransactionId=" + t.getTransactionId(),t), ex);
            // On failure the table entry is removed and the client is released at once.
            postProcesar(t, false, ex);
            t.delOutput();
            t.ready(ixs[0]);
          }
        }
        
        if (logger.isDebugEnabled())
          logger.debug(Message.format("saliendo de action",t)); 
      } catch (RuntimeException e) {
        logger.error(Message.format("Procesando transaccion",t), e);
        
        t.delOutput();
        
        if (logger.isDebugEnabled())
          logger.debug(Message.format("IsoCmd devuelto al cliente: " + t.toString(), t));
          
        t.ready(ixs[0]);        
      }
    } catch (Exception e) {
      logger.error(Message.format("Procesando transaccion"), e);
    }
  }
  
  public boolean preProcesar(IsoCmdTransport cmd) throws Exception {
    if (logger.isInfoEnabled())
      logger.info(Message.format("Recibida transaccion ", cmd));
    
    return true;   
  }

  public boolean procesar(IsoCmdTransport cmd,int[] ixs) throws Exception {
    byte[] trama = null;

    try {
      dStart = timer.start();

      if (logger.isInfoEnabled())
        logger.info(Message.format("Recibida transaccion " + cmd,cmd));
        
      trama = encode(cmd);
      String key = getKey(cmd);
      
      if (logger.isInfoEnabled())
        logger.info(Message.format("luego de encode transaccion " + cmd,cmd));

      if (logger.isDebugEnabled())
        logger.debug(Message.format("tiempo de encode en connector: " + timer.end(dStart),cmd));
      
      if (logger.isInfoEnabled()) {
        logger.info(Message.format("convertido isocmd a trama para ser enviada[*******************]",cmd));
      }    
      
      if (loggerTrama.isDebugEnabled()) {
        loggerTrama.debug(Message.format("convertido isocmd a trama para ser enviada[" + BcdLib.bytes_hexStr(trama) + "]",cmd));
      }    

      // Responses are sent without a table entry, so nothing waits on them.
      if (cmd.isResponse()) {
        if (logger.isInfoEnabled())
          logger.info(Message.format("isocmd es respuesta con key " + key,cmd));
      } else {
        // The entry is registered before sending, so a fast reply on the Monitor thread already
        // finds it. A second request with the same key replaces the earlier Wrap.
        tabla.put(key, new Wrap(cmd,ixs));
        
        if (logger.isInfoEnabled())
          logger.info(Message.format("guardado isocmd, en la tabla transacciones con key " + key,cmd));
      }

      enviaDatos(trama);
      
      if (logger.isInfoEnabled()) {
        logger.info(Message.format("enviado isocmd, esperando por respuesta",cmd));
      }    
      return true;
    } catch (Exception ex) {
      logger.error(Message.format("Procesando transaccion",cmd), ex);
      throw new B2BException("Procesando transaccion", ex);
    }
  }

  public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception {
    if (logger.isInfoEnabled())
      logger.info(Message.format("en postProcesar con TransactionId=" + cmd.getTransactionId(),cmd));

    // Both the failure path in action and Monitor call this method to drop the pending entry by
    // its key.
    tabla.remove(getKey(cmd));
    
    if (logger.isInfoEnabled())
      logger.info(Message.format("removiendo transaccion de tabla " + getKey(cmd),cmd));
  }
  
  protected void enviaDatos(byte[] trama) throws Exception {
    server.write(trama);
  }

  protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception {
    // Replies are read only by Monitor through recibeDatosThread; this synchronous hook always
    // throws.
    throw new B2BException("metodo vacio");
  }
  
  public void ending() {
    if (logger.isInfoEnabled())
      logger.info(Message.format("en ending"));

    // Monitor checks the flag between reads, so it stops once its current read returns.
    blEjecutar = false;
    super.ending();
  }
  
  protected String getKey(ITransaction cmd) {
    StringBuffer buff = new StringBuffer ();
   
    // Example: transaction id 42 and terminal id " T7 " give "42=T7". A reply matches only if both
    // values decode to the same ones as in the request.
    buff.append(cmd.getTransactionId()).append ('=').append(cmd.getTerminalId().trim());
   
    String key = buff.toString();

    if (logger.isInfoEnabled())
      logger.info(Message.format("clave creada es " + key));

    return key;
  }  

  private class Monitor extends Thread {
    public void run() {
      Exception ex = null;
      boolean resultado = false;
      
      while (blEjecutar) {
        try {
          IsoCmdTransport res = recibeDatosThread();
          // null means the read timed out or was interrupted; the loop then just checks blEjecutar
          // again.
          if (res != null) {
            String key = getKey(res);
            
            if (logger.isInfoEnabled())
              logger.info(Message.format("buscando en la tabla transacciones con key " + key));
                
            Wrap wrap = (Wrap)tabla.get(key);
            IsoCmdTransport cmd = wrap == null ? null : wrap.cmd;
            int[] ixs = wrap == null ? null : wrap.ixs;

            // A frame with no pending request is forwarded to output as a new transaction through
            // enviaTransaction.
            if(cmd == null){
              if (logger.isInfoEnabled())
                logger.info(Message.format("no existe transaccion con esa clave, enviando a " + output));
              
              enviaTransaction(res);
            } else {
              try {
                resultado = false;
                try {
                  if (logger.isDebugEnabled())
                    logger.debug(Message.format("llamando a procesarThread con TransactionId=" + cmd.getTransactionId(),cmd));
                    
                  resultado = procesarThread(cmd, res);
                } catch (Exception ex1) {
                  ex=ex1;
                  logger.error(Message.format("Ejecutando Procesar con TransactionId=" + cmd.getTransactionId(),cmd), ex);
                } finally {
                  if (logger.isDebugEnabled())
                    logger.debug(Message.format("llamando a procesarThread con TransactionId=" + cmd.getTransactionId(),cmd));

                  // Runs even when procesarThread fails, so the table entry is removed either way.
                  postProcesar(cmd, resultado, ex);
                }
              } catch (RuntimeException e) {
                logger.error(Message.format("Procesando transaccion",cmd), e);
              } finally {
                // In every case the output added in action is dropped, and the waiting client is
                // released with whatever the request now holds.
                cmd.delOutput();
                if (logger.isDebugEnabled())
                  logger.debug(Message.format("IsoCmd devuelto al cliente: " + cmd.toString(), cmd));
              
                cmd.ready(ixs[0]);        
              }
            }
          }
        } catch (Exception ex1) {
          // Any exception reaching here, including a socket IOException rethrown by
          // recibeDatosThread, is fatal. The environment is finalized, the connector is removed
          // from StatusConnector and the thread ends.
          logger.error(Message.format("En run de clase Monitor"), ex1);
            
          if (logger.isDebugEnabled())
            logger.debug(Message.format("llamando a finalizar del entorno"));
          
          entorno.finalizar();
          StatusConnector.removeConnector(getNombre());
          
          break;
        }
      }
    }
  }
  
  protected IsoCmdTransport recibeDatosThread() throws Exception {
    try {
      // A bounded read, so the loop gets back to blEjecutar regularly even when no data arrives.
      byte[] trama = server.read(10000);

      if (logger.isInfoEnabled())
        logger.info(Message.format("leida trama [" + BcdLib.bytes_hexStr(trama) + "]"));

      // Decodes into a new command, because the matching request is only known once the key of the
      // reply has been computed.
      IsoCmdTransport res = decode(trama, null);
      
      if (logger.isInfoEnabled())
        logger.info(Message.format("Recibida transaccion " + res,res));
      
      return res;
    } catch (TimeOutException toe) {
      //En el caso del timeout, se pasa porque no es un error sino un control
    } catch (InterruptedIOException ieo) {
      // Logged and treated like a timeout: null is returned and the monitor keeps running.
      logger.error(Message.format("recibida InterruptedIOException mientras esperaba datos"), ieo); 
    } catch (IOException io) {
      logger.error(Message.format("recibida IOException mientras esperaba datos"), io);
      
      // Other I/O errors propagate and end the monitor loop through its catch.
      throw new B2BException("Esperando por datos del socket", io);  
    }
     
    return null;  
  }
  
  protected boolean procesarThread(IsoCmdTransport cmd, IsoCmdTransport res) throws Exception {
    try {
      // Same merge as the synchronous connector: the request's fields are cleared and replaced
      // with those of the reply.
      cmd.clearFields();
      cmd.addIsoCmd(res);
                  
      return true;
    } catch (Exception ex) {
      logger.error(Message.format("Procesando transaccion"), ex);
      throw new B2BException("Procesando transaccion", ex);
    }    
  }
}
