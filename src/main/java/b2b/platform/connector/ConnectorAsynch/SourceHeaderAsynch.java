package b2b.platform.connector.ConnectorAsynch;

import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.ISource;
import b2b.util.MyString;
import b2b.util.TimeOutException;
import b2b.util.log.Message;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Source that frames each message with a hexadecimal length header (and an optional
 * post-header), delegating the actual I/O to an underlying source.
 */
public class SourceHeaderAsynch implements ISource {

  static Logger logger  = Logger.getLogger(SourceHeaderAsynch.class);

  /**
   * tamaño en bytes del header de una trama
   */
  protected int  headerLen      = 0;
  /**
   * indicador de que la longitud ha sido calculada
   */
  protected boolean lenConocida = false;
  /**
   * Largo de la trama, sin contar el header
   */
  protected int  tramaLen;
  protected int postHeader = 0;
  protected int postHeaderLen= 0;

  static protected final int BUFFERSIZE = 2048;
  protected Buffer           inBuff      = null;
  protected int              size        = BUFFERSIZE;

  /**
   * source subyacente
   */
  protected ISource source;

  /**
   * Crea un objeto SourceHead sin source subyacente, buscando un header de tamaño headerLen
   * para luego devolver el largo correspondiente
   * @param headerLen largo del header de la trama
   */
  public SourceHeaderAsynch(int headerLen)
    throws Exception {
    this(null, headerLen, BUFFERSIZE,0,0);
    if (logger.isDebugEnabled())
      logger.debug(Message.format("constructor de SourceHeader con headerLen "+headerLen));
  }

  /**
   * Crea un objeto SourceHead dado un source al cual esta ligado
   * @param s source al cual se debe encargar de leer el header y rentregar el tamaño correspondiente
   * @param headerLen largo del header de la trama
   */
  public SourceHeaderAsynch(ISource s, int headerLen)
    throws Exception {
    this(s, headerLen, BUFFERSIZE,0,0);
    if (logger.isDebugEnabled())
      logger.debug(Message.format("constructor de SourceHeader con source "+s+" y headerLen "+headerLen ));
  }

  public SourceHeaderAsynch(ISource s, int headerLen, int postHead, int postHeadLen) throws Exception{
    this(s,headerLen,BUFFERSIZE,postHead,postHeadLen);
    if (logger.isDebugEnabled())
      logger.debug(Message.format("constructor de SourceHeader con source "+s+" headerLen "+headerLen+" postHeader "+postHead+" postHeaderLen "+ postHeadLen));
  }


  /**
   * @param s to work
   * @param hLen header length in bytes
   * @param size max size of buffer to receive
   */
  public SourceHeaderAsynch( ISource s, int hLen, int size, int postHead, int postHeadLen)
    throws Exception {
    debug("SourceHeaderAsynch Constructor: source   ="+s);
    debug("SourceHeaderAsynch Constructor: headerLen="+hLen);
    debug("SourceHeaderAsynch Constructor: size     ="+size);
    debug("SourceHeaderAsynch Constructor: postHeader     ="+postHead);
    debug("SourceHeaderAsynch Constructor: postHeaderLen     ="+postHeadLen);
    source        = s;
    headerLen   = hLen;
    this.size     = size;
    postHeader = postHead;
    postHeaderLen = postHeadLen;
    inBuff = new Buffer( size );
    if (logger.isDebugEnabled())
      logger.debug(Message.format("constructor de SourceHeader con source "+s+", headerLen="+hLen+ " size="+size+" postHeader "+ postHead+" y postHeaderLEn "+postHeadLen));
  }


  /**
   * open a connection.
   * @param ob it's not checked
   * @exception Exception when trying to establish the connection
   */
  @Override
  public void open( Object ob )
    throws Exception {

    if (logger.isDebugEnabled())
      logger.debug(Message.format( "recibido objeto "+ob ));
    //ob a path or start for the source
    source.open( ob );

    try {
      // A fresh buffer drops any bytes kept from an earlier connection.
      inBuff = new Buffer(this.size); //<- make a buffer to receive data
    }catch (Exception e ){
      throw new IOException(e.getMessage());
    }
  }

  /**
   * read a single line of bytes
   * @return data in bytes
   * @exception Exception when trying to read
   */
  @Override
  public byte[] read(int milis) throws Exception {

    debug("SourceHeader: READING!!!milis="+milis);
    byte []linea=null;

    // A previous call already read the header and then timed out on the body, so this call resumes
    // with the body only.
    if( lenConocida ){
      linea = readLen(tramaLen,milis);
    }
    else {
    	byte[] header;
      header = readLen(headerLen,milis);
      if( postHeaderLen>0 ){
    	  // postHeaderLen counts hex digits, so half that many bytes are read and dropped, e.g. 4
    	  // digits skip 2 bytes; the dropped bytes are never returned.
    	  readLen(postHeaderLen/2,milis);
      }
      // The header bytes are read as a hexadecimal length. This mirrors write(), which encodes the
      // length in headerLen * 2 hex digits, two per header byte.
      tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header),16);
      lenConocida = true;
      
      // Out-of-range lengths close the source and clear the flag, so the next read starts from a
      // header instead of resuming a body.
      if( tramaLen < ConnectorSocketBiAsynchReceiver.trxMinLength){
          if (logger.isDebugEnabled())
              logger.debug(Message.format("Socket Data Read: Transaction Header under limit "+ConnectorSocketBiAsynchReceiver.trxMinLength));
    	  source.close();
    	  lenConocida = false;
    	  throw new IOException("Transaction Header under limit "+ConnectorSocketBiAsynchReceiver.trxMinLength);
      }
      
      if( tramaLen > ConnectorSocketBiAsynchReceiver.trxMaxLength){
          if (logger.isDebugEnabled())
              logger.debug(Message.format("Socket Data Read: Transaction Header over limit "+ConnectorSocketBiAsynchReceiver.trxMaxLength));
      	  source.close();
      	  lenConocida = false;
      	  throw new IOException("Transaction Header over limit "+ConnectorSocketBiAsynchReceiver.trxMaxLength);
      }
      
      linea = readLen(tramaLen,milis);
    }

    // Cleared only after a full body, so the next call reads a new header.
    lenConocida = false; //<- ready for next round
    if (logger.isDebugEnabled())
      logger.debug(Message.format( "Bytes leidos (en hex) ["+BcdLib.bytes_hexStr(linea)+"]" ));
    return linea;

  }

  /**
   * read a single line of bytes
   * @return data in bytes
   * @exception Exception when trying to read
   */
  @Override
  public byte[] read() throws Exception {
    return read(0);
  }

  /**
   * leer el numero de bytes indicados y retornarlos
   * @param len numero de bytes a leer
   * @param milis milisegundos de timeout
   * @return bytes leidos, de tamaño len
   */
  protected byte[] readLen( int len, int milis )
    throws Exception {
    byte []linea;
    if (logger.isDebugEnabled())
      logger.debug(Message.format( "readLen espera por ["+len+"] bytes. inBuff="+ inBuff ));

    // Bytes left over from an earlier source read may already hold the whole frame.
    linea = inBuff.sub(len);
    if( linea != null )
      return linea; //<- tiene lo necesario!!!

    // With milis 0, as from read(), the loop body runs once: one source read, then
    // TimeOutException if still short.
    long t1 = System.currentTimeMillis();
    long t2 = t1+milis;
    do {

      // Each source read gets the full milis, not the time left, so the total wait can exceed
      // milis.
      inBuff.add( source.read(milis) );

      linea = inBuff.sub(len);
      if( linea != null )
        return linea; //<- tiene lo necesario!!!

      t1 = System.currentTimeMillis();
    }
    while( t1<t2);
    throw new TimeOutException();

  }


  /**
   * write data, first the header then the data. Both messages go in a single write.
   * @param data data to be written
   * @exception Exception when trying to write to it
   */
  @Override
  public void write(byte[] data)
    throws Exception {

    // The header carries the body length only. With headerLen 2 and 300 data bytes, "12c" is sized
    // to 4 hex digits, which become 2 header bytes.
    String strHeader = MyString.ajustaNum(Integer.toHexString(data.length),
                                          headerLen * 2);
    // postHeaderLen is in hex digits, matching the postHeaderLen / 2 bytes skipped in read().
    if (postHeaderLen>0) strHeader+=MyString.ajustaNum(postHeader,postHeaderLen);
    
    byte[] head = BcdLib.hexStr_bytes(strHeader); //<- it's placed in bytes ...
    int largo = head.length;

    byte[] buffer = new byte[largo+data.length];


    
    // Header and body share one buffer so the underlying source gets a single write.
    System.arraycopy(head, 0, buffer, 0, largo);

    System.arraycopy(data, 0, buffer, largo, data.length);

    if (logger.isDebugEnabled())
      logger.debug(Message.format("Bytes para escribir (en hex): largo data="+data.length+" header=[" +
                                BcdLib.bytes_hexStr(head)+ "] data=["+ BcdLib.bytes_hexStr(data)+ "]"));
    source.write( buffer );
  }

  /**
   * close the open source
   * @exception Exception when trying to close
   */
  @Override
  public void close()
    throws Exception {
    // The buffer is recreated only by open(), so open() must run again before the next read.
    inBuff = null;
    source.close();
  }

  /**
   * like to string
   */
  @Override
  public String toString() {
    if (source != null) {
      return getClass().getName() + ":" +
          super.toString() + "->" +
          source.toString();
    }
    else {
      return getClass().getName() + ":" +
          super.toString();
    }
  }

  @Override
  public String getSource(){
    if( source != null  )
      return source.getSource();

    return null;
  }
  
  /**
	 * Gets the Protocol supported by this connection type
	 */
	@Override
	public String getProtocol(){
		return "";
	}

  /**
   * Empty body: the constructor's debug() calls produce no output; logging goes through logger.
   */
  public void debug(String msg){}
}
