/*
 * decode returns its input as is, null included, with no conversion of any kind.
 */
package unnamed;

/**
 * Hidden-string helper of the first commit, missing from it. The owner's rule:
 * no decoding; it hands its argument back unchanged.
 */
public class StringDecoder {

	public static String decode(String s) {
		return s;
	}
}
