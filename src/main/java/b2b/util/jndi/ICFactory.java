/*
 * The first getInitialContext call builds one ICContext and keeps it in a static field. Every
 * later call gets that same context, whatever environment it passes.
 */
package b2b.util.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Fabrica del contexto JNDI de la plataforma: un solo contexto en memoria para todo el proceso,
 * con los objetos que XMLParser lee de la configuracion. Todo InitialContext posterior ve los mismos
 * objetos y los que se registren con bind.
 */
public class ICFactory implements InitialContextFactory {
	private static Context context = null;

	public Context getInitialContext(Hashtable env) throws NamingException {
		// Locking on the class makes the first creation happen only once, even when several
		// threads ask at the same moment.
		synchronized (ICFactory.class) {
			if (context == null) {
				try {
					// el ambiente que arma XMLParser ya trae los objetos; si no, se lee la configuracion
					context = new ICContext(env != null && env.containsKey(Context.PROVIDER_URL) ? env : new XMLParser().getEnviroment());
				} catch (Exception e) {
					// The configuration error is wrapped with its original as the root cause.
					// context stays null, so the next call tries to read the configuration again.
					NamingException ne = new NamingException("Leyendo la configuracion JNDI: " + e.getMessage());
					ne.setRootCause(e);
					throw ne;
				}
			}
			return context;
		}
	}
}
