/*
 * Accessors for the two ids that connectors join into the key that pairs a request with its reply.
 */
package b2b.platform.base;

/**
 * Una transaccion identificada por su TransactionId y su TerminalId.
 */
public interface ITransaction {
	public String getTransactionId();

	public String getTerminalId();
}
