package wfr.com;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleTypes;

class OracleTimestampTest {

	/** Oracle's TIMESTAMP WITH TIME ZONE (-101) and WITH LOCAL TIME ZONE (-102) columns are plain timestamps. */
	@Test
	void timeZoneTimestampsAreTimestamps() throws Exception {
		WFRSystem sys = new TestSystem("OTZ");
		for (int oracleType : new int[] {OracleTypes.TIMESTAMPTZ, OracleTypes.TIMESTAMPLTZ}) {
			WFRDataType fromColumn = new WFRDataType(oracleType, sys);
			assertEquals(Types.TIMESTAMP, fromColumn.getSQLType());
			assertTrue(fromColumn.isTimestamp());
			assertEquals(new WFRDataType(Types.TIMESTAMP, sys).getMaskType(), fromColumn.getMaskType());
		}
		assertNotEquals(new WFRDataType(Types.VARCHAR, sys).getMaskType(), new WFRDataType(OracleTypes.TIMESTAMPTZ, sys).getMaskType());
	}

	/** A phone number still being typed (fewer than seven digits) is shown as it stands; its mask's marks are hidden. */
	@Test
	void phoneMaskShowsAShortNumber() {
		WFRDataType phone = new WFRDataType(1, "VARCHAR", "", "(99) 9999-9999", new TestSystem("FON"));
		assertEquals("1932", phone.getMaskedValue("1932"));
	}
}
