/*
 * Prints one line to System.err made of class, method, message and text, in that order. It then
 * prints the exception's stack trace, but only when e is not null.
 */
package b2b.util;

/**
 * Reporta errores por la salida de error estandar.
 */
public class Debug {
	/** Escribe "clase.metodo: mensaje texto" y la traza de la excepcion. */
	public static void showErr(Exception e, String texto, String clase, String metodo, String mensaje) {
		System.err.println(clase + "." + metodo + ": " + mensaje + " " + texto);
		if (e != null) e.printStackTrace();
	}
}
