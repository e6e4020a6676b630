/*
 * Checks StringSemaphore's named locks. While this thread holds a name, another thread's acquire
 * times out with false, and other names stay free. Two threads counting under one name lose no
 * increment.
 */
package wfr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class StringSemaphoreTest {

	private static boolean acquireElsewhere(String name, long timeout) throws Exception {
		// The acquire runs on a common-pool thread, so it competes with the holds of the test
		// thread.
		return CompletableFuture.supplyAsync(() -> StringSemaphore.acquire(name, timeout)).get();
	}

	@Test
	void oneHolderPerName() throws Exception {
		assertTrue(StringSemaphore.acquire("/tmp/a.txt", 100));
		assertFalse(acquireElsewhere("/tmp/a.txt", 50));
		assertTrue(acquireElsewhere("/tmp/b.txt", 50));

		StringSemaphore.release("/tmp/a.txt");
		assertTrue(acquireElsewhere("/tmp/a.txt", 50));
		// The hold just taken on the other thread is released here, from the test thread.
		StringSemaphore.release("/tmp/a.txt");
		StringSemaphore.release("/tmp/a.txt");
		StringSemaphore.release("/tmp/b.txt");
		assertTrue(StringSemaphore.acquire("/tmp/a.txt", 50));
		StringSemaphore.release("/tmp/a.txt");
	}

	/** Two threads count under one name; no increment is lost while only one thread is inside. */
	@Test
	void oneThreadInsideAtATime() throws Exception {
		int[] count = new int[1];
		Runnable increments = () -> {
			for (int i = 0; i < 300; i++) {
				assertTrue(StringSemaphore.acquire("/tmp/count.txt", 5000));
				int value = count[0];
				// The yield between the read and the write lets the other thread run; without
				// exclusion its write would be overwritten and the total would fall below 2 times
				// 300, which is 600.
				Thread.yield();
				count[0] = value + 1;
				StringSemaphore.release("/tmp/count.txt");
			}
		};
		CompletableFuture<Void> other = CompletableFuture.runAsync(increments);
		increments.run();
		other.get();
		assertEquals(600, count[0]);
	}
}
