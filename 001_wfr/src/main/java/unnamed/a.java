/*
 * The static method a returns its argument itself, so null comes back as null.
 */
package unnamed;

/**
 * Hidden-string helper of the first commit, missing from it. The owner's rule:
 * no decoding; it hands its argument back unchanged.
 */
public class a {

	public static String a(String s) {
		return s;
	}
}
