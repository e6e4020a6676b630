package wfr.com;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;

import org.junit.jupiter.api.Test;

public class WFRDataTypeTest {

	@Test
	void oracleTimestampsWithTimeZoneAreTimestamps() {
		TestSystem sys = new TestSystem("TST");
		// TIMESTAMP WITH TIME ZONE and WITH LOCAL TIME ZONE of the Oracle driver
		assertTrue(new WFRDataType(-101, sys).isTimestamp());
		assertTrue(new WFRDataType(-102, sys).isTimestamp());
		assertFalse(new WFRDataType(Types.INTEGER, sys).isTimestamp());
	}
}
