package b2b.util;

import b2b.util.log.Message;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Implementacion de ISource, que permite que los dispositivos asociados a este
 * objeto transfieran informacion por medio de delimitadores de Trama.
 */
public class SourceDelimited implements ISource {
	
	static Logger logger = Logger.getLogger(SourceDelimited.class);

	/**
	 * Tamaño del buffer de entrada
	 */
	protected final static int BUFFERSIZE = 2048;
	/**
	 * Buffer de Entrada
	 */
	protected Buffer inBuff = null;
	/**
	 * Indica la marca que delimita el fin de mensaje.
	 */
	protected byte[] marca = null;
	/**
	 * Canal relacionado a este objeto
	 */
	protected ISource source;
	/**
	 * Buffer capacity; open builds a fresh Buffer of this size.
	 */
	protected int size = BUFFERSIZE;

	/**
	 * Constructor de la clase. Crea una instancia de la clase con una marca indicando de final de trama.
	 * 
	 * @param marca
	 *            Indica el delimitador de Trama
	 */
	public SourceDelimited(byte[] marca) throws Exception {
		// Sets neither source nor inBuff. Source must be assigned before open, read or write,
		// because each of them calls into it.
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceDelimited con marca"));
		this.marca = marca;
	}

	/**
	 * Constructor de la clase. Crea una instancia de la clase con una marca indicando de final de trama.
	 * 
	 * @param marca
	 *            Indica el delimitador de Trama
	 * @param size
	 *            tamano del buffer
	 */
	public SourceDelimited(byte[] marca, int size) throws Exception {
		// Source is left null here; only the buffer is created.
		this(null, marca, size);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceDelimited con marca y size"));
	}

	/**
	 * Constructor de la clase. Crea una instancia de la clase con una marca que delimita la trama, y se indica el
	 * objeto que se utilizara para la transferencia de datos.
	 * 
	 * @param source
	 *            Objeto que implementa ISource y que efectivamente establece la comunicacion con el dispositivo.
	 * @param marca
	 *            Indica el delimitador de Trama
	 */
	public SourceDelimited(ISource source, byte[] marca) throws Exception {
		this(source, marca, BUFFERSIZE);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceDelimited con source "+source+" y marca"));
	}

	/**
	 * Constructor de la clase. Crea una instancia de la clase con una marca que delimita la trama, y se indica el
	 * objeto que se utilizara para la transferencia de datos.
	 * 
	 * @param source
	 *            Objeto que implementa ISource y que efectivamente establece la comunicacion con el dispositivo.
	 * @param marca
	 *            Indica el delimitador de Trama
	 * @param size
	 *            tamano del buffer
	 */
	public SourceDelimited(ISource source, byte[] marca, int size) throws Exception {
		this.source = source;
		this.marca = marca;
		this.size = size;
		inBuff = new Buffer(size);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor de SourceDelimited con source "+source+", marca y size"));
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
		// The source is opened first, then the buffer is replaced, so bytes left over from an
		// earlier connection are dropped. A Buffer construction failure is reported as
		// IOException.
		source.open(obj);
		try {
			inBuff = new Buffer(size);
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Lee la cadena de bytes hasta conseguir la marca establecida. A partir del array de bytes generado, le elimina
	 * dicha marca y retorna una nueva cadena. Si el canal no entrega datos, retorna nulo.
	 * 
	 * @return Un array de bytes de entrada de la longitud de la cadena recibida (sin incluir el delimitador).
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public byte[] read() throws java.io.IOException, Exception {
		// Passes 0 as the wait time; what 0 means depends on the wrapped source.
		return read(0);
	}

	/**
	 * Lee la cadena de bytes hasta conseguir la marca establecida. A partir del array de bytes generado, le elimina
	 * dicha marca y retorna una nueva cadena.
	 * 
	 * @param milis
	 *            Tiempo que se esperara por un mensaje completo.
	 * @return Un array de bytes de entrada de la longitud de la cadena recibida (sin incluir el delimitador).
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public byte[] read(int milis) throws Exception {
		// Frames are cut at marca. The buffer is checked before the source, so several frames that
		// arrived in one chunk are returned one per call without further reads.
		byte[] linea;
		byte[] trama;
		byte[] data;

		//Miro si el buffer ya contiene una trama completa
		linea = inBuff.sub(marca);

		//Si no hay suficiente se lee hasta completar el delimitador
		while (linea == null) {
			// A null from the source ends this call with null. Bytes already buffered stay for the
			// next call.
			if ((trama = source.read(milis)) == null) {
				return null;
			}

			//Pego al buffer y ejecuto el while para repetir la lectura del Buffer para ver si se construyo con los nuevos datos
			int i = inBuff.add(trama);
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Bytes recibidos (en hex): [" + (i != 0 ? BcdLib.bytes_hexStr(inBuff.getData()) : "") + "]"));
			// The search is repeated after every append because marca may be split across two
			// chunks, for example its first byte ending one chunk and its second byte starting the
			// next.
			linea = inBuff.sub(marca);
		}

		// El arreglo resultante debe ser menor al original pues no debe traer
		// el delimitador
		data = new byte[linea.length - marca.length];
		//Realiza una copia del arreglo data sin la marca
		System.arraycopy(linea, 0, data, 0, data.length);
		if (logger.isDebugEnabled())
			logger.debug(Message.format("Bytes retornados (en hex): [" + BcdLib.bytes_hexStr(data) + "]"));
		return data;
	}

	/**
	 * Envia una secuencia de bytes a traves del Path o direccion especificada por el objeto que se uso en la
	 * inicializacion del dispositivo mediante la funcion <code>open</code>.
	 * 
	 * @param data
	 *            Array de bytes a enviar.
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public void write(byte[] data) throws java.io.IOException, Exception {
		byte[] buffer;

		// With a marca, 5 data bytes are sent as 7 bytes including a 2-byte delimiter. With a null
		// marca the data is sent unchanged.
		if (marca != null) {
			//Concateno la marca al final del Buffer
			buffer = new byte[data.length + marca.length];
			System.arraycopy(data, 0, buffer, 0, data.length);
			System.arraycopy(marca, 0, buffer, data.length, marca.length);
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Bytes para escribir (en hex): [" + BcdLib.bytes_hexStr(data) + "] delimitador=[" + BcdLib.bytes_hexStr(marca) + "]"));
			source.write(buffer);
		} else {
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Bytes para escribir (en hex): [" + BcdLib.bytes_hexStr(data) + "] delimitador=[" + BcdLib.bytes_hexStr(marca) + "]"));
			source.write(data);
		}
	}

	/**
	 * Cierra el canal asociado con el dispositivo remoto y libera el buffer de entrada.
	 * 
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public void close() throws java.io.IOException, Exception {
		// Bytes still buffered are discarded. Reading again requires open, which creates a new
		// buffer.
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
