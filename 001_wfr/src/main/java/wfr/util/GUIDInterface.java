/*
 * Single-method contract: implementations return the string identifier they are stored under.
 */
package wfr.util;

/**
 * An object that SerializedList stores under its own identifier.
 */
public interface GUIDInterface {
	public String getGUID();
}
