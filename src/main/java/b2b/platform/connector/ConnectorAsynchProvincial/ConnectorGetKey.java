/*
 * Builds the request–reply key from an ITransaction with the same layout as Connector.getKey, but
 * it reads the transaction id as a number.
 */
package b2b.platform.connector.ConnectorAsynchProvincial;

import b2b.platform.base.ITransaction;

/**
 * La clave que une un requerimiento con su respuesta, de la misma forma en que el receptor la arma
 * desde la trama: el numero de auditoria como numero, '=' y el terminal sin espacios; "0021" y
 * "T1   " dan "21=T1".
 */
public class ConnectorGetKey {
	public String getKey(ITransaction cmd) {
		// parseInt drops leading zeros, so "0021" and "21" give the same key. A non-numeric or
		// blank id throws NumberFormatException.
		return Integer.parseInt(cmd.getTransactionId().trim()) + "=" + cmd.getTerminalId().trim();
	}
}
