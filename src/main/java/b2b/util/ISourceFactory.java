/*
 * An implementation reads the given configuration element and returns the matching ISource,
 * throwing an exception on any problem.
 */
package b2b.util;

import electric.xml.Element;

/**
 * Crea el ISource que describe la configuracion de un componente.
 */
public interface ISourceFactory {
	public ISource getSource(Element config) throws Exception;
}
