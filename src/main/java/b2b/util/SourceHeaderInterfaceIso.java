package b2b.util;

import b2b.util.log.Message;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Implementacion de ISource, que permite que los dispositivos asociados a este
 * objeto transfieran informacion por medio un indicador de cantidad de datos
 * al inicio de una trama (Header).
 */
public class SourceHeaderInterfaceIso implements ISource {

	static Logger logger = Logger.getLogger(SourceHeaderInterfaceIso.class);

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
	public SourceHeaderInterfaceIso(int headerLen) throws Exception {
		this(null, headerLen, BUFFERSIZE);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceHeader con headerLen ["+headerLen+"] BUFFERSIZE ["+BUFFERSIZE+"]"));
	}

	/**
	 * Constructor de la clase
	 *
	 * @param source
	 *            Objeto que implementa ISource y que efectivamente establece la comunicacion con el dispositivo.
	 * @param headerLen
	 *            Tamano del header de la trama
	 */
	public SourceHeaderInterfaceIso(ISource source, int headerLen) throws Exception {
		this(source, headerLen, BUFFERSIZE);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceHeader con source ["+source+"] ["+headerLen+"] BUFFERSIZE ["+BUFFERSIZE+"]"));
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
	public SourceHeaderInterfaceIso(ISource source, int headerLen, int size) throws Exception {
		// debug has an empty body, so these three calls produce no output; the logger line below
		// is the one that records the values.
		debug("SourceHeaderAsynch Constructor: source   ="+source);
		debug("SourceHeaderAsynch Constructor: headerLen="+headerLen);
		debug("SourceHeaderAsynch Constructor: size     ="+size);
		this.source = source;
		this.headerLen = headerLen;
		this.size = size;
		inBuff = new Buffer(size);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceHeader con source ["+source+"] headerLen ["+headerLen+"] size["+size+"] BUFFERSIZE ["+BUFFERSIZE+"]"));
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
		debug("SourceHeader: READING!!!milis="+milis);

		byte[] linea = null;
		byte[] header;

		if (logger.isDebugEnabled()) logger.debug(Message.format("Preparando lectura Timeout-Read["+milis+"] Longitud-Conocida["+lenConocida+"] Longitud-Esperada["+tramaLen+"]"));

		// Same resume rule as SourceHeader: a body read that fails leaves lenConocida true and
		// tramaLen kept, so the next call skips the header. Unlike SourceHeader, there is no
		// postHeader handling here.
		if (lenConocida) {
			//Si se conoce el tamano del mensaje, se lee esa cantidad de datos
			linea = readLen(tramaLen, milis);
		} else {
			//La primera vez que se va a leer, hay que conseguir la longitud del mensaje.

           try {
				header = readLen(headerLen, milis);
				// Se obtiene el largo del Mensaje.
				tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header), 16);

				// The limit is the 2048 constant, whatever size was passed to the constructor.
				if (tramaLen>BUFFERSIZE)
					throw new Exception("Overlimit!. Se detect\u00F3 un mensaje TPDU que indica tener una longitud de ["+tramaLen+"]. El m\u00E1ximo aceptado es ["+BUFFERSIZE+"]. Esta situaci\u00F3n se puede presentar en mensajes con header de longitud incorrectos.");
				//Conocido el tamano del mensaje, se lee esa cantidad de datos.
				lenConocida = true;

				if (logger.isDebugEnabled()) logger.debug(Message.format("Lectura IsoTrama["+tramaLen+"] HeaderLen["+headerLen+"] Timeout-Read["+milis+"] Longitud-Conocida["+lenConocida+"]"));
            } catch (Exception e){
                // Every header failure, including TimeOutException, is rethrown as a plain
                // Exception with the original as its cause. Callers that catch TimeOutException
                // must look at the cause.
                throw new Exception ("No se pudo obtener correctamente el Header del Mensaje",e);
            }

            // Body failures are wrapped the same way. lenConocida is already true at this point,
            // so the next read resumes the body.
            try{
				linea = readLen(tramaLen, milis);
            } catch (Exception e){
                if (linea != null )
                    throw new Exception ("No se pudo obtener la Data del Mensaje. tramaLen["+tramaLen+"] TimeOut["+milis+"] DatosLeidos["+linea.length+"]",e);
                else
                    throw new Exception ("No se pudo obtener la Data del Mensaje. tramaLen["+tramaLen+"] TimeOut["+milis+"] DatosLeidos Nulo.",e);
            }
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
	 *                Si vence el tiempo o el canal deja de entregar datos antes de completar la longitud.
	 */
	protected byte[] readLen(int len, int milis) throws Exception {
		if (logger.isDebugEnabled())
			logger.debug(Message.format("readLen espera por ["+len+"]Bytes, Timeout["+milis+"] inBuff="+inBuff));

		// A full len already in the buffer is returned without touching the source.
		byte[] linea = inBuff.sub(len);
		if (linea != null)
			return linea;

		long t1 = System.currentTimeMillis();
		long t2 = t1 + milis;
		long counter = 1;

		// The loop ends in three ways: enough bytes arrive, the deadline passes, or the source
		// returns null while data is still short. Both failures throw TimeOutException, and bytes
		// received so far stay in inBuff.
		while (true) {
			byte[] data = source.read(milis);
			if (data!=null)
				inBuff.add(data);

			linea = inBuff.sub(len);

			if (linea != null)
				return linea;

			t1 = System.currentTimeMillis();
			// The deadline is checked only between source reads, so the total wait can exceed
			// milis by the length of one source read. With milis 0 this fires after the first
			// read.
			if (t1 >= t2 )
				throw new TimeOutException("Ocurri\u00F3 TimeOut. Inicio ["+new Date(t1).toString()+"] fin["+new Date(t2).toString()+"] Timeout["+milis+"]ms  Len["+len+"] IterationRead["+counter+"]");
			// A null from the source is taken to mean no more data is coming, so the loop stops
			// rather than polling again. The deadline message takes precedence when both
			// conditions hold.
			if (linea == null && data == null)
				throw new TimeOutException("La transacci\u00F3n no posee la longitud requerida ["+len+"]. Inicio ["+new Date(t1).toString()+"] fin["+new Date(t2).toString()+"] Timeout["+milis+"]ms   IterationRead["+counter+"]");

			counter++;

		}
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

		//Se transforma a bytes en el formato BCD
		head = BcdLib.hexStr_bytes(strHeader);
		// For example, with headerLen 2 and 300 data bytes the header text is "012c", which
		// becomes 2 bytes ahead of the data.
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
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Cerrando Socket source ["+source+"]"));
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
     * Intentionally empty; the calls to it produce no output.
     */
    public void debug(String debug){
    }

	/**
     * Obtiene el Protocolo usado por esta interface
     * @return El protocolo usado por esta interface de conexion
     */
	public String getProtocol() {
        // Unlike SourceDelimited and SourceHeader, this class reports the wrapped source's
        // protocol, and returns an empty string only when there is no source.
        if (source!=null)
            return source.getProtocol();

		return "";
	}

}
