/*
 * Replaces the formatter-based framing of ConnectorSocket with Java object serialization. encode
 * writes the whole IsoCmdTransport through an ObjectOutputStream into a byte array, and decode
 * reads one back. The socket send and receive flow inherited from ConnectorSocket is unchanged, so
 * both ends must exchange serialized IsoCmdTransport objects.
 */
package b2b.platform.connector;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

public class ConnectorSerial extends ConnectorSocket {
  static Logger logger = Logger.getLogger(ConnectorSerial.class);

  protected byte[] encode(IsoCmdTransport cmd) throws Exception {
    if (logger.isInfoEnabled())
      logger.info(Message.format("IsoCmd para generar la trama " + cmd, cmd));
      
    // 4096 is only the initial capacity; the buffer grows for larger objects.
    ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
    ObjectOutputStream outs = new ObjectOutputStream(bout);
    outs.writeObject(cmd);
      
    byte[] trama = bout.toByteArray();
    return trama;
  }
  
  protected IsoCmdTransport decode(byte[] trama,IsoCmdTransport c) throws Exception {
    ObjectInputStream ins = new ObjectInputStream(new ByteArrayInputStream(trama));
    // solo las clases de una transaccion serializada
    ins.setObjectInputFilter(ObjectInputFilter.Config.createFilter("b2b.**;java.lang.*;java.util.*;!*"));
    // The cast throws ClassCastException if the top object in the stream is not an
    // IsoCmdTransport.
    IsoCmdTransport pTx = (IsoCmdTransport)ins.readObject();
    return pTx;
  }
}
