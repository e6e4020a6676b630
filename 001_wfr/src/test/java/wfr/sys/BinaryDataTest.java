/*
 * BinaryData stages a new image over a row's binary field and can put the original back. A
 * CachedRowSetImpl2 copy of an H2 row is used with two BinaryData holders under the key "F.PIC":
 * one takes the row's original bytes and the other stages new ones. updateResultSet writes a
 * holder's value into the row. Writing the original back and calling rollBack leaves the row as it
 * was and the staged entry gone. Staging null and staging text are also written into the row.
 */
package wfr.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import wfr.database.rowset.CachedRowSetImpl2;

class BinaryDataTest {

	/** A new image is staged over the row's field and the original one, kept aside, is put back on rollback. */
	@Test
	void stagedBytesGoToTheRowAndRollBack() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
			connection.createStatement().execute("CREATE TABLE PHOTO (ID INT PRIMARY KEY, PIC VARBINARY(9), NOTE VARCHAR(9))");
			connection.createStatement().execute("INSERT INTO PHOTO VALUES (1, X'0102', 'x')");
			CachedRowSetImpl2 rs = new CachedRowSetImpl2();
			rs.populate(connection.createStatement().executeQuery("SELECT ID, PIC, NOTE FROM PHOTO"));
			rs.next();
			// isBinary goes by column type: VARBINARY is binary and VARCHAR is not; hasColumn
			// finds the column in lower case.
			assertTrue(WFRData.isBinary(rs, "PIC"));
			assertFalse(WFRData.isBinary(rs, "NOTE"));
			assertTrue(WFRData.hasColumn("pic", rs));

			BinaryData original = new BinaryData();
			BinaryData staged = new BinaryData();
			// The original holder copies the current row's bytes {1, 2} under the key.
			original.setBytesFromResultSet("F.PIC", rs, "PIC");
			staged.setBytes("F.PIC", new byte[] {9}, rs, "PIC");
			staged.updateResultSet("F.PIC", rs, "PIC");
			// The row now holds the staged single byte.
			assertArrayEquals(new byte[] {9}, rs.getBytes("PIC"));

			original.updateResultSet("F.PIC", rs, "PIC");
			// rollBack drops the staged entry, so existsBytes answers false.
			staged.rollBack("F.PIC");
			assertArrayEquals(new byte[] {1, 2}, rs.getBytes("PIC"));
			assertFalse(staged.existsBytes("F.PIC"));

			// With null and true the entry still exists and writes SQL NULL into the row.
			staged.setBytes("F.PIC", null, true);
			assertTrue(staged.existsBytes("F.PIC"));
			staged.updateResultSet("F.PIC", rs, "PIC");
			assertNull(rs.getObject("PIC"));
			// With false the value is written as text into the VARCHAR column.
			staged.setBytes("F.NOTE", "name.png", false);
			staged.updateResultSet("F.NOTE", rs, "NOTE");
			assertEquals("name.png", rs.getString("NOTE"));
		}
	}
}
