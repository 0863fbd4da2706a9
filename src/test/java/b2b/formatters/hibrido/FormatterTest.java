/*
 * Tests that the ISO 8583 formatter and the separator formatter decode sample frames into IsoCmd
 * fields and encode them back. Each test loads a definition from config/, decodes a hex frame, and
 * compares field values or the re-encoded bytes. The ISO tests also cover response constants, the
 * secondary bitmap, trailers and refused messages.
 */
package b2b.formatters.hibrido;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmd;
import b2b.util.BcdLib;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Formatter and FormatterSinBitmap on the sample definitions config/iso8583.xml and
 * config/separador.xml.
 */
public class FormatterTest {
	/** TPDU, MTI 0200, bitmap of fields 2 3 4 11 41 48, then the fields. */
	public static final String REQUEST = "6000010000" + "0200" + "7020000000810000" + "16" + "4111111111111111" + "000000"
			+ "000000001000" + "000123" + BcdLib.ascii_hexStr("TERM0001") + BcdLib.ascii_hexStr("005POS") + "0012";

	/**
	 * The change text is inserted before every occurrence of "<maxLen>" in the definition, so an
	 * empty change loads config/iso8583.xml unaltered.
	 */
	static Formatter iso(String change) throws Exception {
		Formatter f = new Formatter();
		String xml = Files.readString(Path.of("config/iso8583.xml"), StandardCharsets.UTF_8);
		f.setXMLFile(new ByteArrayInputStream(xml.replace("<maxLen>", change + "<maxLen>").getBytes(StandardCharsets.UTF_8)));
		return f;
	}

	@Test
	void isoRequestDecodesIntoItsFieldsAndSubTable() throws Exception {
		// Numeric fields come back without leading zeros: MTI "0200" reads as "200", and b003
		// "000000" reads as "0".
		IsoCmd ic = iso("").decode(BcdLib.hexStr_bytes(REQUEST));
		assertEquals("200", ic.getString("mti"));
		assertEquals("4111111111111111", ic.getString("b002"));
		assertEquals("0", ic.getString("b003"));
		assertEquals("1000", ic.getString("b004"));
		assertEquals("123", ic.getString("b011"));
		assertEquals("TERM0001", ic.getString("b041"));
		// canal and lote are read out of field 48 through the sub-table of the definition, not
		// stored as b048.
		assertEquals("POS", ic.getString("canal"));
		assertEquals("12", ic.getString("lote"));
		assertEquals("7020000000810000", ic.getString("primarybitmap"));
		// mtirespuesta is set only when a 0210 is decoded (see the later test), so a request
		// leaves it null.
		assertNull(ic.getString("mtirespuesta"));
		assertEquals("123", ic.getTransactionId());
		assertEquals("TERM0001", ic.getTerminalId());
		assertEquals("0210", ic.getMsgIdResponse());
	}

	@Test
	void requestEncodedWithItsOwnBitmapDecodesTheSame() throws Exception {
		Formatter f = iso("");
		IsoCmd ic = f.decode(BcdLib.hexStr_bytes(REQUEST));
		// Encoding under the same msgId rebuilds the bitmap from the fields present and reproduces
		// the input byte for byte.
		assertEquals(REQUEST, BcdLib.bytes_hexStr(f.encode(ic, "0200")));
	}

	@Test
	void responseTakesItsConstantsOnlyWhereFieldsAreMissing() throws Exception {
		Formatter f = iso("");
		IsoCmd ic = f.decode(BcdLib.hexStr_bytes(REQUEST));
		String reply = BcdLib.bytes_hexStr(f.encode(ic, "0210"));
		// The reply bitmap 7020000006800000 differs from the request's 7020000000810000 in bytes 5
		// and 6. Byte 06 sets fields 38 and 39, and byte 80 keeps field 41 but drops 48, so the
		// 0210 layout adds 38 and 39 and omits 48.
		assertTrue(reply.startsWith("6000010000" + "0210" + "7020000006800000" + "164111111111111111"), reply);
		assertEquals("00", f.decode(BcdLib.hexStr_bytes(reply)).getString("b039"));

		// A field already present in the IsoCmd overrides the 0210 constant, which gave "00"
		// above.
		ic.addField("b039", "05");
		IsoCmd answer = f.decode(f.encode(ic, "0210"));
		assertEquals("05", answer.getString("b039"));
		assertEquals("210", answer.getString("mtirespuesta"));
		// A decoded response carries its type in mtirespuesta, not in mti.
		assertNull(answer.getString("mti"));
	}

	@Test
	void secondaryBitmapKeepsTheRestAsData() throws Exception {
		// Bitmap C0… sets fields 1 and 2. Field 1 is the secondary bitmap, and field 2 has length
		// prefix 06, so its value is "123456" and "ABCD" is left over.
		String frame = "6000010000" + "0200" + "C000000000000000" + "0000000000000001" + "06" + "123456" + "ABCD";
		IsoCmd ic = iso("").decode(BcdLib.hexStr_bytes(frame));
		assertEquals("0000000000000001", ic.getString("b001"));
		assertEquals("123456", ic.getString("b002"));
		// Bytes after the last decoded field are kept whole under b001_data rather than parsed.
		assertEquals("ABCD", ic.getString("b001_data"));
	}

	@Test
	void trailerFollowsTheBodyAndIsIgnoredOnDecode() throws Exception {
		// hexTrailer is appended after the encoded body; decode ignores it, so b041 still decodes
		// from the framed bytes.
		Formatter f = iso("<hexTrailer>03</hexTrailer>");
		IsoCmd ic = f.decode(BcdLib.hexStr_bytes(REQUEST));
		String encoded = BcdLib.bytes_hexStr(f.encode(ic, "0200"));
		assertEquals(REQUEST + "03", encoded);
		assertEquals("TERM0001", f.decode(BcdLib.hexStr_bytes(encoded)).getString("b041"));
	}

	@Test
	void encodeWithoutMsgIdAndDecodeOfAnUnknownTypeAreRefused() throws Exception {
		Formatter f = iso("");
		B2BException e = assertThrows(B2BException.class, () -> f.encode(new IsoCmd("b002|41")));
		assertEquals("El IsoCmd no contiene el msgId.", e.getCause().getMessage());
		// Changing the MTI that follows the TPDU to 0800 leaves no matching message definition.
		// Here the message is on the exception itself, while the missing-msgId error above comes
		// through the cause.
		e = assertThrows(B2BException.class, () -> f.decode(BcdLib.hexStr_bytes(REQUEST.replace("60000100000200", "60000100000800"))));
		assertEquals("XML error: No se encontro un Mensaje con msgType: 0800", e.getMessage());
	}

	@Test
	void separatorFramesBuildTheirBitmapFromTheFieldNumbers() throws Exception {
		FormatterSinBitmap f = new FormatterSinBitmap();
		f.setXMLFile(new FileInputStream("config/separador.xml"));
		byte[] request = "0200\u001CT0000001\u001C071214223000\u001C11000123".getBytes(StandardCharsets.ISO_8859_1);
		IsoCmd ic = f.decode(request);
		assertEquals("0200", ic.getString("tipo"));
		assertEquals("T0000001", ic.getTerminalId());
		assertEquals("071214223000", ic.getString("b007"));
		assertEquals("11000123", ic.getTransactionId());
		assertEquals(new String(request, StandardCharsets.ISO_8859_1), new String(f.encode(ic, "0200"), StandardCharsets.ISO_8859_1));
		// Encoding as 0210 writes the type first and appends one element that the request did not
		// have.
		assertEquals("0210\u001CT0000001\u001C071214223000\u001C11000123\u001C3900",
				new String(f.encode(ic, "0210"), StandardCharsets.ISO_8859_1));

		// UTF-8 text whose hex digits hold "1C" across two bytes: "1\u00C1" is 31 C3 81
		byte[] texto = "0200\u001CT00001\u00C1\u001C071214223000\u001C11000123".getBytes(StandardCharsets.UTF_8);
		// Splitting happens on whole 0x1C bytes, so the multibyte character stays in the terminal
		// id and the later fields keep their places.
		ic = f.decode(texto);
		assertEquals("T00001\u00C1", ic.getTerminalId());
		assertEquals("071214223000", ic.getString("b007"));
		// Re-encoding gives back the exact UTF-8 bytes, so the text is not narrowed to a
		// single-byte charset.
		assertArrayEquals(texto, f.encode(ic, "0200"));
	}
}
