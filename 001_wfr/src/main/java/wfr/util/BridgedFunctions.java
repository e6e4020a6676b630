/*
 * An empty public interface that declares no methods, constants or nested types.
 */
package wfr.util;

public interface BridgedFunctions {
}
