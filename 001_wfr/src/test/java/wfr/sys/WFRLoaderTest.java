/*
 * Tests WFRLoader's system lookup, the threads WFRScheduler starts, and WFREFile's check of a
 * system file. WFRConfig is given a null context once for the class so the loader can run outside
 * a servlet host.
 */
package wfr.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wfr.com.WFREFile;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.util.WFRConfig;

class WFRLoaderTest {

	@BeforeAll
	static void withoutServletContext() {
		// with a context, WFRConfig stops at a hidden string (the system property of its folder)
		WFRConfig.setContext((String) null);
	}

	@Test
	void findSystem() {
		// An empty code fails as unspecified and an unknown code "ABC" as not found, while
		// getSystem returns null instead of throwing.
		assertEquals(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE,
				assertThrows(SystemNotFoundException.class, () -> WFRLoader.getWFR("")).getLabelMessage());
		assertEquals(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND,
				assertThrows(SystemNotFoundException.class, () -> WFRLoader.getWFR("ABC")).getLabelMessage());
		assertNull(WFRLoader.getSystem("ABC"));
	}

	@Test
	void reportCleaningTimerLetsTheJvmStop() {
		// Threads alive before the scheduler is built are excluded, so each thread it starts must
		// be a daemon.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		new WFRScheduler(600000);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) assertTrue(thread.isDaemon(), thread.getName());
		}
	}

	@Test
	void corruptedSystemFileIsRefused(@TempDir Path dir) throws Exception {
		// An empty file with the system file extension is rejected as corrupted.
		File file = Files.createFile(dir.resolve("vendas.wfre")).toFile();
		assertEquals(ExceptionMessage.ERROR_CORRUPTED_FILE, assertThrows(WFRException.class, () -> new WFREFile(file)).getLabelMessage());
	}
}
