package wfr.com;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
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

	/** A timestamp or time value written into its column keeps its time of day. */
	@Test
	void timestampAndTimeValuesKeepTheirTime() throws Exception {
		WFRSystem sys = new TestSystem("OTT");
		Timestamp ts = Timestamp.valueOf("2020-05-06 13:45:00");
		Time tm = Time.valueOf("13:45:00");
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
			c.createStatement().execute("CREATE TABLE T (ID INT PRIMARY KEY, TS TIMESTAMP, TM TIME)");
			c.createStatement().execute("INSERT INTO T VALUES (1, NULL, NULL)");
			ResultSet rs = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT * FROM T");
			rs.next();
			new WFRDataType(Types.TIMESTAMP, sys).updateObjectResultSet("TS", ts, rs);
			new WFRDataType(Types.TIME, sys).updateObjectResultSet("TM", tm, rs);
			rs.updateRow();
			ResultSet stored = c.createStatement().executeQuery("SELECT TS, TM FROM T");
			stored.next();
			assertEquals(ts, stored.getTimestamp("TS"));
			assertEquals(tm, stored.getTime("TM"));
		}
	}
}
