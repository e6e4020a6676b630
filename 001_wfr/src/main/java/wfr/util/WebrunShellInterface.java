/*
 * exec2 returns a string result and may throw, while exec returns nothing and declares no checked
 * exception.
 */
package wfr.util;

/**
 * A shell that WebrunShell uses in place of the operating system's one.
 */
public interface WebrunShellInterface {
	public String exec2(String command) throws Exception;

	public void exec(String command);
}
