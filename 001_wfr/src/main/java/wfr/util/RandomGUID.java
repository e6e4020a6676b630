/*
 * Each instance draws a random UUID once, and newGUID returns its 36-character string form.
 */
package wfr.util;

import java.util.UUID;

/**
 * A random globally unique identifier.
 */
public class RandomGUID {

	private final String value = UUID.randomUUID().toString();

	public static String newGUID() {
		return new RandomGUID().toString();
	}

	@Override
	public String toString() {
		return value;
	}
}
