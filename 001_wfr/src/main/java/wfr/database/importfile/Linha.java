/*
 * A class with no members of its own beyond those inherited from Object.
 */
package wfr.database.importfile;

public class Linha {
}
