/*
 * Reads the server configuration file, sets up logging through reflective static calls, copies
 * configured properties into the system properties, builds a naming context and then starts the
 * interface, connector and processor masters. `main` runs `start` first and then hands the started
 * instance and two of its masters to `Status`, which serves administrative commands. `fin` stops
 * whichever masters exist, and it is called both on a startup failure and by the stop command.
 * `startConnectorsServer` and `startConnector` re-read the same file later, through the path that
 * `start` stores in the `merchant-config` property.
 */
package b2b.platform;

import b2b.platform.base.Master;
import b2b.platform.base.Server;
import b2b.util.Util;
import b2b.util.jndi.XMLParser;
import b2b.util.log.Message;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**  Inicia todo el entorno del servidor
 *
 * */

public class Starter {

    static Logger logger = Logger.getLogger(Starter.class);
	
	/**
	 * The three masters are null until `start` creates them and stay null when their section is
	 * absent. `Status` reads `masterConnector` directly, so a restart through
	 * `startConnectorsServer` is seen there too.
	 */
	protected Master masterConnector=null;
	
	protected Master masterProcessor=null;
	
	protected Master masterInterface=null;

	
	/** punto de entrada inicial, llama a start y arranca el servidor de status
     *@param args arreglo con liena de comandos de argumentos
     */
    public static void main(String[] args) {
    	try {
	    	// The starter is created before the status object, but nothing is started until
	    	// `start` runs.
	    	Starter st=new Starter();

	    	if (logger.isDebugEnabled())
	    		logger.debug(Message.format("creando status"));
	
	    	Status status=new Status();
	    	if (logger.isDebugEnabled())
	    		logger.debug(Message.format("start"));
	    	
	    	// If startup fails, `start` has already stopped the partial masters and rethrows, so
	    	// the catch below only prints the trace and `setStarter` is never reached.
	    	st.start(args);
	    	if (logger.isDebugEnabled())
	    		logger.debug(Message.format("setstarter"));
	
	    	// The array order matters: `Status` treats index 1 as the connector master, so the
	    	// connector master must stay second.
	    	status.setStarter(st, new Master[] {st.masterProcessor, st.masterConnector});
	    	if (logger.isDebugEnabled())
	    		logger.debug(Message.format("fin"));
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
    }
    

    /** inicia los contextos
     * @param args arreglo con liena de comandos de argumentos
     */
    public void start(String args[]) throws Exception {
    	// The parameter-type arrays and the argument arrays are reused for every reflective call.
    	// Each invocation fills them just before use, so their earlier contents never leak into a
    	// later call.
    	Class clazz=null;

    	Class parameterString [] = new Class[] { String.class};
    	Class parameterInteger [] = new Class[] { Integer.TYPE, Integer.TYPE};
    	Class parameterInt [] = new Class[] { Integer.TYPE};
    	Object [] arrayObj1=new Object[1];
    	Object [] arrayObj2=new Object[2];
    	//Organiza los logs

		try {

			// A `merchant-config` system property overrides the default file. Otherwise the
			// default is written back into that property so later reloads open the same file.
			String FConfig = "ServerConfig.xml";
			if (System.getProperty("merchant-config")!=null) {
				FConfig = System.getProperty("merchant-config");
			} else {
				System.setProperty("merchant-config", FConfig);
			}
			Document document = new Document(new File(FConfig));
			Element root = document.getRoot();
			Elements eles=root.getElements(new XPath("/ServerConfig/log"));
			Element e2 = null;
			Element el = null;
			Element e = null;
			while (eles.hasMoreElements()) {
				el = eles.next();
				String pdriver = Util.getString("driver",el);
			    // A log element with a non-empty driver is left untouched; only driverless entries
			    // are configured here.
			    if (pdriver.length()>0) {
		    	} else {
		    		String f = el.getAttributeValue("file");
		    		String className = Util.getString("name",el);
		    		String clas = Util.getString("class",el);
		    		Method metodo;
		    		// The file attribute and the non-empty name and class are all required; when
		    		// any is missing, the element is reported and skipped.
		    		if (f!=null && className.length()!=0 && clas.length()!=0) {
		        		// An unknown class name throws here, outside the inner try, so it aborts
		        		// the whole `start` through the outer catch.
		        		clazz=Class.forName(clas.trim()); 
		        		try {
			    			metodo = clazz.getMethod("setRuta", parameterString);
			    			arrayObj1[0]   = f;
			    			metodo.invoke(null, arrayObj1); 
			    		} catch (Exception nsm) {
			    			System.err.println("Error invocando metodo setRuta de "+className+" con "+clas.trim()+" "+nsm.getMessage());
			    			// When `setRuta` cannot be invoked, the levels and type for this
			    			// element are skipped as well.
			    			continue;
			    		}
		    		} else {
		    			System.err.println("Error en configuracion del log");
		    			continue;
		    		}
		    		// Each type child sets one level. For example, a type element with text 2
		    		// whose level is 3 leads to `setNivelLog(2, 3)`. A non-numeric text or level
		    		// fails only that entry.
		    		Elements els = el.getElements(new XPath("tipo"));
					while (els.hasMoreElements()) {
						Element elTipo = els.next();
						String tipo = elTipo.getTextString();
						if (tipo==null) {
							continue;
						}

						String nivel = Util.getString("nivel",elTipo);
						if (nivel.length()==0) {
							continue;
						}
						try {
			    			metodo = clazz.getMethod("setNivelLog", parameterInteger);
			    			arrayObj2[0]   = new Integer(tipo.trim());
			    			arrayObj2[1]   = new Integer(nivel.trim());
			    			metodo.invoke(null, arrayObj2); 
			    		} catch (Exception nsm) {
			    			System.err.println("Error invocando metodo setNivelLog de "+className+" con "+clas.trim()+" "+nsm.getMessage());
			    		}
		    		}
		    		try {
		    			// `setTipoLog` is called once per log element, after all of its levels,
		    			// always with the same fixed value.
		    			metodo = clazz.getMethod("setTipoLog", parameterInt);
		    			arrayObj1[0]   = new Integer(0xFFFF);
		    			metodo.invoke(null, arrayObj1); 
		    		} catch (Exception nsm) {
		    			System.err.println("Error invocando metodo setTipoLog de "+className+" con "+clas.trim()+" "+nsm.getMessage());
		    		}
		    	}
			}
			// These three system properties give a second way to configure a log class,
			// independent of the file. All three must be present.
			String f = System.getProperty("merchant-log-file");
			String className = System.getProperty("merchant-log-name");
			String clas = System.getProperty("merchant-log-class");
			if (f!=null && className!=null && clas!=null) {
    			
				Method metodo;
        		clazz=Class.forName(clas.trim()); 
    			try {
	    			metodo = clazz.getMethod("setRuta", parameterString);
	    			arrayObj1[0]   = f;
	    			metodo.invoke(null, arrayObj1); 
	    		} catch (Exception nsm) {
	    			System.err.println("Error invocando metodo setRuta de "+className+" con "+clas.trim()+" "+nsm.getMessage());
	    		}
				
       			// Every system property named `merchant-log-tipo-<type>` sets one level. For
       			// example, `merchant-log-tipo-5=2` calls `setNivelLog(5, 2)`. These properties are
       			// scanned before the file's properties section is applied below, so that section
       			// cannot supply them.
       			Properties pro=System.getProperties();
        		Enumeration properties = pro.propertyNames();
    			while (properties.hasMoreElements ()) {
	     	        String keyName = (String) properties.nextElement ();
	     	        if (keyName.startsWith("merchant-log-tipo-")==false) {
	     	        	continue;
	     	        }
	     	        String tipo = keyName.substring("merchant-log-tipo-".length());
					String nivel = pro.getProperty(keyName);
					if (nivel.length()==0) {
						continue;
					}
					
					try {
		    			metodo = clazz.getMethod("setNivelLog", parameterInteger);
		    			arrayObj2[0]   = new Integer(tipo.trim());
		    			arrayObj2[1]   = new Integer(nivel.trim());
		    			metodo.invoke(null, arrayObj2); 
		    		} catch (Exception nsm) {
		    			System.err.println("Error invocando metodo setNivelLog de "+className+" con "+clas.trim()+" "+nsm.getMessage());
		    			// A failed level skips the `setTipoLog` call for that key. Otherwise
		    			// `setTipoLog` repeats once per matching key.
		    			continue;
		    		}
		    		try {
		    			metodo = clazz.getMethod("setTipoLog", parameterInt);
		    			arrayObj1[0]   = new Integer(0xFFFF);
		    			metodo.invoke(null, arrayObj1); 
		    		} catch (Exception nsm) {
		    			System.err.println("Error invocando metodo setTipoLog de "+className+" con "+clas.trim()+" "+nsm.getMessage());
		    		}

    			}
    					
			}
			// Each named property becomes a system property before the naming context and the
			// masters are built, so their code can read it. An entry with an empty name is
			// ignored, and a later duplicate name overwrites an earlier one.
			el = root.getElement(new XPath("/ServerConfig/properties"));
			if (el!=null) {
				Elements els = el.getElements(new XPath("property"));
				while (els.hasMoreElements()) {
					e = els.next();
					String name = Util.getString("name",e);
					if (name.length()==0) continue;
					String value = Util.getString("value",e);					
					System.setProperty(name, value);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("creando initial context"));
			}
			// The environment table comes from the naming configuration parser. The context built
			// from it is not stored.
			XMLParser config = new XMLParser();
			Hashtable tb = config.getEnviroment();
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("initial context elementos recibidos "+tb.size()));
			}
			
			new InitialContext(tb);
			// Each master is optional and is created reflectively through its no-argument
			// constructor. It receives its own section of the configuration before `init`. The
			// startup order is interfaces, connectors, processors.
			e2 = root.getElement(new XPath("/ServerConfig/InterfaceServer/class"));
			String clase;
			if (e2!=null) {
				clase=e2.getTextString();
				if (logger.isDebugEnabled()) {
					logger.debug(Message.format("Clase para MasterInterface "+clase));
				}
				masterInterface = (Master)(Class.forName(clase).newInstance());
				masterInterface.setConfig(root.getElement(new XPath("/ServerConfig/InterfaceServer")));				
				masterInterface.init();
				if (logger.isDebugEnabled()) {
					logger.debug(Message.format("Iniciado servidor master de interfaces"));
				}		
				
			} else {
				logger.warn(Message.format("Server de interfaces no definido"));
			}
			e2 = root.getElement(new XPath("/ServerConfig/ConnectorServer/class"));
			if (e2!=null) {
				clase=e2.getTextString();
				if (logger.isDebugEnabled()) {
					logger.debug(Message.format("Clase para MasterConnectors "+clase));
				}
				masterConnector = (Master)(Class.forName(clase).newInstance());
				masterConnector.setConfig(root.getElement(new XPath("/ServerConfig/ConnectorServer")));				
				masterConnector.init();
				if (logger.isDebugEnabled())
					logger.debug(Message.format("Iniciado servidor master de conectores "+clase));

			} else {
				logger.warn(Message.format("Server de conectores no definido"));
			}
			e2 = root.getElement(new XPath("/ServerConfig/ProcessorServer/class"));
			if (e2!=null) {
				clase=e2.getTextString();
				if (logger.isDebugEnabled()) {
					logger.debug(Message.format("Clase para MasterProcessor "+clase));
				}
				masterProcessor = (Master)(Class.forName(clase).newInstance());
				masterProcessor.setConfig(root.getElement(new XPath("/ServerConfig/ProcessorServer")));				
				masterProcessor.init();
				if (logger.isDebugEnabled()) {
					logger.debug(Message.format("Iniciado servidor master de procesadores"));
				}						

			} else {
				logger.warn(Message.format("Server de procesadores no definido"));
			}			
		} catch (Exception e) {
			logger.error(Message.format("Iniciando Servidor en msc.platform.b2b.Starter"),e);
			fin();
			throw e;
		}
    }
    
    /**
     * Stops masters in the order interfaces, processors, connectors, skipping any that were never
     * created. It can run after a partial startup.
     */
    public void fin() {
		if (masterInterface!=null) {
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("finalizando master de interfaces"));
			}	
			masterInterface.finaliza();
		}
		if (masterProcessor!=null) {
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("finalizando master de processors"));
			}
			masterProcessor.finaliza();
		}
		if (masterConnector!=null) {
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("finalizando master de connectors"));
			}	
			masterConnector.finaliza();
		}
    }
    
    /**
     * Re-reads the configuration named by `merchant-config` and replaces `masterConnector` with a
     * fresh instance. It returns null when no connector class is configured. Any error is printed
     * and rethrown with a message that includes the cause.
     */
    public Master startConnectorsServer() throws Exception{
    	try {
	    	String FConfig = System.getProperty("merchant-config");
			Document document = new Document(new File(FConfig));
			Element root = document.getRoot();
			Element e2=root.getElement(new XPath("/ServerConfig/ConnectorServer/class"));
			if (e2==null)
				return null;
			String clase=e2.getTextString();
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("Clase para MasterConnectors "+clase));
			}
			
			masterConnector = (Master)(Class.forName(clase).newInstance());
			masterConnector.setConfig(root.getElement(new XPath("/ServerConfig/ConnectorServer")));				
			masterConnector.init();
			
			if (logger.isDebugEnabled())
				logger.debug(Message.format("Iniciado servidor master de conectores "+clase));

		
			return masterConnector;
    	}catch (Exception e) {
    		e.printStackTrace();
    		throw new Exception("No se pudieron iniciar los Conectores. "+e.getMessage());
    	}
    }

    /**
     * `masterConnector` must already exist, because its table of servers is checked first.
     */
    public void startConnector(String connectorName) throws Exception{
    	try {
    		//Primero revisaos en los Conectores Iniciados de Heap si exite o no.
    		Hashtable t=masterConnector.getServers();
    		Server sv=(Server)t.get(connectorName);
    					
    		Enumeration claves = t.keys();
            while (claves.hasMoreElements()) 
                debug("SRV1:"+claves.nextElement());
            
            Enumeration elementos = t.elements();
            while (elementos.hasMoreElements()) 
                debug("SRV2:"+((Server)elementos.nextElement()).getServer());

      				
            // A connector counts as active only when it is in the table and its server object is
            // non-null. An entry with a null server may be started again.
            if (t.containsKey(connectorName) && t.get(connectorName)!=null && sv.getServer()!=null) {
    			throw new Exception("El Conector "+connectorName+" se encuentra actualmente Activo. Debe deternerlo primeto antes de Iniciarlo.");
	    	}else{
		    	
	    		String FConfig = System.getProperty("merchant-config");
				Document document = new Document(new File(FConfig));
				Element root = document.getRoot();				
				// un nombre con comilla simple no puede alterar la expresion XPath
				Element conn = null;
				// A name containing a single quote is never looked up, so it ends in the not-found
				// exception.
				if (connectorName.indexOf('\'') < 0) {
					conn = root.getElement(new XPath("/ServerConfig/ConnectorServer/connector/name[text()='"+connectorName+"']/.."));
				}
				if (conn==null) {
					throw new Exception("Conector "+connectorName+" No encontrado en ServerConfig.xml.");
				}
				// The single connector element is wrapped in a `ConnectorServer` root, so the
				// master receives the same shape as the full section but containing just this
				// connector.
				Document docMaster = new Document("<ConnectorServer>" + conn.toString() + "</ConnectorServer>");
				Element nodeConn = docMaster.getRoot();
				masterConnector.setConfig(nodeConn);				
				
				return;
				
			}
    	}catch (Exception e) {
    		e.printStackTrace();
    		// Every failure, including the already-active case, is rethrown with the connector
    		// name prefixed.
    		throw new Exception("No se pudo iniciar el Conector '"+connectorName+"'. "+e.getMessage());
    	}	
    }
    

    /**
     * Writes to standard error, not to the log.
     */
    public void debug(String s) {
        System.err.println(s);
    }    


}
