package wfr.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The StringSemaphore class makes semaphores, identified by name, to be used
 * when controling access to code.
 */
public class StringSemaphore {
	
	private static Logger logger = Logger.getLogger(StringSemaphore.class);
	private static ConcurrentHashMap<String, Semaphore> semaphores = new ConcurrentHashMap<String, Semaphore>();

	/**
	 * Retrieves the Semaphore of the given name, creating it if needed.
	 * 
	 * @param name
	 *            the name of the Semaphore.
	 * @return the semaphore of the given name.
	 */
	private static final Semaphore getSemaphore(String name){
		Semaphore semaphore = semaphores.get(name);
		if(semaphore == null){
			synchronized (semaphores) {
				if((semaphore = semaphores.get(name))==null){
					semaphore = new Semaphore(1,true);
					semaphores.put(name, semaphore);
				}
			}
		}
		return semaphore;
	}
	
	/**
	 * Tries to acquire a Semaphore and returns the success of the operation.
	 * 
	 * @param name
	 *            the name of the Semaphore that we want to acquire.
	 * @param timeoutMilis
	 *            the timeout that the thread will wait for the lock to ocorr,
	 *            before it leaves the attempt anyway.
	 * @return true if the lock was acquires, false otherwise.
	 */
	public static final boolean acquire(String name, long timeoutMilis){
		try {
			return getSemaphore(name).tryAcquire(timeoutMilis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error(e);
			return false;
		}
	}
	
	/**
	 * Releases a given semaphore if it is held.
	 * 
	 * @param name
	 *            the nome of the semaphore that we want to release.
	 */
	public static final void release(String name){
		Semaphore lock = getSemaphore(name);
		if (lock.availablePermits() == 0){
			lock.release(1);
		}
	}
	
}
