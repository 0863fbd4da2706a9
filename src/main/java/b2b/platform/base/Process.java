/*
 * Defines the base for processing components that an MSGenServer drives through starting, action
 * and ending. Each incoming object is turned into an IsoCmdTransport by action, which runs the
 * hooks preProcesar, procesar and postProcesar that subclasses override. setConfig reads the
 * timeout, formatter, source factory and default output from the XML element, and it must run
 * before starting for a formatter to be built. To pass a transaction on, enviaTransaction first
 * looks in JNDI for a processor bound under the destination name plus "-instance" and calls it
 * directly through actionInstance. Otherwise it queues the transaction through the QueueManager
 * and waits there.
 */
package b2b.platform.base;

import b2b.platform.processor.Processor;
import b2b.util.ISource;
import b2b.util.ISourceFactory;
import b2b.util.Util;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSGenServer;
import com.megasoft.ikernel.MSIClientAction;

import electric.xml.Element;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public abstract class Process extends Component implements IProcess, MSIClientAction
{
  static Logger logger = Logger.getLogger( Process.class );
  
  /**
   * Suffix that getInstanceKey appends to form the JNDI name of an instance processor.
   */
  protected static String instanceSufix = "instance";
  
  /**
   * Config element name read by isInstanceProcess; only the values in the next two constants,
   * compared ignoring case, select instance mode.
   */
  public static String PROCESS_INSTANCE_PARAMETER = "instance";
  public static String PROCESS_INSTANCE_STATIC = "estatica";
  public static String PROCESS_INSTANCE_DYNAMIC = "dinamica";
  
  protected MSGenServer      svr;
  protected MSGenServer.MSClient  	entorno;
  /**
   * Set only by ready() and read by isReady; nothing in this class clears it.
   */
  protected boolean           		__isReady = false;
  protected Element           		config;
  protected IFormatter 				fmt;
  protected String				    formatterName;
  protected String				    formatterClass;
  protected String					formatterXMLFile;
  /**
   * Built by the factory class named under entrada-salida/factory-class in setConfig; stays null
   * when that element is empty.
   */
  protected ISource					server;
  
  /**
   * Looked up from JNDI on the first sendToComponent call and reused afterwards.
   */
  protected QueueManager	queueMgr;
  /**
   * Name of the default destination used by the one-argument enviaTransaction.
   */
  protected String output = null;
  /**
   * Milliseconds; default 60000, replaced by the timeout element in setConfig, used when fetching
   * the command in action and as the default wait in enviaTransaction.
   */
  protected int TIMEOUT = 60000;
	

  @Override
  public void starting( MSGenServer svr, MSGenServer.MSClient entrada ) throws Exception
  {
	try {
      if(logger.isDebugEnabled())logger.debug(Message.format("en starting"));
	  this.svr = svr;
	  this.entorno = entrada;
	  
	  // No formatter is built when formatterClass was never set or is empty, so fmt stays null; a
	  // class that fails to load or is not an IFormatter is wrapped in a B2BException.
	  if (formatterClass != null && formatterClass.length() > 0){
		  fmt = (IFormatter)Class.forName(formatterClass).newInstance();	  	
		  fmt.setXMLFile(formatterXMLFile);
	  }
	} catch (Exception ex) {
		logger.error(Message.format("En starting"), ex);
		throw new B2BException("En starting", ex);
	}  
  }

	public void action(Object obj) 
	{
	    try 
	    {
	      // One-element out slot: getIsoCmd receives it, and the value in its first cell is later
	      // passed to t.ready in the finally block.
	      int [] ixs = new int[1];
	      IsoCmdTransport t = IsoCmdTransport.getIsoCmd(obj,TIMEOUT,ixs);
	      if(logger.isDebugEnabled())logger.debug(Message.format("Action IsoCmd recibido del cliente: TIMEOUT[" + TIMEOUT + "] "+t.toString()));
		  boolean bien = false;

		  try
		  {
			  // This component's name is pushed onto the command's output before the hooks run and
			  // is removed again by delOutput in the finally block, whatever the outcome.
			  t.addOutput( getNombre() );
			  
			  if(logger.isDebugEnabled())logger.debug(Message.format("llamando a preprocesar con TransactionId=" + t.getTransactionId() ));
			  // When preProcesar returns false, neither procesar nor postProcesar runs; the
			  // command is still handed back through the finally block.
			  if( preProcesar( t ) )
			  {
				// Holds any exception from procesar so postProcesar can see it; that exception is
				// logged, not rethrown, and bien stays false.
				Exception ex = null;
			    try
			    {
			    	if(logger.isDebugEnabled())logger.debug(Message.format("llamando a procesar con TransactionId=" + t.getTransactionId() ));
			    	bien = procesar( t );
			    } 
			    catch ( Exception e ) 
			    {
			      ex = e;
			      logger.error(Message.format("Ejecutando Procesar con TransactionId=" + t.getTransactionId()),ex);
			    } 
			    finally 
			    {
			    	if(logger.isDebugEnabled())logger.debug(Message.format("llamando a postprocesar con resultado=" + bien + " y TransactionId=" + t.getTransactionId() ));
			    	// Runs even when procesar threw; a checked exception from here or from
			    	// preProcesar skips the RuntimeException catch, still passes the finally below
			    	// and is logged by the outer catch.
			    	postProcesar( t, bien, ex );
			    }

			  }
			  if(logger.isDebugEnabled())logger.debug(Message.format("saliendo de action"));
		  }catch(RuntimeException e){
		    logger.error(Message.format("Procesando transaccion"),e);
		  }
		  finally {
			  t.delOutput();
			  if(logger.isDebugEnabled())logger.debug(Message.format("IsoCmd devuelto al cliente: " + t.toString()));
		      // Called in finally so the command is handed back even when a hook failed.
		      t.ready(ixs[0]);
		  }
	    } 
	    catch (Exception e) {
	    	// Also catches a failure of getIsoCmd itself; in that case no command exists and
	    	// nothing is handed back.
	    	logger.error(Message.format("Procesando transaccion"),e);
	    }
	}
  
  public void ending() 
  {
	if(logger.isDebugEnabled())logger.debug(Message.format("en ending"));
  }
  
  public void ready() 
  {
	if(logger.isDebugEnabled())logger.debug(Message.format("en ready"));
	__isReady = true;
  }
  
  public boolean isReady(){
	return __isReady;
  }
  
  @Override
  public void setConfig(Element _config) throws Exception 
  {
   
	  if(logger.isDebugEnabled())logger.debug(Message.format("en setConfig "));
	  // The same element is later given to processors created from a String binding in
	  // getInstanceJNDI.
	  config = _config;
	  super.setConfig( config );
	  // A missing or empty timeout element keeps the current value; a non-numeric one makes
	  // parseInt throw out of setConfig.
	  String strTimeout = Util.getString("timeout",config);
	  if (strTimeout != null && strTimeout.length()>0)
		  TIMEOUT = Integer.parseInt(strTimeout);
	  if(logger.isDebugEnabled())logger.debug(Message.format("timeout="+TIMEOUT));

	  formatterName = Util.getString("formatter/name",config).trim();
	  if(logger.isDebugEnabled())logger.debug(Message.format("formatterName="+formatterName));
	  formatterClass = Util.getString("formatter/class",config).trim();
	  if(logger.isDebugEnabled())logger.debug(Message.format("formatterClass="+formatterClass));
	  formatterXMLFile = Util.getString("formatter/file",config).trim();
	  if(logger.isDebugEnabled())logger.debug(Message.format("formatterXMLFile usado para buscar en JNDI="+formatterXMLFile));
	  
	  //Si existe el elemento factory-class invocarlo y obtener una Source valida.

	  String source = Util.getString("entrada-salida/factory-class",config).trim();
	  if(source == null || source.length()==0){
		  if(logger.isDebugEnabled())logger.debug(Message.format("elemento \"factory-class\" no existe en configuracion"));
	  }else{
		  if(logger.isDebugEnabled())logger.debug(Message.format("elemento \"factory-class\"="+source));
		  // The factory class is loaded by name and needs a public no-argument constructor; its
		  // getSource result becomes server.
		  ISourceFactory fac = (ISourceFactory)Class.forName(source).newInstance();
		  server = fac.getSource(config);	  
	  }
	  
	  // Nombre del Processor de Salida.
	  output = Util.getString("output",config).trim();
	  if(logger.isDebugEnabled())logger.debug(Message.format("output="+output));
	  
  }
  
  /**
   * Default hook: accepts every command; subclasses return false to skip procesar and
   * postProcesar.
   */
  public boolean preProcesar( IsoCmdTransport cmd ) throws Exception {
	  if(logger.isDebugEnabled())logger.debug(Message.format("en preProcesar con TransactionId=" + cmd.getTransactionId() ));
	  return true;
  }
  
  /**
   * Default hook does nothing and reports success; its return value becomes the procesado flag
   * given to postProcesar.
   */
  public boolean procesar( IsoCmdTransport cmd ) throws Exception {
	  if(logger.isDebugEnabled())logger.debug(Message.format("en procesar con TransactionId=" + cmd.getTransactionId() ));
	return true;
  }

  /**
   * Default hook only logs; it receives procesar's result and any exception it threw, or null if
   * none.
   */
  public void postProcesar( IsoCmdTransport cmd, boolean procesado,Exception pEx)
      throws Exception {
	  if(logger.isDebugEnabled())logger.debug(Message.format("en postProcesar con TransactionId=" + cmd.getTransactionId() ));
  }

  /**
   *	Envia IsoCmdTransport a Componente de output string.
   */
  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx ) throws Exception
  {
	  return enviaTransaction(pTx, output);
  }
  /**
   *	Envia IsoCmdTransport a Componente especificado.
   */
  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx, String output) throws Exception
  {
	  return enviaTransaction(pTx, output, TIMEOUT);
  }
  
  /**
   *	Envia IsoCmdTransport a Componente especificado.
   */
  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx, String output, int timeout) throws Exception
  {

	  if(logger.isDebugEnabled())logger.debug(Message.format("Enviando Transacción a ["+output+"] timeout["+timeout+"]" ));
	  
	  // Buscar si el componente usa un procesador por instancia: [<nombre-salida>-instance]
	  Processor processor = getInstanceProcess(output);
	  
	  // Only a null lookup result falls back to the queue path; any exception from the JNDI lookup
	  // propagates to the caller instead.
	  if(processor != null){
		  
		  if(logger.isDebugEnabled())logger.debug(Message.format("Enviando Transacción por instancia a ["+output+"] timeout["+timeout+"]" ));

		  // Instance path calls the target directly on this thread, and the timeout is not passed
		  // on.
		  return sendToInstance(pTx,processor);
		  
	  }else{
		  
		  if(logger.isDebugEnabled())logger.debug(Message.format("Enviando Transacción por Threads a ["+output+"] timeout["+timeout+"]" ));

		  return sendToComponent(pTx, output, timeout);
		  
	  }
  }
  
  public IsoCmdTransport sendToInstance(IsoCmdTransport pTx, String output, int timeout)
  	throws Exception
  {
	  // El nombre para el JNDI será: [<nombre-salida>-instance]
	  // Si no se encuentra entonces se lanza una excepción.
	  
	  String key = getInstanceKey(output);
	  
	  if(logger.isDebugEnabled())logger.debug(Message.format("Enviando Transacción a ["+output+"]. Invocando vía Instancia Key ["+key+"]" ));
	  
	  // Looks up the derived key, e.g. output "salida" gives "salida-instance"; a null result
	  // makes the next call throw.
	  Processor instanceProcessor = getInstanceJNDI(key);
	  return sendToInstance(pTx,instanceProcessor);
  }

  public IsoCmdTransport sendToInstance(IsoCmdTransport pTx, Processor instanceProcessor)
  	throws Exception
  {
	  if(instanceProcessor != null){
 		  if(logger.isDebugEnabled())logger.debug(Message.format("Enviando Transacción a Componente. Instancia["+instanceProcessor+"]" ));
		  // The same pTx is returned after actionInstance completes, so any result must be written
		  // into it.
		  instanceProcessor.actionInstance(pTx);
		  return pTx;
	  }	  
	  throw new Exception("No se pudo obtener la Instancia del  Componente ["+output +"]." );
  }

	/**
	 * Envia el IsoCmd a través de una cola (Via QueueManager)
	 */
  public IsoCmdTransport sendToComponent(IsoCmdTransport pTx, String output, int timeout)
  	throws Exception
  {
	  
	  // Si no se ha obtenido el manager, realizar el lookup.
	  
	  if( queueMgr == null ){
		  // The lookup result is cached in queueMgr, so later calls skip JNDI.
		  synchronized( this ){
			  if(logger.isDebugEnabled())logger.debug(Message.format("Buscando Componente en contexto a \"QueueManager\"" ));
		      InitialContext ctx = new InitialContext();
		      queueMgr = (QueueManager)ctx.lookup("QueueManager");
		  }
	  }else{
		  if(logger.isDebugEnabled())logger.debug(Message.format("QueueManager ya obtenido"));			  
	  }

	  if(logger.isDebugEnabled())logger.debug(Message.format("Enviando Transacción a QueueManager Custom TIMEOUT["+timeout+"]" ));
	  
	  // Delegates to QueueManager, which queues pTx, calls waitTransaction(timeout) on it and
	  // returns the same object.
	  return queueMgr.enviaTransaction(pTx, output,timeout);
  }
  
  private Processor getInstanceJNDI(String key) throws Exception{
	  
	  // Any failure from the naming context propagates out of this method.
	  Object obj = (new InitialContext()).lookup(key);
	  
	  if(logger.isDebugEnabled())logger.debug(Message.format("Obteniendo Instancia del Procesador. Key ["+key+"] JNDI Class ["+obj+"]" ));
	  
	  if(obj == null) return null;
    		 
	  // Si obj es String entonces es el nombre de la clase (Processor)

	  if(obj instanceof String){
		  if(logger.isDebugEnabled())logger.debug(Message.format("Obteniendo Instancia del Procesador. Key ["+key+"] JNDI Class ["+obj+"]" ));
		  
		  // String binding: a new Processor is created on every call and given this process's
		  // config element, so each send gets its own instance.
		  Processor p = (Processor)Class.forName((String)obj).newInstance();
		  p.config = config;

		  if(logger.isDebugEnabled())logger.debug(Message.format("Obteniendo Instancia Dinámica del Procesador OK. Key ["+key+"] JNDI Class ["+obj+"] Instance Hash["+p.hashCode()+"]" ));		    
		  return p;

	  }else if(obj instanceof Processor){

		  if(logger.isDebugEnabled())logger.debug(Message.format("Obteniendo Instancia Estática del Procesador. Key ["+key+"] JNDI Class ["+obj.getClass().getName()+"] hash["+obj.hashCode()+"]" ));

		  // Processor binding: the same bound object is returned to every caller and shared
		  // between them.
		  return (Processor)obj;
	  }
	  
	  // Any other bound type is rejected.
	  throw new Exception("Procesador ["+key+"] No representa un nombre de Clase Processor o una Instancia estática de un Procesador. El componente no soporta invocación por Instancia.");

  }
  
  /**
   * Plain concatenation; e.g. "salida" yields "salida-instance".
   */
  public static String getInstanceKey(String output){
	  return output+"-"+instanceSufix;
  }
  
  public Processor getInstanceProcess(String component) throws Exception
  {
	  // Busca el JNDI
	  String key = getInstanceKey(component);
	  return getInstanceJNDI(key);
  }

  public static boolean isInstanceProcess(Element config) throws Exception
  {
	  
	  String mode = Util.getString(PROCESS_INSTANCE_PARAMETER,config);
	  String name = Util.getString("name",config);
	  
	  // Mode is matched ignoring case, so "ESTATICA" counts; a missing element or any other value
	  // falls back to thread mode.
	  if( ! PROCESS_INSTANCE_STATIC.equalsIgnoreCase(mode) && ! PROCESS_INSTANCE_DYNAMIC.equalsIgnoreCase(mode) ){
		  
		  if(logger.isDebugEnabled())logger.debug(Message.format("Modo Thread del Componente["+name+"] configurado como ["+mode+"]" ));	  
		  // Modo Thread, valor por Defecto del Parametro
		  return false; 
	  }
	  // Modo Instancia configurado.
	  if(logger.isDebugEnabled())logger.debug(Message.format("Modo Instancia del Componente["+name+"] configurado con valor ["+mode+"]" ));	  
	  return true;
  }
  

	public void actionInstance(Object obj) 
	{
	    try 
	    {

		  // Takes the transport directly; unlike action, there is no getIsoCmd call, no output
		  // name pushed and no ready call, because sendToInstance waits on this method itself.
		  IsoCmdTransport t = (IsoCmdTransport)obj;
	      if(logger.isDebugEnabled())logger.debug(Message.format("Action IsoCmd recibido del cliente: TIMEOUT[" + TIMEOUT + "] "+t.toString()));

		  boolean bien = false;

		  try
		  {
			  if(logger.isDebugEnabled())logger.debug(Message.format("llamando a preprocesar con TransactionId=" + t.getTransactionId() ));

			  // Same hook sequence and exception rules as in action.
			  if( preProcesar( t ) )
			  {
				Exception ex = null;
			    try
			    {
			    	if(logger.isDebugEnabled())logger.debug(Message.format("llamando a procesar con TransactionId=" + t.getTransactionId() ));
			    	bien = procesar( t );
			    } 
			    catch ( Exception e ) 
			    {
			      ex = e;
			      logger.error(Message.format("Ejecutando Procesar con TransactionId=" + t.getTransactionId()),ex);
			    } 
			    finally 
			    {
			    	if(logger.isDebugEnabled())logger.debug(Message.format("llamando a postprocesar con resultado=" + bien + " y TransactionId=" + t.getTransactionId() ));
			    	postProcesar( t, bien, ex );
			    }

			  }
			  if(logger.isDebugEnabled())logger.debug(Message.format("saliendo de action"));
		  }catch(RuntimeException e){
		    logger.error(Message.format("Procesando transaccion"),e);
		  }
		  finally {
			  if(logger.isDebugEnabled())logger.debug(Message.format("IsoCmd devuelto al cliente: " + t.toString()));
		  }
	    } 
	    catch (Exception e) {
	    	// All exceptions stop here, so a caller such as sendToInstance returns normally even
	    	// when processing failed.
	    	logger.error(Message.format("Procesando transaccion"),e);
	    }
	}
  
}
