/*
 * Checks maskField on b035: with '=' the number keeps six leading and four trailing digits and the
 * rest is starred; without '=' it all becomes ***.
 */
package b2b.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The masking of card data that the encoder logs.
 */
public class MessageTest {

	@Test
	void trackDataIsMaskedWithOrWithoutItsSeparator() {
		assertEquals("411111******1111=********", Message.maskField("b035", "4111111111111111=2512101"));
		assertEquals("***", Message.maskField("b035", "4111111111111111D2512101"));
	}
}
