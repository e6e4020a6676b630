/*
 * Campo.extractValue cuts a field out of a fixed-width line by its start and end positions and
 * trims it. It answers the empty string when the line is null or too short. On the 16-character
 * line, "0042" is read from start -1 to 4, "Maria" from 4 to 14 and "SP" from 14 to 40.
 */
package wfr.database.importfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CampoTest {

	@Test
	void extractValueCutsItsFieldOutOfAFixedWidthLine() {
		String line = "0042Maria     SP";
		assertEquals("0042", new Campo("CODIGO", -1, 4, "INTEGER").extractValue(line));
		assertEquals("Maria", new Campo("NOME", 4, 14, "VARCHAR").extractValue(line));
		assertEquals("SP", new Campo("UF", 14, 40, "CHAR").extractValue(line));
		// Starting at 20, past the line's length of 16, gives the empty string, not an exception.
		assertEquals("", new Campo("OBS", 20, 30, "VARCHAR").extractValue(line));
		assertEquals("", new Campo("UF", 14, 40, "CHAR").extractValue(null));
	}
}
