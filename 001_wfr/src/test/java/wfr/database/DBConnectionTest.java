/*
 * DBConnection refuses a postgresql driver name when it is constructed. Its main entry point
 * refuses too. Both raise ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION.
 */
package wfr.database;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;

class DBConnectionTest {

	@Test
	void editionRefusesEveryDatabase() {
		// Only the driver name is set; the refusal comes before any other property is needed.
		DBConnection.DBConnectionProperties properties = new DBConnection.DBConnectionProperties();
		properties.drivername = "postgresql";
		WFRException e = assertThrows(WFRException.class, () -> new DBConnection(properties));
		assertEquals(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, e.getLabelMessage());
		assertEquals(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION,
				assertThrows(WFRException.class, () -> DBConnection.main(new String[0])).getLabelMessage());
	}
}
