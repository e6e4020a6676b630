/*
 * Checks SefazBuilder's helpers through a subclass whose JAXB context is this package: object
 * creation, check digits, decimal formatting, padding and enum lookup.
 */
package net.alrito.api.sefaz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import net.alrito.api.AlriToException;

import org.junit.jupiter.api.Test;

/** The helpers that build SEFAZ messages. */
class SefazBuilderTest {

	static class Builder extends SefazBuilder {

		Builder() throws AlriToException {
			super();
		}

		protected String getJAXBContextPath() {
			return "net.alrito.api.sefaz";
		}
	}

	@Test
	void buildsTheFieldsOfAMessage() throws Exception {
		assertTrue(new Builder().createObject(Retorno.class) instanceof Retorno);
		// The digits match modulus 11 with weights starting at 2 on the right. For 123 the sum is
		// 16, remainder 5, and 11 minus 5 gives 6. For 6 the sum is 12, remainder 1, and the 10
		// that results is written as 0.
		assertEquals("6", SefazBuilder.calcMod11("123"));
		assertEquals("0", SefazBuilder.calcMod11("6"));
		assertEquals("9", SefazBuilder.calcMod11("111111111"));
		assertEquals("12.35", SefazBuilder.formatDec1302(12.3456));
		assertEquals("0", SefazBuilder.formatDec1302(0));
		assertNull(SefazBuilder.formatDec1302Opc(0.0));
		assertEquals("007", SefazBuilder.valueOf(7, 3, "0"));
		assertEquals(TimeUnit.SECONDS, SefazBuilder.valueOf(TimeUnit.class, "SECONDS"));
		assertNull(SefazBuilder.valueOf(TimeUnit.class, " "));
	}
}
