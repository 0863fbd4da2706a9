package b2b.util;

import b2b.util.log.Message;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Implementacion de ISource, que permite que los dispositivos asociados a este
 * objeto transfieran informacion por medio un indicador de cantidad de datos
 * al inicio de una trama (Header).
 */
public class SourceHeader implements ISource {
	
	static Logger logger = Logger.getLogger(SourceHeader.class);

	/**
	 * Canal asociado
	 */
	protected ISource source;
	/**
	 * Tama~no del header
	 */
	protected int headerLen = 0;
	/**
	 * true si la longitud de la trama ha sido conocida, false de otro modo
	 */
	protected boolean lenConocida = false;
	/**
	 * Longitud de la trama siguiente
	 */
	protected int tramaLen;
	/**
	 * Postheader
	 */
	protected int postHeader = 0;
	/**
	 * Longitud del postHeader
	 */
	protected int postHeaderLen = 0;
	/**
	 * Tamano por defecto del buffer de entrada
	 */
	protected final static int BUFFERSIZE = 2048;
	/**
	 * Buffer de Entrada
	 */
	protected Buffer inBuff = null;
	/**
	 * Tamano del buffer de entrada
	 */
	protected int size = BUFFERSIZE;

	/**
	 * Constructor de la clase
	 * 
	 * @param headerLen
	 *            Tamano del header de la trama
	 */
	public SourceHeader(int headerLen) throws Exception {
		this(null, headerLen, BUFFERSIZE, 0, 0);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceHeader con headerLen"));
	}

	/**
	 * Constructor de la clase
	 * 
	 * @param source
	 *            Objeto que implementa ISource y que efectivamente establece la comunicacion con el dispositivo.
	 * @param headerLen
	 *            Tamano del header de la trama
	 */
	public SourceHeader(ISource source, int headerLen) throws Exception {
		this(source, headerLen, BUFFERSIZE, 0, 0);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceHeader con source "+source+" y headerLen"));
	}

	/**
	 * Constructor de la clase
	 * 
	 * @param source
	 *            Objeto que implementa ISource y que efectivamente establece la comunicacion con el dispositivo.
	 * @param headerLen
	 *            Tamano del header de la trama
	 */
	public SourceHeader(ISource source, int headerLen, int postHeader, int postHeaderLen) throws Exception {
		this(source, headerLen, BUFFERSIZE, postHeader, postHeaderLen);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceHeader con source "+source+" headerLen "+headerLen+" postHeader "+postHeader+" postHeaderLen "+postHeaderLen+" buffersize "+BUFFERSIZE));
	}

	/**
	 * Constructor de la clase
	 * 
	 * @param source
	 *            Objeto que implementa ISource y que efectivamente establece la comunicacion con el dispositivo.
	 * @param headerLen
	 *            Tamano del header de la trama
	 * @param size
	 *            Tamano del buffer de entrada del objeto
	 */
	public SourceHeader(ISource source, int headerLen, int size, int postHeader, int postHeaderLen) throws Exception {
		// headerLen is counted in bytes. postHeaderLen is counted in hex digits: write pads
		// postHeader to that many digits, and read discards postHeaderLen / 2 bytes. It should
		// therefore be even.
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceHeader con source "+source+", headerLen = "+headerLen+" y size "+size));
		this.source = source;
		this.headerLen = headerLen;
		this.size = size;
		this.postHeader = postHeader;
		this.postHeaderLen = postHeaderLen;
		inBuff = new Buffer(size);
	}

	/**
	 * Crea un objeto que permite la comunicacion con alguna direccion de destino (o Path). El tipo de conexion
	 * dependera del protocolo usado, tal como se especifica en cada implementacion.
	 * 
	 * @param obj
	 *            Objeto que contiene el equipo de destino (puede ser un entero con el numero de puerto, una cadena con
	 *            un host a conectarse, etc.).
	 * @exception java.io.IOException
	 *                Si falla la creacion del canal.
	 */
	public void open(Object obj) throws Exception {
		if (logger.isDebugEnabled()) logger.debug(Message.format("recibido objeto "+obj));
		source.open(obj);
		try {
			inBuff = new Buffer(size);
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Lee una cantidad de datos indicados al inicio de la trama
	 * 
	 * @param milis
	 *            Tiempo que se esperara por un mensaje completo.
	 * @return Un array de bytes de entrada de la longitud de la cadena recibida.
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public byte[] read(int milis) throws Exception {
		byte[] linea = null;
		byte[] header;

		// lenConocida stays true only when the body read of an earlier call threw. In that case
		// the stored tramaLen is reused and the header, already consumed, is not read again. On
		// the first pass the header is read, any postHeader bytes are dropped, and then the body
		// is read.
		if (lenConocida) {
			//Si se conoce el tamano del mensaje, se lee esa cantidad de datos
			linea = readLen(tramaLen, milis);
		} else {
			//La primera vez que se va a leer, hay que conseguir la longitud del mensaje.
			header = readLen(headerLen, milis);
			// si hay postHeader se descarta, esperando sus bytes si aun no llegaron
			if (postHeaderLen > 0)
				readLen(postHeaderLen / 2, milis);
			// Se obtiene el largo del Mensaje.
			tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header), 16);
			// The header bytes are read as hex text, so a 2-byte header whose text is "012C" gives
			// 300. A length above size is rejected before lenConocida is set, but the header has
			// already left the buffer.
			if (tramaLen < 0 || tramaLen > size)
				throw new IOException("Longitud de trama invalida [" + tramaLen + "]. El maximo aceptado es [" + size + "].");
			//Conocido el tamano del mensaje, se lee esa cantidad de datos.
			lenConocida = true;
			// Set before the body read so that a timeout here lets the next call resume with the
			// same tramaLen.
			linea = readLen(tramaLen, milis);
		}

		//Se marca la longitud como desconocida para que la proxima lectura obtenga un nuevo header
		lenConocida = false;
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Bytes leidos (en hex) [" + BcdLib.bytes_hexStr(linea) + "]"));
		return linea;
	}

	/**
	 * Lee una cantidad de datos indicados al inicio de la trama
	 * 
	 * @return Un array de bytes de entrada de la longitud de la cadena recibida.
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public byte[] read() throws Exception {
		return read(0);
	}

	/**
	 * Lee la cantidad de datos indicada por len desde el dispositivo asociado.
	 * Este metodo es usado para leer las primeras len cantidades de bytes recibidos en una entrada de comunicaciones,
	 * usualmente usado para el header de los mensajes, y debe ser usado cuando se conoce que vienen exactamente esa
	 * cantidad de bytes.
	 * 
	 * @param len
	 *            Cantidad de bytes a leer
	 * @param milis
	 *            Tiempo que se esperara por un mensaje completo.
	 * @return Un array de bytes de entrada de la longitud recibida.
	 * @exception TimeOutException
	 *                Si no se completan los datos dentro del tiempo indicado.
	 */
	protected byte[] readLen(int len, int milis) throws Exception {
		if (logger.isDebugEnabled())
			logger.debug(Message.format("readLen espera por [" + len + "] bytes"));
		// Data already buffered is served first, without waiting on the source.
		byte[] linea = inBuff.sub(len);

		if (linea != null) {
			if (logger.isDebugEnabled())
				logger.debug(Message.format("ReadLen Linea (en hex) [" + BcdLib.bytes_hexStr(linea) + "]"));
			return linea;
		}

		long t1 = System.currentTimeMillis();
		// The deadline is checked only after each source read. With milis 0 the loop makes exactly
		// one source read before throwing.
		long t2 = t1 + milis;

		do {
			if (logger.isDebugEnabled())
				logger.debug(Message.format("En while de readLen"));
			inBuff.add(source.read(milis));
			linea = inBuff.sub(len);
			if (linea != null) {
				if (logger.isDebugEnabled())
					logger.debug(Message.format("ReadLen Linea While (en hex) [" + BcdLib.bytes_hexStr(linea) + "]"));
				return linea;
			}

			t1 = System.currentTimeMillis();
		} while (t1 < t2);

		// Bytes added during this call remain in inBuff, so a later call can finish the same
		// frame.
		throw new TimeOutException();
	}

	/**
	 * Envia una secuencia de bytes a traves del Path o direccion especificada por el objeto que se uso en la
	 * inicializacion del dispositivo mediante la funcion <code>open</code>. Agrega un indicador de la longitud de
	 * trama al inicio de la misma.
	 * 
	 * @param data
	 *            Array de bytes a enviar.
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public void write(byte[] data) throws Exception {
		byte[] buffer;
		String strHeader;
		byte[] head;
		int largo;

		//Se genera el string correspondiente al tama~no de la Trama
		strHeader = MyString.ajustaNum(Integer.toHexString(data.length), headerLen * 2);
		// si se tiene postHeader se le concatena
		if (postHeaderLen > 0)
			strHeader += MyString.ajustaNum(postHeader, postHeaderLen);

		//Se transforma a bytes en el formato BCD
		head = BcdLib.hexStr_bytes(strHeader);
		// The header is data.length in hex, padded to headerLen * 2 digits, with postHeader
		// appended as postHeaderLen digits. For example, with headerLen 2, 300 data bytes and no
		// postHeader, the header is "012c", which becomes 2 bytes.
		largo = head.length;

		//Se agrega al inicio del buffer el tama~no del array a enviar
		buffer = new byte[largo + data.length];
		System.arraycopy(head, 0, buffer, 0, largo);
		System.arraycopy(data, 0, buffer, largo, data.length);
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Bytes para escribir (en hex): largo data=" + data.length + " header=[" + BcdLib.bytes_hexStr(head) + "] data=[" + BcdLib.bytes_hexStr(data) + "]"));
		source.write(buffer);
	}

	/**
	 * Cierra la conexion con el dispositivo remoto y libera el buffer de entrada.
	 * 
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public void close() throws Exception {
		// Unread buffered bytes are discarded; open creates a new buffer.
		inBuff = null;
		source.close();
	}

	/**
	 * Obtiene una cadena con las propiedades de la clase.
	 * 
	 * @return Una cadena con las propiedades de esta interface de canal.
	 */
	public String toString() {
		if (source != null) {
			return this.getClass().getName() + ":" + super.toString() + "->" + source.toString();
		} else {
			return this.getClass().getName() + ":" + super.toString();
		}
	}
    /**
     * Obtiene la Ruta iniciada con el metodo open y correspondiente al dispositivo remoto o el puerto de comunicacion.
     * @return La cadena que corresponde a la ruta de la coneccion o al dispositivo inicializado al hacer open
     */
    public String getSource(){
        if(source!=null)
            return source.getSource();
        return null;
    }

	/**
     * Obtiene el Protocolo usado por esta interface
     * @return El protocolo usado por esta interface de conexion
     */
	public String getProtocol() {
		return "";
	}

}
