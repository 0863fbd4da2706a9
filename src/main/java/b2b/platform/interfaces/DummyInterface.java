/*
 * Passes a transaction through as plain text: decode builds an IsoCmdTransport from the received
 * bytes read as a String, and encode sends back that object's toString as bytes. Both directions
 * use the platform default charset, so client and server must agree on it.
 */
package b2b.platform.interfaces;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Message;

import org.apache.log4j.Logger;

public class DummyInterface extends Interface {
	
	static Logger logger = Logger.getLogger(DummyInterface.class);
	
	protected IsoCmdTransport decode(byte[] trama) throws Exception {		
		IsoCmdTransport pTx;
		pTx = new IsoCmdTransport(new String(trama));
		
		if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd obtenido del cliente " + pTx,pTx));
		
		return pTx;
	}

	/**
	 * metodo para codificacion
	 * @param pTx Isocmd a codificar
	 * @return trama generada.
	 * @throws Exception en caso de error
	 */
	protected byte[] encode(IsoCmdTransport pTx) throws Exception {
		if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd a convertir " + pTx,pTx));
		
		String str = pTx.toString();	
		
		if (logger.isDebugEnabled()) logger.debug(Message.format("Trama creada para el cliente " + str, pTx));
		
		return str.getBytes();
	}

	
}
