/*
 * Static helpers that convert between raw bytes, uppercase hexadecimal text and ISO-8859-1 text.
 * Every method returns null when given null.
 */
package b2b.util;

/**
 * Conversiones entre bytes, texto hexadecimal (dos digitos por byte, en mayusculas) y ASCII.
 */
public class BcdLib {
	/** {0x01, 0x2C} da "012C"; null da null. */
	public static String bytes_hexStr(byte[] data) {
		if (data == null) return null;
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask keeps only the high nibble. Bytes are signed, so (byte)0x9C shifted right
			// gives -7, and the mask turns that into 9. forDigit returns lowercase letters, which
			// are then uppercased.
			hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
			hex.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		}
		return hex.toString();
	}

	/** "012C" da {0x01, 0x2C}; con un numero impar de digitos se completa con un 0 a la izquierda: "037" da {0x00, 0x37}. */
	public static byte[] hexStr_bytes(String hex) {
		if (hex == null) return null;
		// The pad goes on the left so that the numeric value is kept: "ABC" becomes "0ABC" and
		// yields {0x0A, 0xBC}.
		if (hex.length() % 2 != 0) hex = "0" + hex;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Each pair parses to a value from 0 to 255, and the byte cast wraps anything above
			// 127, so "FF" is stored as -1. A pair that is not hex throws NumberFormatException.
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/** El texto cuyos bytes da el hexadecimal: "3037" da "07". */
	public static String hexStr_ascii(String hex) {
		byte[] data = hexStr_bytes(hex);
		return data == null ? null : new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** El hexadecimal de los bytes del texto: "07" da "3037". */
	public static String ascii_hexStr(String text) {
		// ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so this method and
		// hexStr_ascii undo each other for text inside that range.
		return text == null ? null : bytes_hexStr(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
