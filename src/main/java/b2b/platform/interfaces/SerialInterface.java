/*
 * Exchanges whole IsoCmdTransport objects with Java serialization instead of a formatter. decode
 * reads one object from the frame bytes, and encode writes the transaction into a fresh byte
 * array.
 */
package b2b.platform.interfaces;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

/**
 * Proceso de interface que no utiliza formatos, simplemente
 * serializa y des-serializa los objetos IsoCmd recibidos.
 * @see Interface
 */
public class SerialInterface extends Interface {
	
	static Logger logger = Logger.getLogger(SerialInterface.class);

	/**
	 * Transforma el mensaje recibido en trama segun sea el formato establecido
	 * Crea un IsoCmd. O la forma como se establezca el procesador
	 * @param trama El mensaje recibido del socket, el cual será convertido a un
	 * IsoCmd
	 * @return La trama ya ensamblada en b2b.platform.base.IsoCmd
	 * @throws Exception En caso de error
	 * @see b2b.platform.base.IsoCmd
	 */
	protected IsoCmdTransport decode(byte[] trama) throws Exception {
		IsoCmdTransport pTx;
		ObjectInputStream ins =	new ObjectInputStream(new ByteArrayInputStream(trama));
		// solo las clases de una transaccion serializada
		ins.setObjectInputFilter(ObjectInputFilter.Config.createFilter("b2b.**;java.lang.*;java.util.*;!*"));
	
		// The filter set above admits classes under b2b and its subpackages and classes directly
		// in java.lang and java.util, and rejects all others before they are created. An accepted
		// object of another type fails this cast with ClassCastException.
		pTx = (IsoCmdTransport) ins.readObject();

		if (logger.isInfoEnabled())logger.info(Message.format("IsoCmd obtenido del cliente " + pTx, pTx));
		
		return pTx;
	}

	/**
	 * metodo para codificacion
	 * @param pTx Isocmd a codificar
	 * @return trama generada.
	 * @throws Exception en caso de error
	 */
	protected byte[] encode(IsoCmdTransport pTx) throws Exception {
		byte[] out;
		if (logger.isInfoEnabled()) logger.info(Message.format("IsoCmd a convertir " + pTx, pTx));
		
		// 4096 is only the starting capacity; the buffer grows for larger transactions.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		ObjectOutputStream outs = new ObjectOutputStream(bout);

		outs.writeObject(pTx);
		
		// Each call creates a new stream, so every frame carries its own serialization header and
		// decode can read it on its own.
		out = bout.toByteArray(); 
		
		if (logger.isInfoEnabled()) logger.info(Message.format("Trama creada para el cliente ", pTx));
		
		
		return out;
	}
}
