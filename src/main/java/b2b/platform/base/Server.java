/*
 * Base for a component that runs an MSGenServer pool of worker actions fed from its own Cola
 * queue. setConfig stops any running pool, reads the initial and maximum thread counts and the
 * pool timeout, and can block until a queue it depends on is registered in the QueueManager.
 * creaServer then builds and starts the MSGenServer with this object as both server and action
 * factory. Workers get requests through getRequest. create builds each action from a delegate
 * factory if one is set, or else by class name, and configures it with this server's config.
 */
package b2b.platform.base;

import b2b.util.Util;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSGenServer;
import com.megasoft.ikernel.MSIActionFactory;
import com.megasoft.ikernel.MSIClientAction;
import com.megasoft.ikernel.MSIServer;

import electric.xml.Element;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public abstract class Server extends Component implements MSIServer,MSIActionFactory {
  static Logger logger = Logger.getLogger(Server.class);
  protected String clase;
  protected String factoryName;
  protected MSIActionFactory  factory;
  /**
   * Requests arrive on this queue, which getQueue exposes to other components.
   */
  protected Cola queue = new Cola(15);
  protected Master master;
  protected MSGenServer server;
  protected Element config;
  protected int _min;
  protected int _max;
  protected String __depend;
  /**
   * Milliseconds; default 15000, replaced by pooltimeout; set as the MSGenServer timeout and
   * doubled as the wait in getRequest.
   */
  protected int pool_timeout = 15000;
  protected boolean ready = false;

	public void setConfig( Element root ) throws Exception 
	{
	    synchronized(this)
	    {
	      // Reconfiguring stops a running pool first; creaServer must be called again afterwards
	      // to start a new one.
	      if( server != null )
	        finaliza();
	      server = null;
	    }

	    config = root;
	    super.setConfig( root );

	    
	    // inicial and maximo are required: a missing or non-numeric value makes parseInt throw.
	    _min = Integer.parseInt(Util.getString( "inicial" , root ));	    
	    if(logger.isDebugEnabled())logger.debug(Message.format("Cantidad inicial de hilos "+_min));
	    
	    _max = Integer.parseInt(Util.getString( "maximo" , root ));	    
	    if(logger.isDebugEnabled())logger.debug(Message.format("Cantidad maxima de hilos "+_max));
	    
	    QueueManager queueMgr=null;
	    __depend = Util.getString( "depende" , root );
		if(logger.isDebugEnabled())logger.debug(Message.format(getNombre() + " depende de "+ __depend));
	    if(__depend != null && __depend.length() > 0) {
	      InitialContext ctx = new InitialContext();
	      if(logger.isDebugEnabled())logger.debug(Message.format("Buscando en contexto a \"QueueManager\"" ));
	      queueMgr = (QueueManager)ctx.lookup("QueueManager");
	      // Polls every 5 seconds with no limit until the queue named in depende is registered, so
	      // setConfig can block indefinitely.
	      while(queueMgr.getCola(__depend) == null) {
	    	  if(logger.isDebugEnabled())logger.debug(Message.format(getNombre() + " esperando por " + __depend ));
	    	  Thread.sleep(5000);
	      }
	    }
	    
	    String strTimeout = Util.getString("pooltimeout",root);
	    
	    if (strTimeout != null && strTimeout.length() > 0)
	    	pool_timeout = Integer.parseInt(strTimeout);
	    
	    if(logger.isDebugEnabled())logger.debug(Message.format(getNombre() + " pooltimeout de "+ pool_timeout));

	}
	
	protected void creaServer(Element root, String name) throws Exception
	{
 		if(logger.isDebugEnabled())logger.debug(Message.format("Iniciado Server, factory=" + factoryName + ", clase="+clase+",min="+ _min +",max="+_max+",name="+getNombre()));
 		// This object is passed as both the MSIServer and the MSIActionFactory, so the pool calls
 		// back into this class for requests and new actions.
 		server = new MSGenServer(_min,_max, this , this ,name, null);
 		server.setTimeOut( pool_timeout );
 		server.start();
	}

	public MSGenServer getServer()
 	{
	    return server;
	}

	public void setMaster( Master m ) {
	    master = m;
	}

	public Cola getQueue() 
	{
	    if(logger.isDebugEnabled())logger.debug(Message.format("Retornando instancia de la cola "+ queue+ " de "+getNombre() ));
	    return queue;
	}

	public void runInicio() throws Exception {
		if(logger.isDebugEnabled())logger.debug(Message.format("Iniciando servidor "+ getNombre() ));
	}

	public Object getRequest()throws Exception 
	{
		if(logger.isDebugEnabled())logger.debug(Message.format("Esperando por request de cola "+ queue + " de "+getNombre() ));
		// Waits twice the pool timeout, e.g. 30000 ms for the default 15000; a null result is
		// returned to the caller unchanged.
		Object obj = queue.removeItem(pool_timeout * 2);
		if( obj==null )
		{
			if(logger.isDebugEnabled())logger.debug(Message.format("Retornando null request" ));
		}else
		{
			if(logger.isDebugEnabled())logger.debug(Message.format("Retornando request" ));
		}
		  
		return obj;
	}

	public void finaliza( Exception e ) 
	{
	    if(logger.isDebugEnabled())logger.debug(Message.format("Finalizando servidor"));
	}

	public void finaliza() throws Exception 
	{
	    // Runs the finaliza(Exception) hook with null before stopping; a second call finds server
	    // null and returns.
	    finaliza(null);
	 	synchronized(this)
	 	{
		    if(server==null)
		    	return;
		    server.finaliza();
		    server = null;
	 	}
	}


	  public MSIClientAction create() throws Exception 
	  {
	    MSIClientAction action = null;
  		// A configured factory takes precedence over the clase name.
  		if( factory != null )
  		{
  			if(logger.isDebugEnabled())logger.debug(Message.format("creando instancia Action usando factory "+factory.getClass().getName()));
 		    action = factory.create();
	  		if(logger.isDebugEnabled())logger.debug(Message.format("creada instancia Action usando factory "));
  		}else
  		{
  			if(logger.isDebugEnabled())logger.debug(Message.format("creando instancia Action "+ clase));
  		    action = (MSIClientAction)Class.forName( clase ).newInstance();
  			if(logger.isDebugEnabled())logger.debug(Message.format("creada instancia Action "+clase ));
  		}
  		
	    // Component actions receive this server's config, so a Process action has its setConfig
	    // run once for each created action.
	    if( action instanceof Component )
	    {
  			if(logger.isDebugEnabled())logger.debug(Message.format("instancia Action es tipo component llamando a setConfig"));
	    	((Component)action).setConfig( config );
  		}else
	  		if(logger.isDebugEnabled())logger.debug(Message.format("instancia Action no es tipo component" ));

	    return action;
	  }
	  
	  public boolean isReady(){
		  return ready;
	  }
	  
	  public void setReady(boolean r){
		  ready = r;
	  }
}
