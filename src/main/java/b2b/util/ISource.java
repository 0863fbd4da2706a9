package b2b.util;

/**
 * Define la interface general para la comunicacion con los diferentes dispositivos e interfaces fisicas (IEEE 802.3,
 * RS232, X25, etc.), a traves de los diferentes protocolos (TCP/IP, SerialManager, etc.).
 */
public interface ISource {

	/**
	 * Crea un objeto que permite la comunicacion con alguna direccion de destino (o Path). El tipo de conexion
	 * dependera del protocolo usado, tal como se especifica en cada implementacion.
	 * 
	 * @param port
	 *            Objeto que contiene el equipo de destino (puede ser un entero con el numero de puerto, una cadena con
	 *            un host a conectarse, etc.).
	 * @exception java.io.IOException
	 *                Si falla la creacion del canal.
	 */
	public void open(Object port) throws Exception;

	/**
	 * Lee una cantidad de bytes determinada. Debe especificarse con anticipacion, durante todo el protocolo la
	 * cantidad de bytes a leer.
	 * 
	 * @param milis
	 *            Tiempo que se esperará por un mensaje completo.
	 * @return Un array de bytes de entrada de la longitud de la cadena recibida.
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public byte[] read(int milis) throws Exception;

	/**
	 * Lee una cantidad de bytes determinada. Debe especificarse con anticipacion, durante todo el protocolo la
	 * cantidad de bytes a leer.
	 * 
	 * @return Un array de bytes de entrada de la longitud de la cadena recibida.
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public byte[] read() throws Exception;

	/**
	 * Envia una secuencia de bytes a traves del Path o direccion especificada por el objeto que se uso en la
	 * inicializacion del dispositivo mediante la funcion <code>open</code>.
	 * 
	 * @param data
	 *            Array de bytes a enviar.
	 * @exception java.io.IOException
	 *                Si ocurre algun problema en el canal.
	 */
	public void write(byte[] data) throws Exception;

    /**
     * Cierra el Path con el dispositivo remoto o el puerto de comunicacion.
     * @exception java.io.IOException Si ocurre algun problema en el canal.
     */
    public void close() throws Exception;

    /**
     * Obtiene una cadena que indica las propiedades de la clase.
     * @return Una cadena con las propiedades de esta interface de canal.
     */
    public String toString();

    /**
     * Obtiene la Ruta iniciada con el metodo open y correspondiente al dispositivo remoto o el puerto de comunicacion.
     * @return La cadena que corresponde a la ruta de la coneccion o al dispositivo inicializado al hacer open
     */
    public String getSource();

    /**
     * Obtiene el Protocolo usado por esta interface
     * @return El protocolo usado por esta interface de conexion
     */
    public String getProtocol();
}
