package wfr.sys.HTMLInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTMLExecuteScriptPostgreTest {

	@Test
	void aSecondRunStartsWithNothingLeftFromAFailedFirstOne(@TempDir Path dir) throws Exception {
		Path script = Files.writeString(dir.resolve("script.sql"), "CREATE TABLE T (ID INT)");
		// no database connection can be opened here, so the statement fails as a refused one would
		HTMLExecuteScriptPostgre run = new HTMLExecuteScriptPostgre(null, script.toString());
		String first = run.executeScript();
		assertTrue(first.startsWith("\r\nCREATE TABLE T (ID INT)java.lang.NullPointerException"), first);
		assertEquals(first, run.executeScript());
	}
}
