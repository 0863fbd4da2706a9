/*
 * Runs one worker's request cycle on the connection held by server. It opens the connection and
 * reads a frame, then decodes it with the configured formatter into an IsoCmdTransport. That
 * object is tagged with the connection protocol, this interface's name as output and the server's
 * source, and handed to the processor through enviaTransaction. The same object is then encoded
 * and written back. Subclasses override only decode and encode to change the wire format. The
 * timing fields are shared across the steps of one cycle, and the connection is always closed when
 * the cycle ends, whether normally or by an exception.
 */
package b2b.platform.interfaces;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmd;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.log.Message;
import b2b.util.timer.HiResTimer;

import com.megasoft.ikernel.MSGenServer;

import org.apache.log4j.Logger;

/**
 * Default Interface Object.<br>
 * 
 * @see b2b.platform.interfaces.IInterface
 */
public class Interface extends b2b.platform.base.Process implements IInterface {
	static Logger logger = Logger.getLogger(Interface.class);

	/**
	 * Logger para el manejo de trazas de trama
	 */
	static Logger loggerTrama = Logger.getLogger("trama.visible");

	/** indicador de comunicacion socket/http */
	protected boolean connected = false;

	/**
	 * reloj
	 */
	protected HiResTimer timer = new HiResTimer();

	/**
	 * marca de tiempo inicial de cada interaccion
	 */
	protected double dStart = 0;

	/**
	 * marca de tiempo inicial de cada interaccion (este no cambia)
	 */
	protected double dStart1 = 0;

	/**
	 * se dispara cuando el trabajador se inicia; valida que exista el server
	 */
	public void starting(MSGenServer s, MSGenServer.MSClient client)
			throws Exception {
		// server must already be set once the superclass start returns; a null here aborts the
		// worker with a configuration error before any action runs.
		super.starting(s, client);

		if (server == null)
			throw new B2BException("Configuracion del server incorrecta");
	}

	/**
	 * metodo principal de un Thread (Trabajador) del Pool en donde se inicia la
	 * interaccion.
	 * 
	 * @param obj
	 *            objeto asignado al trabajador
	 */
	public void action(Object obj) {
		byte[] trama = null;
		try {
			
			if (logger.isDebugEnabled()) logger.debug(Message.format("procediendo a hacer open"));
						
			server.open(obj);

			do {
				// receive message from client
				if (logger.isInfoEnabled())
					logger.info(Message.format("procediendo a hacer read"));
				// TIMEOUT applies while connected is false and 0 once it is true. With the default
				// false the loop runs only once, so each open serves a single request.
				trama = server.read((connected ? 0 : TIMEOUT));

				if (logger.isDebugEnabled()) logger.debug(Message.format(">>>>>>>>>>>>>>>>>>"));
				// verificando si la trama no es nula
				if (trama == null) {
					if (logger.isInfoEnabled())
						logger.info(Message.format("Del cliente se recibió un EOF!"));
					// Null means the client ended the stream; leaving the loop still runs finally,
					// which closes the connection.
					break;
				}

				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message
							.format("Del cliente se recibió (en hex): "
									+ BcdLib.bytes_hexStr(trama)));

				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message
							.format("Del cliente se recibió (en ascii): "
									+ new String(trama)));

			
				// The info level only shows a mask; full frame contents go to the trama.visible
				// logger at debug level.
				if (logger.isInfoEnabled())
					logger.info(Message.format("Del cliente se recibió (en hex): ********"));

				// se verifica, convierte y valida la trama recibida del cliente a ISOCMDTRANSPORT
				dStart = timer.start();
				// dStart1 keeps the cycle start for the total time, because dStart is reused later
				// to time the encode.
				dStart1 = dStart;

				IsoCmdTransport pTx = decode(trama);

				if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo de decode en interface: "+ timer.end(dStart), pTx));

				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message.format("Se agregara el algoritmo de conexion",pTx));
				pTx.addField("algoritmoConexion", server.getProtocol());

				// debe colocarse en la interfaz quien sera el transportador de
				// salida y quien llama en caso de que sea una estructura
				// support.
				pTx.addOutput(getNombre());

				if (logger.isInfoEnabled())
					logger.info(Message.format("####### activando source "
							+ server.getSource(), pTx));
				pTx.setSource(server.getSource());

				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message.format("IsoCmd obtenido a partir del request: " + pTx,pTx));

				// aqui se envia el transacion al procesador
				enviaTransaction(pTx);

				// The reply is taken from the same pTx after enviaTransaction returns, so the
				// processor's answer must be placed in this object for encode to send it.
				if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo de respuesta para interface: "+ timer.end(dStart), pTx));

				if (loggerTrama.isDebugEnabled())
					loggerTrama.debug(Message.format("IsoCmd respuesta recibido del procesador "+ pTx,pTx));

				// marca de tiempo para medir el encode
				dStart = timer.start();
				
				// aqui se hace la conversion del objeto ISOCMDTRANSPORT a un formato especifico de trama
				trama = encode(pTx);
				
				//Tiempo de encode
				if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo de encode en interface: "+ timer.end(dStart), pTx));
				if (logger.isInfoEnabled())
					logger.info(Message.format("Respuesta para el cliente (en hex): "+ BcdLib.bytes_hexStr(trama), pTx));
				if (logger.isInfoEnabled())
					logger.info(Message.format("Respuesta para el cliente (en ascii): "+ new String(trama), pTx));

				if (logger.isDebugEnabled())
					logger.debug(Message.format("tiempo antes de enviar respuesta de transaccion: "+ timer.end(dStart1), pTx));

				// enviando resultado al cliente
				server.write(trama);

				if (logger.isDebugEnabled()) logger.debug(Message.format("tiempo total de transaccion: "+ timer.end(dStart1), pTx));
				// Paired with the addOutput made before processing; it removes this interface's
				// entry once the reply has been written.
				pTx.delOutput();
				
				if (logger.isDebugEnabled()) logger.debug(Message.format("<<<<<<<<<<<<", pTx));

			} while (connected);// fin de coleccionador de los request.
		} //fin del try
		catch (Exception ex) {
			// Any failure in read, decode, processing, encode or write is only logged; the worker
			// ends without rethrowing.
			logger.error(Message.format(ex.getMessage()), ex);
		} //fin de captura de excepciones
		finally { // cerrando el stream de entrada/salida de la linea ISO.
			if (server != null)
				try {
					// Close errors are logged and swallowed so the worker can still finish.
					server.close();
				} catch (Exception ex) { 
					logger.error(Message.format("No se pudo cerrar el socket! " + ex.getMessage()), ex); 
				}
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Este Worker terminó su trabajo! "));
		} 
	}

	/**
	 * Transforma el mensaje recibido en trama segun sea el formato establecido
	 * Crea un IsoCmd. O la forma como se establezca el procesador
	 * @param trama
	 *            El mensaje recibido del socket, el cual será convertido a un
	 *            IsoCmd
	 * @return La trama ya ensamblada en b2b.platform.base.IsoCmd
	 * @throws Exception
	 *             En caso de error
	 * @see b2b.platform.base.IsoCmd
	 */
	protected IsoCmdTransport decode(byte[] trama) throws Exception {	
		
		// fmt and formatterName come from inherited configuration, and encode uses the same fmt.
		IsoCmd ic = fmt.decode(trama);	
		IsoCmdTransport pTx = new IsoCmdTransport(ic);		
		if (logger.isInfoEnabled()) logger.info(Message.format("Formatter usado " + formatterName, pTx));	
		// Keeps the name of the decoding formatter on the transaction alongside its fields.
		pTx.setFormatterInputName(formatterName);
		return pTx;		
	}

	/**
	 * metodo para codificacion
	 * 
	 * @param pTx
	 *            Isocmd a codificar
	 * @return trama generada.
	 * @throws Exception
	 *             en caso de error
	 */
	protected byte[] encode(IsoCmdTransport pTx) throws Exception {
		// sin msgId propio se responde con el mensaje que la definicion del requerimiento nombra como respuesta
		if (pTx.getString("msgId") == null && pTx.getMsgIdResponse() != null) pTx.addField("msgId", pTx.getMsgIdResponse());
		// Encoding uses the same formatter as decode, so requests and replies share one wire
		// format.
		return fmt.encode(pTx);
	}

}
