/*
 * Checks how IsoCmd parses "name|value" text and how it prints itself.
 */
package b2b.platform.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * IsoCmd's text form: "name|value|..." in, sorted "{, name=value}" out.
 */
public class IsoCmdTest {

	@Test
	void textIsReadInPairsWithLowercaseNames() throws Exception {
		// Names are stored lowercased, and the lookup of "Vtid" below still finds "vtid".
		IsoCmd cmd = new IsoCmd("TransCode|0200|VTID|T1");
		assertEquals("0200", cmd.getString("transcode"));
		assertEquals("T1", cmd.getString("Vtid"));
		// Field number 2 is stored under the name "b002", which sorts before the named fields in
		// the printed text.
		cmd.addField(2, "4111");
		String text = cmd.toString();
		assertTrue(text.endsWith("{, b002=4111, transcode=0200, vtid=T1} { TransactionId=null, TerminalId=null, msgIdResponse=null, source=null}"), text);
	}

	@Test
	void oddNumberOfTokensIsRefused() {
		// The empty token between "b5" and "b1" isn't counted, which leaves three tokens: b5, b1,
		// x.
		B2BException e = assertThrows(B2BException.class, () -> new IsoCmd("b5||b1|x"));
		assertEquals("El String tiene un formato inválido. Numero de tokens impar!", e.getMessage());
	}
}
