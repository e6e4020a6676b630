/*
 * Interface with no members, so implementing it adds nothing to a type.
 */
package wfr.sys;

public interface ResultSetModes {
}
