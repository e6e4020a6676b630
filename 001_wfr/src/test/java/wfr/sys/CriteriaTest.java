package wfr.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class CriteriaTest {

	/** A value that names a column of the row takes the column's value; a literal that names none keeps itself. */
	@Test
	void valuesAreLookedUpInTheRowOrKeptAsLiterals() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
			ResultSet rs = connection.createStatement().executeQuery("SELECT 7 AS ID");
			rs.next();
			Criteria criteria = new Criteria();
			criteria.addItem("CODE", "ID");
			criteria.addItem("NAME", "Ana");
			criteria.parseValues(rs, null, null);
			assertEquals(7, criteria.getItem("CODE").value);
			assertEquals("Ana", criteria.getItem("NAME").value);
		}
	}
}
