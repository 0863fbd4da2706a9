/*
 * Base connector that extends Process and builds the key used to pair a sent request with the
 * reply that comes back, logging each key at INFO level.
 */
package b2b.platform.connector;

import b2b.platform.base.ITransaction;
import b2b.platform.base.Process;
import b2b.util.log.Message;

import org.apache.log4j.Logger;

/**
 * Base de los conectores hacia el host autorizador.
 */
public class Connector extends Process {
	static Logger logger = Logger.getLogger(Connector.class);

	/**
	 * La clave que une un requerimiento con su respuesta: TransactionId, '=' y el TerminalId sin
	 * espacios; 123 y " T01 " dan "123=T01".
	 */
	protected String getKey(ITransaction cmd) {
		// Only the terminal id is trimmed and the transaction id is used as given, so " 123" and
		// "123" produce different keys.
		String key = cmd.getTransactionId() + "=" + cmd.getTerminalId().trim();
		if (logger.isInfoEnabled())
			logger.info(Message.format("clave creada es " + key));
		return key;
	}
}
