/*
 * Sends text commands over a new socket connection for each call and reads reply lines.
 * intercambio does one write and one read. multiBlockHSM splits semicolon-separated fields into
 * fixed-size blocks, sends each block inside a bracketed command with the given key and joins the
 * reply fragments. Both methods open the connection first, close it and clear it in a finally
 * block, and return null on failure.
 */
package b2b.util.mscomm;

import b2b.util.MyString;
import b2b.util.log.Message;

import org.apache.log4j.Logger;

public class TcpIpComm {

  static Logger logger = Logger.getLogger(TcpIpComm.class);

  /**
   * Holds the connection for the call in progress and is reset to null after each call, so every
   * call on one instance reuses this one field.
   */
  private MSSocketIO socket = null;

  public TcpIpComm() {
  }

  //===============================================
  //             Método intercambio
  //===============================================
  public String intercambio(String cmd, String dirIP, int Puerto) {
    final String METODO = "intercambio"; //constante indica el nombre del método
    String respuesta = null;

    try {
        long time=0L;
        // Timing is measured only when debug logging is enabled; otherwise time stays 0 and is
        // never logged.
        if (logger.isDebugEnabled())
            time= System.currentTimeMillis();

        socket = new MSSocketIO(dirIP, Puerto);

        if (logger.isDebugEnabled())
        {
            time = System.currentTimeMillis() - time;
            logger.debug("Tiempo de conexion socket para intercambio " + time + " ms");
        }

        if (logger.isDebugEnabled())
            time= System.currentTimeMillis();

        socket.writeLine(cmd);

        if (logger.isDebugEnabled())
        {
            time = System.currentTimeMillis() - time;
            logger.debug("Tiempo de escritura socket para intercambio " + time + " ms");
        }

        try
        {
            if (logger.isDebugEnabled())
                time= System.currentTimeMillis();

            respuesta = socket.readLine(38000);

            if (logger.isDebugEnabled())
            {
                time = System.currentTimeMillis() - time;
                logger.debug("Tiempo de respuesta socket para intercambio " + time + " ms");
            }
        }
        catch (Exception e){ respuesta = null;}
    }
    catch (Exception e) {
      logger.error(Message.format("Exception: " + e.getMessage()), e);
      respuesta = null;
    } finally {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {}
            socket = null;
        }
    }
    return respuesta;
  }

  //===============================================
  //             Método multiBlockHSM
  //===============================================
  public String multiBlockHSM(String cmd, String dirIP, int Puerto,int blockSize, int Campos, String DekKey) {
      final String METODO = "intercambio"; //constante indica el nombre del método
      String respuesta = null;

      String campo = "",campos = "",block="";
      int i=0;
      boolean exception=false;
      int blocks=0;
      try {
          String x[];
          socket = new MSSocketIO(dirIP, Puerto);
          // Any exception here is caught below and gives null, including a Campos larger than the
          // number of split fields and a blockSize of 0.
          String[] field = MyString.split(cmd,';');
          for(int j=0;j<Campos;j++)
          {
            // Integer division means only whole blocks are sent. A 20-character field with
            // blockSize 8 gives 2 blocks, and characters 16 to 19 are dropped.
            blocks = (field[j].length()/blockSize);
            campo = "";
            for(i=0;i<blocks;i++)
            {
               if (!exception)
               {
                   // Block i covers characters i*blockSize up to but not including
                   // (i+1)*blockSize.
                   block = field[j].substring((i*blockSize),((i*blockSize)+blockSize));
                   socket.writeLine("[AODESD;BS"+DekKey+";AK"+block+";]");

                   try
                   {
                     respuesta = socket.readLine(38000);
                   }
                   catch (Exception ex1){ campos = null; exception = true; throw ex1;}
                   x = MyString.split(respuesta,';');
                   // Takes the second ';'-separated token of the reply and drops its first two
                   // characters; a token "ABdata" adds "data" to the field.
                   campo = campo + x[1].substring(2,x[1].length());
              }
              else break;
            }
            // Every processed field ends with ';', so two fields give "f1;f2;". With Campos 0 the
            // result is an empty string, not null.
            campos += campo + ";";
          }
      } catch (Exception e) {
        logger.error(Message.format("Exception: " + e.getMessage()), e);
        campos = null;
      } finally {
          if (socket != null) {
              try {
                  socket.close();
              } catch (Exception e) {}
              socket = null;
          }
      }
      return campos;
  }

}
