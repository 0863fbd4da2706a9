/*
 * Stamps each outgoing transport with a fixed "msgId" of "1", logs its transaction id, then hands
 * byte encoding to the parent socket connector.
 */
package b2b.platform.connector.ConnectorAsynch;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Message;

import org.apache.log4j.Logger;

public class ConnectorAsynch extends ConnectorSocketBiAsynch {
	static Logger logger = Logger.getLogger(ConnectorAsynch.class);

    @Override
    protected byte[] encode(IsoCmdTransport pTx) throws Exception {
		// Set before calling super.encode so the parent encoder sees the field on pTx.
		pTx.addField("msgId", "1");


		if(logger.isDebugEnabled()){
			logger.debug(Message.format("Connector - ENCODE; TransactionId= "  + pTx.getTransactionId()));
		}//end if logger

        return super.encode(pTx);
	}
}
