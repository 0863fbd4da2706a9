/*
 * Keeps named Cola queues in a static map and delivers a transaction by placing it on the target
 * queue and then waiting on the transaction itself. Queues are registered through put and found
 * through getCola. enviaTransaction looks up the queue, adds the transport, blocks in
 * waitTransaction for the given timeout and returns the same object.
 */
package b2b.platform.base;

import b2b.util.log.Message;
import b2b.util.timer.HiResTimer;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class QueueManager{
	static Logger logger = Logger.getLogger( QueueManager.class );
  
	/**
	 * Static, so every QueueManager instance sees the same registrations; a later put with an
	 * existing name replaces the queue.
	 */
	protected static Hashtable queues = new Hashtable();
	private HiResTimer timer = new HiResTimer();
	private double dStart = 0;
	private double dStart1 = 0;
	/**
	 * Default wait in milliseconds for the two-argument enviaTransaction.
	 */
	protected int TIMEOUT = 60000;
  
  public QueueManager() {
  }

  public Cola getCola( String nombre ) 
  {
    return (Cola)queues.get( nombre );
  }
  public Hashtable getQueues(){
    return queues;
  }
  
  public void put(String name, Cola queue){
	  queues.put(name,queue);
  }
  
  /**
   *	Envia IsoCmdTransport a Componente especificado.
   */
  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx, String output) throws Exception
  {
	  return enviaTransaction(pTx, output,TIMEOUT);
  }

  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx, String output, int timeout) throws Exception
  {
	  dStart = timer.start();
	  if(logger.isDebugEnabled())logger.debug(Message.format("transaccion sera enviada a "+output+"] TIMEOUT="+TIMEOUT ));
	  
	  dStart1 = timer.start();
	  Cola queue = getCola( output );
	  // An unknown name fails before anything is queued; the message includes the transport's vtid
	  // and seqnum fields.
	  if( queue == null )
	  {
		  throw new Exception("["+pTx.getString("vtid")+":"+pTx.getString("seqnum")+"] Error: No se pudo obtener cola: "+output+". Revise el nombre del Campo ProcessorName en la tabla Payments!.");
	  }
	  
    if(logger.isDebugEnabled())logger.debug(Message.format("cola de "+output+" es "+queue ));
    
    if(logger.isDebugEnabled())logger.debug(Message.format("tiempo para obtener cola en enviaTransaction: "+timer.end(dStart1)));
	  
    dStart1 = timer.start();
    queue.addItem( pTx );
    if(logger.isDebugEnabled())logger.debug(Message.format("tiempo para grabar en cola en enviaTransaction: "+timer.end(dStart1)));
    
    if(logger.isDebugEnabled())logger.debug(Message.format( "Esperando por transaccion " + timeout + " miliseg" ));
    dStart1 = timer.start();
	// The caller blocks here after queuing; pTx is then returned as is, with whatever the consumer
	// wrote into it.
	pTx.waitTransaction(timeout);
    if(logger.isDebugEnabled())logger.debug(Message.format("tiempo de espera en enviaTransaction: "+timer.end(dStart1)));
	  
    if(logger.isDebugEnabled())logger.debug(Message.format("tiempo total en enviaTransaction: "+timer.end(dStart)));
    if(logger.isDebugEnabled())logger.debug(Message.format("respuesta recibido de " + output + " " + pTx ));
    
    return pTx;
  }
}
