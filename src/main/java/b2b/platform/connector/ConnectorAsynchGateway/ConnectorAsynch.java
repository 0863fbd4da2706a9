package b2b.platform.connector.ConnectorAsynchGateway;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Message;

import org.apache.log4j.Logger;

/**
 * Class : ConnectorAsynch
 * Description : Adds the msgId field to the transaction and then lets the super class encode it.
 */

public class ConnectorAsynch
    extends ConnectorSocketBiAsynch {

  static Logger logger = Logger.getLogger(ConnectorAsynch.class);

  @Override
  protected byte[] encode(IsoCmdTransport pTx) throws Exception {
    // Every transaction gets msgId "1" before the superclass encodes it, so the field is always
    // part of the encoded message.
    pTx.addField("msgId","1");

    if( logger.isDebugEnabled())
      logger.debug(Message.format("Connector - ENCODE; TransactionId= "+ pTx.getTransactionId()));

    return super.encode(pTx);
  }

}
