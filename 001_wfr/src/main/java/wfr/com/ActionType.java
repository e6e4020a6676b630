/*
 * Links each action kind to a numeric code. Both lookups fall back to UNKNOW instead of returning
 * null or throwing.
 */
package wfr.com;

/**
 * The kinds of action an event can run. The code is the one stored with the action: a rule
 * execution is 12 (WFRAction.isRule, HTMLInterface.executeRule), the others follow the declaration
 * order. The description is the constant's name, written and read as the action's type in XML.
 */
public enum ActionType {
	UNKNOW(0), CHANGE_VALUE(1), EXECUTE_RULE(12);

	private final int code;

	ActionType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return name();
	}

	/**
	 * Linear scan over the constants; an unlisted code such as 5 yields UNKNOW.
	 */
	public static ActionType getByCode(int code) {
		for (ActionType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOW;
	}

	/**
	 * Matching ignores case, so "execute_rule" gives EXECUTE_RULE; a null description matches
	 * nothing and gives UNKNOW.
	 */
	public static ActionType getByDescription(String description) {
		for (ActionType type : values()) {
			if (type.name().equalsIgnoreCase(description)) {
				return type;
			}
		}
		return UNKNOW;
	}
}
