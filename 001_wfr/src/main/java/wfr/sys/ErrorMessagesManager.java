package wfr.sys;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import wfr.util.RandomGUID;

/**
 * Handles all error messages, the aplication gets the GUID referent to a error message and this manager is responsible to retrieve the message.
 * 
 *
 */
public class ErrorMessagesManager implements Serializable {

	private static final long serialVersionUID = 3137145695061537848L;

	private Map<String, String> errorMessages;

	public ErrorMessagesManager() {
		errorMessages = Collections.synchronizedMap(new HashMap<String, String>());
	}

	/**
	 * Register a error message.
	 *
	 *@param message
	 *@return a GUID identifing a registered error message or an empty string if the parameter is null or empty
	 */
	public synchronized String put(String message) {

		if (message == null || message.trim().length() == 0) {
			return "";
		}

		String id = RandomGUID.newGUID();
		errorMessages.put(id, message);

		return id;
	}

	/**
	 * Return and remove a registered error message by a given GUID.
	 * @param messageId
	 * @return the error message, null if the GUID is unknown, or an empty string if the GUID is null
	 */
	public synchronized String get(String messageId) {

		if (messageId == null) {
			return "";
		}

		return errorMessages.remove(messageId);

	}
}
