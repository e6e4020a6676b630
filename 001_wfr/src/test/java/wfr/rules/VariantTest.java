/*
 * Tests Variant and VariantPool. These cover pooling of typed values and which type a value takes,
 * conversions and comparisons between types, and text edits that change a variant in place. The
 * pool is static and shared, so the pooling test records each key it adds and removes them all
 * when it ends.
 */
package wfr.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import wfr.exceptions.WFRRuleException;
import wfr.sys.Data;

class VariantTest {

	/** Equal Long, Double and Date values share one Variant while the pool has room; removing an entry makes room again. */
	@Test
	void poolSharesEqualValuesUpToItsBound() throws Exception {
		// Null through any typed overload gives the shared VARIANT_NULL, and true gives
		// VARIANT_TRUE.
		assertSame(Variant.VARIANT_NULL, VariantPool.get((Long) null));
		assertSame(Variant.VARIANT_NULL, VariantPool.get((String) null));
		assertSame(Variant.VARIANT_TRUE, VariantPool.get(true));
		assertSame(VariantPool.get(2.5), VariantPool.get(Double.valueOf(2.5)));
		assertSame(VariantPool.get(new java.util.Date(7)), VariantPool.get(new java.util.Date(7)));
		// The Object and String overloads build a new Variant on every call.
		assertNotSame(VariantPool.get((Object) 2.5), VariantPool.get((Object) 2.5), "an Object is never pooled");
		assertNotSame(VariantPool.get("a"), VariantPool.get("a"));

		// Every key this test pools is kept here so finally can remove it, leaving the shared pool
		// as it was.
		List<Long> added = new ArrayList<Long>();
		try {
			long key = Long.MIN_VALUE;
			// Keys rise from Long.MIN_VALUE. The loop ends at the first key that two gets no
			// longer return as one instance, meaning the pool is full, or after MAX_POOL_SIZE + 1
			// keys as a bound.
			while (added.size() <= VariantPool.MAX_POOL_SIZE && VariantPool.get(key) == VariantPool.get(key)) {
				added.add(key++);
			}
			assertNotSame(VariantPool.get(key), VariantPool.get(key), "a full pool makes a new Variant each time");
			// Freeing the earliest key opens one slot, so the next key is pooled, and it is
			// recorded for removal.
			VariantPool.remove(added.remove(0));
			assertSame(VariantPool.get(key), VariantPool.get(key), "removing makes room again");
			added.add(key);
		} finally {
			for (Long key : added) {
				VariantPool.remove(key);
			}
		}
	}

	/** The type follows the value: whole decimals and JSON whole numbers are longs, arrays lists, Data its value; conversions between types. */
	@Test
	void valuesTakeTheirTypeAndConvert() throws Exception {
		// A whole BigDecimal ("3") becomes LONG, and "3.5" becomes DOUBLE; an Integer is widened
		// to LONG.
		assertEquals(WFRRuleType.LONG, new Variant((Object) new BigDecimal("3")).getType());
		assertEquals(WFRRuleType.DOUBLE, new Variant((Object) new BigDecimal("3.5")).getType());
		assertEquals(WFRRuleType.LONG, new Variant((Object) 4).getType());
		assertEquals(WFRRuleType.DATE, new Variant((Object) new Timestamp(5)).getType());
		assertEquals(4L, new Variant((Object) new com.google.gson.JsonPrimitive(4)).getObject());
		assertEquals(Arrays.asList(1, 2), new Variant((Object) new int[] {1, 2}).getObject());
		assertEquals(6L, new Variant(new Data(6L, 0)).getObject());
		// Blank text for a LONG becomes NULL, while the three-argument form with false throws
		// instead.
		assertEquals(WFRRuleType.NULL, new Variant(WFRRuleType.LONG, " ").getType());
		assertEquals(12L, new Variant(WFRRuleType.LONG, "12").getLong());
		assertThrows(WFRRuleException.class, () -> new Variant(WFRRuleType.LONG, " ", false));

		// 2.9 truncates to 2. Any nonzero long is true, but -3.0 reads as false.
		assertEquals(2L, new Variant(2.9).getLong());
		assertEquals(1.0, new Variant(true).getDouble());
		assertTrue(new Variant(3L).getBoolean());
		assertFalse(new Variant(-3.0).getBoolean());
		// Null reads as 0 for a long but refuses to give a date.
		assertEquals(0L, Variant.VARIANT_NULL.getLong());
		assertThrows(WFRRuleException.class, () -> Variant.VARIANT_NULL.getDate());
		assertThrows(WFRRuleException.class, () -> new Variant(1L).getResultSet());
		// 7.8 becomes 7 as an int, and 0.1 becomes exactly 0.1 as a BigDecimal.
		assertEquals(7, new Variant(7.8).toObject(int.class));
		assertEquals(9L, ((Calendar) new Variant(9L).toObject(Calendar.class)).getTimeInMillis());
		assertEquals(new BigDecimal("0.1"), new Variant(0.1).toObject(BigDecimal.class));
		assertEquals("5", new Variant(5L).getString());

		// Null equals an empty Variant and sorts below 1. 5L is above 2.0, "a" is below "zzz", and
		// 2.0 equals "2".
		assertEquals(0, Variant.VARIANT_NULL.compareTo(new Variant()));
		assertEquals(-1, Variant.VARIANT_NULL.compareTo(new Variant(1L)));
		assertEquals(1, new Variant(5L).compareTo(new Variant(2.0)));
		assertEquals(-1, new Variant("a").compareTo(new Variant("zzz")));
		assertEquals(0, new Variant(2.0).compareTo(new Variant("2")));
	}

	/** Text edits change the variant itself; the shared static variants refuse them. */
	@Test
	void textEditsChangeTheVariantAndSpareStaticOnes() throws Exception {
		// replaceAll returns the same instance it changed.
		Variant v = new Variant("aXbX");
		assertSame(v, v.replaceAll("X", "XX"));
		assertEquals("aXXbXX", v.getString());
		assertEquals("aYXbXX", v.replaceFirst("X", "Y").getString());
		assertEquals("aYXbXX!?", v.append(new Variant("!"), new Variant("?")).getString());
		// The long 12 is edited as the text "12", giving "02".
		assertEquals("02", new Variant(12L).replaceAll("1", "0").getString());
		// The timeout makes a replacement with an empty pattern fail after five seconds if it
		// never finishes; the expected result is the text unchanged.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals("ab", new Variant("ab").replaceAll("", "").getString()));
		// An empty Variant accepts appended text, but a long and the shared empty string refuse
		// it.
		assertEquals("x", new Variant().append(new Variant("x")).getString());
		assertThrows(Exception.class, () -> new Variant(1L).append(new Variant("x")));
		assertThrows(Exception.class, () -> Variant.VARIANT_STRING_EMPTY.append(new Variant("x")));
		assertThrows(Exception.class, () -> Variant.VARIANT_NULL.replaceAll("a", "b"));
		assertEquals("", Variant.VARIANT_STRING_EMPTY.getString());
	}
}
