/*
 * Builds a database system from a file with the reloading flag fixed to false, and adds nothing
 * else to WFRDBSystem.
 */
package wfr.com;

/**
 * A database system run without a servlet context: having no user session, its rules keep session
 * attributes globally (WFRRule.ebfGetSessionAttribute, ebfSetSessionAttribute).
 */
public class CommandLineSystem extends WFRDBSystem {

	public CommandLineSystem(WFREFile file) throws Exception {
		super(file, false);
	}
}
