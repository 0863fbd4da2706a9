/*
 * Sends each transaction over a fresh TCP connection and waits synchronously for its reply.
 * preProcesar opens the socket to the configured address and port. procesar encodes the command
 * with the configured formatter, writes it, reads one reply frame within timeOut and merges the
 * decoded reply into the same command. postProcesar then closes the socket. encode, decode,
 * enviaDatos and recibeDatos are the hooks subclasses override to change framing or transport.
 */
package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.Util;
import b2b.util.log.Message;
import b2b.util.timer.HiResTimer;

import electric.xml.Element;

import java.net.Socket;

import org.apache.log4j.Logger;

public class ConnectorSocket extends Connector {
  static Logger logger = Logger.getLogger(ConnectorSocket.class);
  static Logger loggerTrama = Logger.getLogger("trama.visible");

  protected HiResTimer timer = new HiResTimer();
  protected double dStart = 0;
  protected double dStart1 = 0;

  protected String addressServer;
  protected String trama_sc;
  protected int portServer;
  /**
   * Stays 0 when server/timeout is missing or not a number, because that parse error is swallowed;
   * the value is passed unchanged to server.read.
   */
  protected int timeOut = 0;

  public void setConfig(Element element) throws Exception {
    super.setConfig(element);

    if (logger.isDebugEnabled())
      logger.debug(Message.format("en setConfig"));

    addressServer = Util.getString("server/address",element);
        
    if (logger.isDebugEnabled())
      logger.debug(Message.format("addressServer=" + addressServer));
                                     
    // Unlike the timeout, the port is mandatory: a missing or non-numeric value makes setConfig
    // throw.
    portServer = Integer.parseInt(Util.getString("server/port",element));

    if (logger.isDebugEnabled())
      logger.debug(Message.format("portServer=" + portServer));
    try {
      timeOut = Integer.parseInt(Util.getString("server/timeout",element));
    } catch(Exception t) {}
    if (logger.isDebugEnabled())
      logger.debug(Message.format("timeOut=" + timeOut));
    
    try {
      trama_sc = Util.getString("server/trama_sc",element);
    } catch(Exception t) {
      // Falls back to an empty string if server/trama_sc cannot be read.
      trama_sc = "";
    }
    
    if (logger.isDebugEnabled())
      logger.debug(Message.format("trama_sc=" + trama_sc));
  }
  
  public boolean preProcesar(IsoCmdTransport cmd) throws Exception {
    if (logger.isInfoEnabled())
      logger.info(Message.format("Recibida transaccion ", cmd));
                
    // A new connection is opened for every transaction and closed in postProcesar, so the calls
    // must run in the order preProcesar, procesar, postProcesar.
    server.open(new Socket(addressServer, portServer));
    return true;
  }

  public boolean procesar(IsoCmdTransport cmd) throws Exception {
    byte[] trama = null;

    try {   
      dStart = timer.start();

      if (logger.isDebugEnabled())
        logger.debug(Message.format("Recibida transaccion " + cmd,cmd));
        
      trama = encode(cmd);
      
      if (logger.isDebugEnabled())
        logger.debug(Message.format("tiempo de encode en connector: " + timer.end(dStart),cmd));

      // At info level the frame is masked; its hex dump appears only on the separate trama.visible
      // logger at debug level.
      if (logger.isInfoEnabled()) {
        logger.info(Message.format("convertido isocmd a trama para ser enviada[*******************]",cmd));
      }    
    
      if (loggerTrama.isDebugEnabled()) {
        loggerTrama.debug(Message.format("convertido isocmd a trama para ser enviada[" + BcdLib.bytes_hexStr(trama) + "]",cmd));
      }    
        
      enviaDatos(trama);

      if (logger.isInfoEnabled())
        logger.info(Message.format("enviado isocmd, esperando por respuesta",cmd));
      
      IsoCmdTransport res = recibeDatos(cmd);
            
      // The reply replaces the request's fields in place, so the caller sees the response in the
      // same object it passed in.
      cmd.clearFields();
      cmd.addIsoCmd(res);

      
      if (logger.isDebugEnabled()) {
        logger.debug(Message.format("tiempo total en connector: " + timer.end(dStart),cmd));
      }    
            
      return true;
    } catch (Exception ex) {
      logger.error(Message.format("Procesando transaccion",cmd), ex);
      // Any failure in encode, write, read or decode reaches the caller as a B2BException carrying
      // the original cause.
      throw new B2BException("Procesando transaccion", ex);
    }
  }

  public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception {
    if (logger.isInfoEnabled())
      logger.info(Message.format("en postProcesar con TransactionId=" + cmd.getTransactionId(),cmd));

    // Errors while closing are swallowed, so they never replace the outcome of procesar.
    if (server != null) {
      try {
        server.close();
      } catch (Exception ex2) {
        //ignore
      }
    }
  }
  
  protected void enviaDatos(byte[] trama) throws Exception {
    server.write(trama);
  }

  protected IsoCmdTransport recibeDatos(final IsoCmdTransport cmd) throws Exception {
    dStart1 = timer.start();
    if (logger.isDebugEnabled()) {
      logger.debug(Message.format("tiempo para respuesta: " + timeOut, cmd));
    }
    // Blocks for a single reply frame, bounded by the configured timeOut.
    byte[] trama = server.read(timeOut);
            
    if (logger.isDebugEnabled()) {
      logger.debug(Message.format("tiempo esperando respuesta: " + timer.end(dStart1),cmd));
    }

    if (logger.isInfoEnabled())
      logger.info(Message.format("leida trama [" + BcdLib.bytes_hexStr(trama) + "]",cmd));
    dStart1 = timer.start();
    // Decodes into a clone, so the request keeps its own fields until procesar clears them and
    // merges the reply.
    IsoCmdTransport res = decode(trama, (IsoCmdTransport)cmd.clone());
    if (logger.isDebugEnabled()) {
      logger.debug(Message.format("tiempo de decode: " + timer.end(dStart1),cmd));
    }
    
    return res;
  }
  
  protected byte[] encode(IsoCmdTransport cmd) throws Exception {
    if (logger.isInfoEnabled())
      logger.info(Message.format("IsoCmd para generar la trama " + cmd,cmd));
    
    // Records on the command which output formatter produced the frame, before fmt encodes it.
    cmd.setFormatterOutputName(formatterName);
    byte[] trama = fmt.encode(cmd);
    
    return trama;
  }
  
  protected IsoCmdTransport decode(byte[] trama,IsoCmdTransport c) throws Exception {
    return decode(trama, c, null);
  }
  
  protected IsoCmdTransport decode(byte[] trama,IsoCmdTransport c,String msgId) throws Exception {
    IsoCmdTransport r;
      
    // With a target command, the formatter fills that command in place. Without one, a new
    // IsoCmdTransport is built from the decoded result and tagged with the input formatter name.
    // msgId, when given, is passed on to the formatter.
    if (c != null) {
      if(msgId==null)
        fmt.decode(trama, c);
      else
        fmt.decode(trama, c, msgId);

      r=c;
    } else {
      r = new IsoCmdTransport(msgId==null ? fmt.decode(trama) : fmt.decode(trama, msgId));
      r.setFormatterInputName(formatterName);
    }
      
    if (logger.isInfoEnabled())
      logger.info(Message.format("IsoCmd generado a partir de trama " + r,r));
    
    return r;
  }    
}
