package wfr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FunctionsTest {

	/** A decimal in a locale whose grouping separator is a comma. */
	@Test
	void toNumberReadsDecimals() {
		assertEquals(1234.5, Functions.toNumber("1,234.5", Locale.US));
	}

	/** Two longs that a float can't tell apart are still different values. */
	@Test
	void objectEqualsTellsLargeNumbersApart() {
		assertFalse(Functions.objectEquals(16777217L, 16777216L));
	}

	/** A character whose bytes fall on both sides of a read chunk is read whole. */
	@Test
	void fileContentKeepsCharactersAcrossChunks(@TempDir Path dir) throws Exception {
		String text = "a".repeat(253) + "\u00e9";
		Path file = Files.write(dir.resolve("text.txt"), text.getBytes());
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			assertEquals(text, Functions.getFileContent(in).toString());
		}
	}
}
