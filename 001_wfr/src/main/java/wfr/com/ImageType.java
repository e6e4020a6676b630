/*
 * Three ways to lay out a background image; getCssKey lower-cases the constant's name, so TILE
 * yields tile.
 */
package wfr.com;

/**
 * How a form shows its background image: stretched over the form, or placed by a CSS position
 * (HTMLForm). The description is the constant's name and the CSS key its lower-case name.
 */
public enum ImageType {
	STRETCH, CENTER, TILE;

	public String getCssKey() {
		return name().toLowerCase();
	}

	/**
	 * Returns the type with the given description, or null when there is none.
	 */
	public static ImageType getByDescription(String description) {
		for (ImageType type : values()) {
			// The description is trimmed and compared ignoring case, so " Center " finds CENTER; a
			// null description throws NullPointerException.
			if (type.name().equalsIgnoreCase(description.trim())) {
				return type;
			}
		}
		return null;
	}
}
