package wfr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class FunctionsTest {

	/** A decimal in a locale whose grouping separator is a comma. */
	@Test
	void toNumberReadsDecimals() {
		assertEquals(1234.5, Functions.toNumber("1,234.5", Locale.US));
	}
}
