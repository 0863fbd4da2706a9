/*
 * Builds an object tree by reflection from configuration XML. Each arg child becomes a value plus
 * the class recorded for it, and the first public constructor whose parameters accept those
 * classes is then invoked. Nested args recurse, so inner objects are built before the object that
 * receives them. An unknown type, a class that cannot be found or a missing matching constructor
 * all end in an exception.
 */
package b2b.util.jndi;

import b2b.util.BcdLib;
import b2b.util.Util;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.lang.reflect.Constructor;

/**
 * Crea un objeto desde su elemento XML: el hijo class da la clase y cada hijo arg, en orden, un
 * argumento del constructor. Un arg con atributo type lleva el valor en su texto (int, long,
 * boolean, String, o hex para un byte[] escrito en hexadecimal); un arg sin type es a su vez un
 * objeto, con su propio class y sus arg.
 * <pre>
 * &lt;entrada-salida&gt;
 *   &lt;class&gt;b2b.util.SourceHeader&lt;/class&gt;
 *   &lt;arg&gt;&lt;class&gt;b2b.util.BinSocketBase&lt;/class&gt;&lt;arg type="int"&gt;2048&lt;/arg&gt;&lt;/arg&gt;
 *   &lt;arg type="int"&gt;2&lt;/arg&gt;
 * &lt;/entrada-salida&gt;
 * </pre>
 */
public class Factory {

	public static Object instancia(Element e) throws Exception {
		String clase = Util.getString("class", e).trim();
		Elements args = e.getElements(new XPath("arg"));
		Class[] types = new Class[args.size()];
		Object[] values = new Object[args.size()];
		Element arg;
		for (int i = 0; (arg = args.next()) != null; i++) {
			String type = arg.getAttributeValue("type");
			// A missing text counts as "". That makes int and long fail to parse, but it gives an
			// empty String argument.
			String text = arg.getTextString() == null ? "" : arg.getTextString();
			if (type == null) {
				values[i] = instancia(arg);
				// The runtime class is recorded, so the constructor parameter may be that class, a
				// superclass or an interface it implements.
				types[i] = values[i].getClass();
			} else if (type.equals("int")) {
				values[i] = Integer.valueOf(text.trim());
				// The primitive class is recorded, so this argument matches an int parameter but
				// not an Integer one. newInstance unboxes the stored Integer.
				types[i] = Integer.TYPE;
			} else if (type.equals("long")) {
				values[i] = Long.valueOf(text.trim());
				types[i] = Long.TYPE;
			} else if (type.equals("boolean")) {
				// Any text other than "true", in any letter case, gives false and raises no error.
				values[i] = Boolean.valueOf(text.trim());
				types[i] = Boolean.TYPE;
			} else if (type.equals("String")) {
				// String text keeps its whitespace exactly, while the int, long, boolean and hex
				// values are trimmed.
				values[i] = text;
				types[i] = String.class;
			} else if (type.equals("hex")) {
				values[i] = BcdLib.hexStr_bytes(text.trim());
				types[i] = byte[].class;
			} else {
				throw new Exception("Tipo de argumento desconocido [" + type + "] para " + clase);
			}
		}
		// Only public constructors are considered, and their order is not fixed. If two overloads
		// both accept the arguments, which one runs is not set.
		Constructor[] constructors = Class.forName(clase).getConstructors();
		for (int c = 0; c < constructors.length; c++) {
			if (acepta(constructors[c].getParameterTypes(), types)) {
				return constructors[c].newInstance(values);
			}
		}
		throw new Exception("La clase " + clase + " no tiene un constructor para " + types.length + " argumentos de esos tipos");
	}

	private static boolean acepta(Class[] params, Class[] types) {
		if (params.length != types.length) return false;
		for (int i = 0; i < params.length; i++) {
			// isAssignableFrom does no widening or boxing, so an int argument does not match a
			// long or Integer parameter.
			if (!params[i].isAssignableFrom(types[i])) return false;
		}
		return true;
	}
}
