/*
 * Reads every element that matches an XPath under a configuration root, loads the class it names,
 * runs that class's optional static hooks, then creates, configures and starts it as a Server.
 * Each server is registered twice under its configured name: in the local _servers table and,
 * through its queue, in the QueueManager found by JNDI lookup. finaliza walks the same table to
 * shut the servers down.
 */
package b2b.platform.base;

import b2b.util.log.Message;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Crea, registra y finaliza los servidores definidos en la configuracion.
 */
public abstract class Master extends Component {
  static Logger logger = Logger.getLogger(Master.class);
  /**
   * Maps the configured name to its Server; a repeated name replaces the earlier entry, so the
   * last element with that name wins here.
   */
  protected Hashtable _servers = new Hashtable();

  public void setServer(String nombre, Server server){
    _servers.put(nombre, server);
  }

  public Hashtable getServers(){
    return _servers;
  }

  protected int creaServers(Element root, String elemenName) throws Exception {
    int cuenta = 0;
    Class cmp = null;
    Class[] parameterTypes = new Class[1];
    Object[] arrayObj = new Object[1];
    Method m = null;
    String clase = null;

    // The single-Element signature that setConfigStatic must have to be found.
    parameterTypes[0] = Class.forName("electric.xml.Element");

    Elements el = root.getElements(new XPath(elemenName));

    if (el == null) {
        logger.warn(Message.format("Error! no hay "+elemenName+" definidos en el archivo de configuracion"));
      throw new B2BException("Error! no hay "+elemenName+" definidos en el archivo de configuracion");
    }
    //Iterar elementos
    Element e1, e2;
    String nombre;
    // Elements are handled one by one; an error midway aborts the call, but servers built before
    // it stay registered.
    while((e1 = el.next()) != null)
    {
      e2 = e1.getElement("name");
      if (e2 == null) {
          logger.warn(Message.format("Error! "+elemenName+" mal definido "+"<name>"));
          throw new B2BException("Error! "+elemenName+" mal definido <name>");
      }
      nombre = e2.getTextString();
      if (logger.isDebugEnabled()) logger.debug(Message.format("Nombre del "+elemenName+" " + nombre));

      e2 = e1.getElement("class");
      if (e2 == null) {
          logger.warn(Message.format("Error! "+elemenName+" mal definido "+"<class>"));
          throw new B2BException("Error! "+elemenName+" mal definido <class>");
      }
      clase = e2.getTextString();
      if (logger.isDebugEnabled()) logger.debug(Message.format("Clase del "+elemenName+" " + clase));
      cmp = Class.forName(clase); // lo cargo en memoria
      //******  Setear parametros estaticos propios al servidor
      try {
	      // Any failure here is logged at debug and ignored, whether the method is missing or
	      // throws when invoked.
	      m = cmp.getMethod("setConfigStatic", parameterTypes );
        arrayObj[0] = e1;
	      m.invoke(null, arrayObj );
      }
      catch(Exception nsm) {
	      if (logger.isDebugEnabled()) logger.debug(Message.format("Clase "+clase+" no tiene metodo setConfigStatic"));
      }
      //  inicializa algunas cosas
      try {
        // Only a missing initStatic is ignored here; an exception raised while invoking it
        // propagates and aborts creaServers.
        m = cmp.getMethod("initStatic", null);
        m.invoke(null,null);
      }
      catch(NoSuchMethodException nsm) {
	      if (logger.isDebugEnabled()) logger.debug(Message.format("Clase "+clase+" no tiene metodo initStatic"));
      }
      // Crea servidor
      Server svr = (Server) cmp.newInstance(); //.. lo instancio en memoria la instancia del servidor
      // The master is set before init, so init can already reach it.
      svr.setMaster(this); // .. seteo el master
      svr.setConfig(e1); // Se debe setear la configuracion antes de llamar al init
      svr.init();

      setServer(nombre, svr);

      // The queue is named before it is stored under that same name, so table, queue and manager
      // entry all agree.
      svr.getQueue().setNombre(nombre);
      InitialContext ctx = new InitialContext();
      if (logger.isDebugEnabled()) logger.debug(Message.format("Buscando en contexto a \"QueueManager\""));
      QueueManager queueMgr = (QueueManager) ctx.lookup("QueueManager");
      queueMgr.put(nombre, svr.getQueue());
      ctx.close();
      if (logger.isDebugEnabled()) logger.debug(Message.format("Guardado en manager de colas a " + nombre));
      if (logger.isDebugEnabled()) logger.debug(Message.format("Iniciado "+elemenName+" Server " + nombre + ", clase=" + clase));
	    // Counts only servers that were fully started and registered.
	    cuenta++;
    }
    return cuenta;
  }

  public void finaliza()
  {
    Server s;
    Enumeration e = _servers.elements();
    while(e.hasMoreElements())
    {
      s = (Server) e.nextElement();
      if (logger.isDebugEnabled()) logger.debug(Message.format("finalizando server "+s.getNombre()));
      // One server's failure is logged and does not stop the shutdown of the rest.
      try{
        s.finaliza();
      }catch(Exception ex)
      {
        logger.error(Message.format("Llamando a finaliza de "+s.getNombre()),ex);
      }
    }
  }
}
