/*
 * Checks that JsonConverter turns a JSON object's values, numeric strings included, into int,
 * long, double, boolean and Date. An unparsable, blank or absent value falls back to 0, 0.0 or
 * null rather than throwing.
 */
package wfr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class JsonConverterTest {

	@Test
	void readsTypedValuesWithFallbacks() throws Exception {
		JsonConverter json = new JsonConverter("{\"n\":\"12\",\"big\":9876543210,\"d\":\"1.5\",\"b\":\"TRUE\",\"day\":\"01/03/2024\",\"bad\":\"x\",\"blank\":\" \"}");
		assertEquals(12, json.getValueAsInt("n"));
		assertEquals(9876543210L, json.getValueAsLong("big"));
		assertEquals(1.5, json.getValueAsDouble("d"));
		assertTrue(json.getValueAsBoolean("b"));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("01/03/2024"), json.getValueAsDate("day", "dd/MM/yyyy"));
		assertEquals(0, json.getValueAsInt("bad"));
		assertEquals(0, json.getValueAsLong("blank"));
		assertEquals(0.0, json.getValueAsDouble("missing"));
		assertNull(json.getValueAsDate("missing", "dd/MM/yyyy"));
		assertEquals(7, json.getKeys().size());
		// The seven keys above are all counted, the bad and blank ones included, while a null
		// source gives an empty key set.
		assertEquals(0, new JsonConverter((String) null).getKeys().size());
	}
}
