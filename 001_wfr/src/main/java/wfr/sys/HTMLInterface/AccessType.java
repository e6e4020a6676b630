/*
 * Enumerates three access modes: normal, development and permission.
 */
package wfr.sys.HTMLInterface;

public enum AccessType {
	NORMAL, DEVELOPMENT, PERMISSION
}
