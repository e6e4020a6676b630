package wfr.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class StringSemaphoreTest {

	private static boolean acquireElsewhere(String name, long timeout) throws Exception {
		return CompletableFuture.supplyAsync(() -> StringSemaphore.acquire(name, timeout)).get();
	}

	@Test
	void oneHolderPerName() throws Exception {
		assertTrue(StringSemaphore.acquire("/tmp/a.txt", 100));
		assertFalse(acquireElsewhere("/tmp/a.txt", 50));
		assertTrue(acquireElsewhere("/tmp/b.txt", 50));

		StringSemaphore.release("/tmp/a.txt");
		assertTrue(acquireElsewhere("/tmp/a.txt", 50));
		StringSemaphore.release("/tmp/a.txt");
		StringSemaphore.release("/tmp/a.txt");
		StringSemaphore.release("/tmp/b.txt");
		assertTrue(StringSemaphore.acquire("/tmp/a.txt", 50));
		StringSemaphore.release("/tmp/a.txt");
	}
}
