/*
 * Builds the startup environment for ICFactory. It reads the configuration file named by a system
 * property, creates each configured object through Factory, and stores it under its bind name next
 * to the two java.naming settings.
 */
package b2b.util.jndi;

import b2b.util.Util;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;

/**
 * Lee del archivo de configuracion (propiedad merchant-config, por defecto ServerConfig.xml) los
 * objetos del contexto JNDI: cada /ServerConfig/jndi/bind tiene su name y el objeto, descrito
 * como lo crea Factory.
 */
public class XMLParser {

	/**
	 * El ambiente del contexto inicial: su fabrica (ICFactory), el archivo leido (PROVIDER_URL) y
	 * un objeto por cada nombre registrado.
	 */
	public Hashtable getEnviroment() throws Exception {
		String file = System.getProperty("merchant-config", "ServerConfig.xml");
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, ICFactory.class.getName());
		// PROVIDER_URL being present is what ICFactory checks to decide that a table already holds
		// the objects.
		env.put(Context.PROVIDER_URL, file);
		Elements binds = new Document(new File(file)).getRoot().getElements(new XPath("/ServerConfig/jndi/bind"));
		Element bind;
		while ((bind = binds.next()) != null) {
			// A later bind with the same name replaces an earlier one. Any failure while building
			// an object stops the whole read.
			env.put(Util.getString("name", bind).trim(), Factory.instancia(bind));
		}
		return env;
	}
}
