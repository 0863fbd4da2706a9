/*
 * Serves a small administrative protocol on the port named by the `status-port` system property.
 * Each connection sends one request line, whose query parameters choose a command: status table,
 * full stop, or stop and start of all connectors or of one named connector. The starter and the
 * masters array are static, set once by `setStarter`, and every handler instance shares them.
 * Index 1 of the masters array is treated as the connector master, matching the order
 * `Starter.main` passes.
 */
package b2b.platform;

import b2b.platform.base.Master;
import b2b.platform.base.Server;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSGenServer;
import com.megasoft.ikernel.MSGenSocketServer;
import com.megasoft.ikernel.MSIClientAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Status implements MSIClientAction {

    static Logger logger = Logger.getLogger(Status.class);
	
    protected static Starter starter=null;
	protected static MSGenSocketServer server = null;

	
	
	public Status() {
    	if (logger.isDebugEnabled())
    		logger.debug(Message.format("constructor"));
	}
	
	
	protected static  Master [] masters;		
	
	/**
	 * Must run after the starter has started its masters. A missing or non-numeric `status-port`
	 * makes `parseInt` throw before any server exists. `join` is called last, so this method
	 * returns only when `join` does.
	 */
	void setStarter(Starter s, Master []m) throws Exception{
		starter=s;
		if (logger.isDebugEnabled()) 
			logger.debug(Message.format("recibido stater"));
		
		if (logger.isDebugEnabled()) 
			logger.debug(Message.format("recibido masters"));
		masters=m;

		String p = System.getProperty("status-port");
		server = new MSGenSocketServer(Integer.parseInt(p), Status.class);
		if (logger.isDebugEnabled()) 
			logger.debug(Message.format("iniciado socket server puerto "+p));
    	MSGenServer gs = server.getServidor();
        gs.join();

	}
	
	/**
	 * Only the first line is read. For example, `GET /?cmd=status HTTP/1.1` yields `cmd=status`
	 * and runs the status table. Only a body is written, never a status line. An unknown command
	 * writes nothing and the connection is simply closed.
	 */
	public void action(Object client) {
		Socket s=null;
	    BufferedReader in=null;
	    BufferedWriter out=null;

	    try {
			if (logger.isDebugEnabled()) 
				logger.debug(Message.format("en action"));
			
	    	
	    	s = (Socket) client;

			in=new BufferedReader(new InputStreamReader(s.getInputStream()));
			out=new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
   		    
			
			/*Obtiene los comandos*/
			String cmd = in.readLine();
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("Comando HTTP:"+cmd));
			}
			 

			  
			
			Hashtable reqParams = getParameter(cmd);
			
			String command = (String) reqParams.get("cmd");
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("Comando HTTP cmd=["+command+"] parameters["+reqParams+"]"));
			}
			
            // A line without a `cmd` parameter, including one that failed to parse, gets this
            // message.
            if(command==null) {
            	//No se especifico ningun comando
             	out.write("<html>No se enpecifico ningún comando.</html>");
             	out.flush() ;
            	return;	
            }
            // Trimming and lower-casing make `STOP` or `Status` match as well.
            command=command.trim().toLowerCase();
            
			if (command.equals("status")) {
				executeState(out);
			} else if (command.equals("stop")) {
				executeStop(out);
			} else if (command.equals("connector-stop")) {
				executeConnectorStop(out,reqParams);
			} else if (command.equals("connector-start")) {
				executeConnectorStart(out,reqParams);
			}
	     	
	   } catch (Exception ex) {
	    	// If the failure came before `out` was created, this write throws and is ignored; the
	    	// error is still logged.
	    	try {
		    	out.write("Exception:" + ex.getMessage());
		    	out.flush();
		    } catch (Exception exx) {}
	    	
	    	logger.error(Message.format("procesando action"),ex);

	    } finally {
        	// The reader, the writer and the socket are always closed, whatever the outcome; close
        	// errors are ignored.
        	try{
	    	    if(in!=null) in.close();
	    	    if(out!=null) out.close();
	    	    if(s!=null) s.close();
	    	    in=null;
	    	    out=null;
	    	    s=null;
        	}catch(Exception ex){}
        }		
	}
    
	/**
	 * The server lifecycle callbacks only log.
	 */
	public void starting(MSGenServer serv, MSGenServer.MSClient entorno)
		throws Exception {
    	if (logger.isDebugEnabled()) 
    		logger.debug(Message.format("en starting"));
		
	}
	public void ending() {
    	if (logger.isDebugEnabled()) 
    		logger.debug(Message.format("en ending"));
		
	}
	public void ready() {
    	if (logger.isDebugEnabled()) 
    		logger.debug(Message.format("en ready"));
		
	}
	
	/**
	 * Writes one HTML table with a header row for each non-null master, then one row per server:
	 * the name plus ten cells. Masters that were not configured are skipped.
	 */
	public void executeState(BufferedWriter out) throws Exception{
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("recibido status"));
		}

		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("ciclando por "+masters.length+" masters"));
		}
		out.write("<html><table border=\"1\">");
		for (int i=0; i<masters.length; i++) {
			if (masters[i]==null) {
				continue;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("obteniendo master "+i));
			}
			
			Hashtable t=masters[i].getServers();
			out.write("<tr><th>Nombre</th><th>activeCount</th><th>CantidadRequest</th>");
			out.write("<th>cantidadThreadCreados</th><th>CountThreads</th><th>CurrentFreeThreads</th>");
			out.write("<th>CurrentThreads</th><th>TiempoMaximoEspera</th><th>TiempoMaximoProcesamiento</th>");
			out.write("<th>TiempoMinimoEspera</th><th>TiempoMinimoProcesamiento</th></tr>");

			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("obtenido servers "));
			}
			
			
			Enumeration elementos = t.elements();
			
			while (elementos.hasMoreElements()) {
				if (logger.isDebugEnabled()) {
					logger.debug(Message.format("ciclo de server "));
				}
				
				Server svr= (Server)elementos.nextElement();
				out.write("<tr><td>"+svr.getNombre()+"</td>");
				if (logger.isDebugEnabled()) {
					logger.debug(Message.format("server "+svr.getNombre()));
				}
				
				MSGenServer gserver = svr.getServer();
				
				if (gserver!=null) {
                    
					// The first column is the JVM-wide active thread count, not a per-server
					// figure.
					out.write("<td>"+Thread.activeCount()+"</td>");
					out.write("<td>"+gserver.getCantidadRequest());
					out.write("<td>"+gserver.getTotalCreatedThreads()+"</td>");
					out.write("<td>"+gserver.getTotalActiveThreads()+"</td>");
					out.write("<td>"+gserver.getTotalFreeThreads()+"</td>");
					out.write("<td>"+gserver.getTotalBusyThreads()+"</td>");
					out.write("<td>"+gserver.getTiempoMaximoEspera()+"</td>");
					out.write("<td>"+gserver.getTiempoMaximoProcesamiento()+"</td>");
					out.write("<td>"+gserver.getTiempoMinimoEspera()+"</td>");
					out.write("<td>"+gserver.getTiempoMinimoProcesamiento()+"</td>");
				}else{
					// A server without a running server object is shown as inactive in all ten
					// cells.
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
					out.write("<td>INACTIVO</td>");
				}
				out.write("</tr>");
			}
		}
		out.write("</table></html>");
		out.flush();
	}
	
	/**
	 * Sends the first part of the reply before stopping, so the client sees progress. It then
	 * stops all masters and the status server, and closes the writer.
	 */
	public void executeStop(BufferedWriter out) throws Exception{
	 	out.write("<html>Finalizando servicio...<BR>");
	 	out.flush() ;
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("recibido stop, llamando a starter.fin"));
		}
		starter.fin();
		
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("llamando a server.finaliza"));
		}
		server.finaliza(null);
	 	out.write("Servicio Finalizado...</html>");
		if (logger.isDebugEnabled()) {
			logger.debug(Message.format("Servicio Finalizado...</html>"));
		}
	 	out.flush() ;
	 	out.close();
	}

	/**
	 * Without a name, the whole connector master is stopped. With a name, the servers of
	 * `masters[1]` are compared case-insensitively and only the first match is stopped; otherwise
	 * a not-found line is written.
	 */
	public void executeConnectorStop(BufferedWriter out, Hashtable reqParams) throws Exception{
		String connectorName = (String) reqParams.get("connector-name");

		if(connectorName==null) {
		 	out.write("<html>Deteniendo Conectores..<BR>");
		 	out.flush() ;
			
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("llamando Conectores a server.finaliza"));
			}
			starter.masterConnector.finaliza();
		 	
			out.write("Conectores Detenidos...</html>");
		 	out.flush() ;
	      	return;
		} else {				
		 	out.write("<html>Localizando  Conector '"+connectorName+"'<BR>");
		 	out.flush() ;
			
			Hashtable t=masters[1].getServers();
			Enumeration elementos = t.elements();
			
			while (elementos.hasMoreElements()){			
				Server svr= (Server)elementos.nextElement();
				String sName = svr.getNombre();				
				if (sName.equalsIgnoreCase(connectorName)) {	
				 	out.write("<html>Deteniendo  Conector '"+connectorName+"'<BR>");
				 	out.flush() ;
					if (logger.isDebugEnabled()) {
						logger.debug(Message.format("llamando Conector '"+connectorName+"' a server.finaliza"));
					}
					svr.finaliza();
					out.write("Detenido Conector '"+connectorName+"'<BR>");
				 	out.flush() ;
					return;				
				}
			}			
			out.write("Conector '"+connectorName+"' No Encontrado</html>");
		 	out.flush() ;			

		}
	}
	
	
	/**
	 * Without a name, the connector master is rebuilt from the file and stored in `masters[1]`, so
	 * the status table shows the new instance, or skips it if no class is configured. With a name,
	 * the work is delegated to `startConnector`.
	 */
	public void executeConnectorStart(BufferedWriter out,Hashtable reqParams) throws Exception{
		String connectorName = (String) reqParams.get("connector-name");

		
		if(connectorName==null) {
		 	out.write("<html>Iniciando Connectores...<BR>");
		 	out.flush() ;
	    	
			if (logger.isDebugEnabled()) 
				logger.debug(Message.format("recibido Start, llamando a starter..."));
			
			if (logger.isDebugEnabled()) {
				logger.debug(Message.format("llamando a server.finaliza"));
			}
			
			masters[1]=starter.startConnectorsServer();
		 	out.write("Connectores Iniciados.</html>");
		 	out.flush() ;
		}else{
            out.write("<html>Iniciando Conector '"+connectorName+"'...<BR>");
		 	out.flush() ;
		 	starter.startConnector(connectorName);
		 	out.write("Conector '"+connectorName+"' Iniciado.</html>");
		 	out.flush() ;
		}
	}

	
	/**
	 * Takes the text between the first `?` and the character before the first `HTTP`, then splits
	 * it on `&` and `=`. Values are stored as written, without decoding, and a repeated key keeps
	 * its last value. A request line without `HTTP`, or a pair without `=`, throws inside the try.
	 * The exception is logged, and the pairs parsed up to then are returned.
	 */
	public Hashtable getParameter(String queryString) {
		Hashtable params = new Hashtable();
		try{
			int ind_read = queryString.indexOf("?")+1;
			int ind_end = queryString.indexOf("HTTP")-1;
			
			String text = "";
			if (ind_read>=0) {
				text = queryString.substring(ind_read,ind_end);
				String [] param;
				String [] valor_param = null;
				param = split(text,"&");
				for(int i=0; i<param.length; i++) {
					valor_param = split(param[i],"=");
					params.put(valor_param[0],valor_param[1]);
				}
			}
		}catch(Exception e) {
			logger.error(Message.format("Excepcion Obteniendo QueryString ["+queryString+"]"),e);
		}
		return params;
	}
	
	 /**
	  * Splits on every occurrence of a literal token, not a pattern, and always returns at least
	  * one element. For example, `a=b&c=d` split on `&` gives `a=b` and `c=d`, and `a&` gives `a`
	  * and an empty string. The work array grows by ten whenever it fills and is trimmed to the
	  * exact count at the end.
	  */
	 public static String[]  split( String source, String token) {
	     String dest[] = new String[10];
	    int i1 = 0;
	    int i2 = 0;
	    int i = 0;
	    while((i2=source.indexOf(token, i1))!=-1) {
	    	dest[i] = source.substring(i1,i2);
	    	i++;
	    	i1=i2+token.length();
	    	if(i==dest.length) {
	           String ndest[] = new String[i+10];
	           System.arraycopy(dest,0,ndest,0,i);
	           dest=ndest;
	    	}
	    }
	    dest[i++]=source.substring(i1);
	    
	    String ndest[] = new String[i];
	    System.arraycopy(dest,0,ndest,0,i);
	    dest=ndest;
	    return dest;
	}
   
    /**
     * Writes to standard error, not to the log.
     */
    public void debug(String s) {
        System.err.println(s);
    }    

}
