/*
 * Implements javax.naming.Context with two Hashtables, one for the environment settings and one
 * for name-to-object bindings. The constructor splits the startup table between them. After that,
 * lookup, bind, rebind and unbind work only on the bindings. Listing, renaming, subcontexts,
 * links, name parsing and environment changes all throw OperationNotSupportedException. A Name
 * argument is turned into its toString text, so a Name and the matching String reach the same
 * entry.
 */
package b2b.util.jndi;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * El contexto en memoria que sirve ICFactory. Los nombres son texto plano ("resources/Sequence" es
 * un solo nombre); lookup de un nombre no registrado devuelve null.
 */
public class ICContext implements Context {
	/**
	 * Holds the java.naming.* settings, such as the factory class and the provider URL. They can
	 * be read only through getEnvironment.
	 */
	private final Hashtable environment = new Hashtable();
	/**
	 * Registered objects, looked up by exact name. Hashtable rejects null keys and null values, so
	 * binding a null object throws NullPointerException.
	 */
	private final Hashtable bindings = new Hashtable();

	/** Las entradas java.naming.* son el ambiente; las demas, los objetos registrados. */
	ICContext(Hashtable env) {
		Enumeration keys = env.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			(key.startsWith("java.naming.") ? environment : bindings).put(key, env.get(key));
		}
	}

	public Object lookup(String name) {
		// No NameNotFoundException is raised, so callers must test for null. The object returned
		// is the registered instance itself, and every caller shares it.
		return bindings.get(name);
	}

	public Object lookup(Name name) {
		// The Name must print as the same plain text that was used when the object was bound.
		return lookup(name.toString());
	}

	public void bind(String name, Object obj) throws NamingException {
		// Hashtable methods lock the table itself, so holding that lock makes the check and the
		// put one step. Two threads binding the same name cannot both succeed.
		synchronized (bindings) {
			if (bindings.containsKey(name)) throw new NameAlreadyBoundException(name);
			bindings.put(name, obj);
		}
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void rebind(String name, Object obj) {
		// Replaces any object already under the name without an error, unlike bind.
		bindings.put(name, obj);
	}

	public void rebind(Name name, Object obj) {
		rebind(name.toString(), obj);
	}

	public void unbind(String name) {
		// Removing a name that is not bound does nothing.
		bindings.remove(name);
	}

	public void unbind(Name name) {
		unbind(name.toString());
	}

	public Hashtable getEnvironment() {
		// Returns a shallow clone: changes to the returned table do not reach the context, but the
		// values inside are the same objects.
		return (Hashtable) environment.clone();
	}

	/**
	 * Nothing is released. The bindings stay registered, and the context can still be used.
	 */
	public void close() {
	}

	public String getNameInNamespace() {
		return "";
	}

	/**
	 * All the Context operations from here down throw OperationNotSupportedException, a
	 * NamingException subclass, so callers see a naming error and not a runtime one.
	 */
	public void rename(String oldName, String newName) throws NamingException { throw unsupported(); }
	public void rename(Name oldName, Name newName) throws NamingException { throw unsupported(); }
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw unsupported(); }
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw unsupported(); }
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw unsupported(); }
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw unsupported(); }
	public void destroySubcontext(String name) throws NamingException { throw unsupported(); }
	public void destroySubcontext(Name name) throws NamingException { throw unsupported(); }
	public Context createSubcontext(String name) throws NamingException { throw unsupported(); }
	public Context createSubcontext(Name name) throws NamingException { throw unsupported(); }
	public Object lookupLink(String name) throws NamingException { throw unsupported(); }
	public Object lookupLink(Name name) throws NamingException { throw unsupported(); }
	public NameParser getNameParser(String name) throws NamingException { throw unsupported(); }
	public NameParser getNameParser(Name name) throws NamingException { throw unsupported(); }
	public String composeName(String name, String prefix) throws NamingException { throw unsupported(); }
	public Name composeName(Name name, Name prefix) throws NamingException { throw unsupported(); }
	/**
	 * The environment is fixed once the constructor has run.
	 */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw unsupported(); }
	public Object removeFromEnvironment(String propName) throws NamingException { throw unsupported(); }

	private NamingException unsupported() {
		// A new exception is made for each call, so its stack trace shows the operation that was
		// attempted.
		return new OperationNotSupportedException("No soportado por el contexto en memoria");
	}
}
