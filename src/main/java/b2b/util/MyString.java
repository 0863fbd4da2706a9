/*
 * Static helpers for fixed-width text fields: zero-padding numbers on the left, space-padding text
 * on the right, and splitting and replacing text literally.
 */
package b2b.util;

import java.util.regex.Pattern;

/**
 * Ajustes de texto para campos de largo fijo.
 */
public class MyString {
	/** El numero en decimal, con ceros a la izquierda hasta len digitos: (7, 3) da "007". */
	public static String ajustaNum(int n, int len) {
		// A negative number keeps its sign inside the padding: (-7, 4) gives "00-7".
		return ajustaNum(String.valueOf(n), len);
	}

	/** El texto con ceros a la izquierda hasta len caracteres; si es mas largo quedan los len de la derecha. */
	public static String ajustaNum(String s, int len) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < len) b.insert(0, '0');
		// When the text is too long, the rightmost len chars are kept: ("12345", 3) gives "345". A
		// len of 0 gives "", and a negative len throws StringIndexOutOfBoundsException.
		return b.substring(b.length() - len);
	}

	/** El texto con espacios a la derecha hasta len caracteres; si es mas largo quedan los len primeros. */
	public static String ajustaString(String s, int len) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < len) b.append(' ');
		// ("AB", 4) gives "AB  " and ("ABCDE", 3) gives "ABC".
		return b.substring(0, len);
	}

	/** Las partes del texto separadas por c: ("X;AB;", ';') da {"X", "AB"}. */
	public static String[] split(String s, char c) {
		// quote makes the separator a literal, so '.' or '|' split only on themselves.
		// String.split drops trailing empty parts but keeps leading and middle ones, so ";A;;"
		// gives {"", "A"}.
		return s.split(Pattern.quote(String.valueOf(c)));
	}

	/** El texto con cada aparicion de from cambiada por to. */
	public static String stringReplace(String s, String from, String to) {
		// Matches literally, with no regular expression, and replaces every occurrence.
		return s.replace(from, to);
	}
}
