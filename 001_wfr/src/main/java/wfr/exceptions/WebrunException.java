/*
 * Base checked exception that carries a localizable ExceptionMessage, optional parameters, a
 * plain-text message and a numeric code, and renders them through Resources. Constructors chain
 * into the single-message or cause constructors, then set parameters, the localize flag or the
 * plain text. getShowMessage builds the user text, preferring the localized message, then the
 * plain text, then the cause, then getMessage. printStackTrace and toXML both build on
 * getShowMessage, and toXML fills the shared XML_ERROR template.
 */
package wfr.exceptions;

import java.io.Serializable;
import java.text.DecimalFormat;

import unnamed.StringDecoder;

import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public abstract class WebrunException extends Exception implements Serializable {

	private static final long serialVersionUID = -3195506377273098927L;

	/**
	 * When true, each parameter is itself looked up in Resources before being substituted into
	 * message; only the ExceptionMessage-varargs constructors set it.
	 */
	protected boolean localizeParameters;
	protected ExceptionMessage message;
	/**
	 * Taken from message.getCode() at construction, or 0 when there is no message; toXML formats
	 * it into the output.
	 */
	protected long code;
	protected String messageStr;
	protected Object[] parameters;

	/**
	 * Built once in the static block using Settings.CHARSET and shared by every instance; toXML
	 * fills it with the code, message and stack trace.
	 */
	public static final StringBuilder XML_ERROR = new StringBuilder();
	static {
		XML_ERROR.append(StringDecoder.decode("")).append(Settings.CHARSET).append(
				StringDecoder.decode(""));
		XML_ERROR.append(StringDecoder.decode(""));
		XML_ERROR.append(StringDecoder.decode(""));
		XML_ERROR.append(StringDecoder.decode(""));
		XML_ERROR.append(StringDecoder.decode(""));
	}

	/**
	 * The parameters will be treated as strings
	 * @param message
	 * @param parameters
	 */
	public WebrunException(ExceptionMessage message, Object... parameters){
		this(message);
		this.parameters = parameters;
	}

	public WebrunException(Throwable cause, ExceptionMessage message, Object... parameters){
		this(cause, message);
		this.parameters = parameters;
	}

	/**
	 * The parameters will be treated as ExceptionMessages therefore they will
	 * be localized
	 * @param message
	 * @param parameters
	 */
	public WebrunException(ExceptionMessage message, ExceptionMessage... parameters){
		this(message);
		this.parameters = parameters;
		this.localizeParameters = true;// when localizing parameters they can't be
															// mixed with regular parameters
	}

	public WebrunException(Throwable cause, ExceptionMessage message, ExceptionMessage... parameters){
		this(cause, message);
		this.parameters = parameters;
		this.localizeParameters = true;// when localizing parameters they can't be
															// mixed with regular parameters
	}

	public WebrunException(Throwable cause){
		super(cause);
	}

	public WebrunException(ExceptionMessage message){
		super();
		this.message = message;
		// The null check means a null message yields code 0 instead of a NullPointerException.
		this.code = message != null ? message.getCode() : 0;
	}

	/**
	 * The parameters will be treated as strings
	 * @param message
	 * @param nonLocalizeMessage
	 * @param parameters
	 */
	public WebrunException(ExceptionMessage message, String nonLocalizeMessage,
			Object... parameters){
		// Goes through the Object-varargs constructor, so parameters stay unlocalized; the plain
		// text is later shown after the localized message.
		this(message, parameters);
		this.messageStr = nonLocalizeMessage;
	}

	public WebrunException(Throwable cause, ExceptionMessage message){
		this(cause);
		this.message = message;
		this.code = message != null ? message.getCode() : 0;
	}

	/**
	 * Leaves message null, so getShowMessage and getMessage both return this text directly.
	 */
	public WebrunException(String nonLocalizedMessage){
		this.messageStr = nonLocalizedMessage;
	}

	public WebrunException(ExceptionMessage message, String nonLocalizedMessage){
		this(message);
		this.messageStr = nonLocalizedMessage;
	}

	public ExceptionMessage getLabelMessage(){
		return message;
	}

	public long getCode(){
		return code;
	}

	/**
	 * This will return the short message
	 * @param resources
	 */
	public final String getShowMessage(Resources resources){
		return getShowMessage(resources, false);
	}

	protected String getCauseMessage(){
		if(getCause() != null) return getCause().getMessage();
		return null;
	}

	/**
	 * This will return the short message
	 * @param r
	 * @param verbose
	 */
	public String getShowMessage(Resources r, boolean verbose){
		return getShowMessage(r, verbose, true);
	}

	public String getShowMessage(Resources r, boolean verbose, boolean stacktrace){
		StringBuilder str = new StringBuilder();
		if(message != null){
			String param;
			if(parameters != null){
				if(localizeParameters){
					// we need to localize the parameters first
					Object[] localizedParams = new Object[this.parameters.length];
					for(int i = 0; i < this.parameters.length; i++){
						if(this.parameters[i] instanceof ExceptionMessage){
							// Entries that are not ExceptionMessage must be Strings, used as
							// resource keys; any other type makes the cast throw
							// ClassCastException.
							localizedParams[i] = r.getString(ExceptionMessage.class
									.cast(this.parameters[i]));
						}else{
							localizedParams[i] = r.getString(String.class.cast(this.parameters[i]));
						}
					}
					param = r.getString(this.message, localizedParams);
				}else{
					param = r.getString(this.message, this.parameters);
				}
			}else{
				param = r.getString(this.message);
			}
			str.append(param);
			// If the localized text is empty, the not-specified message is used and messageStr is
			// appended without a newline; otherwise it goes on its own line.
			boolean bThereIsMessageCalled = (str.length() > 0);
			if(!bThereIsMessageCalled) str.append(r
					.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED));
			if(messageStr != null && messageStr.trim().length() > 0){
				if(bThereIsMessageCalled) str.append("\n");
				str.append(messageStr);
			}
		}else if(messageStr != null && messageStr.trim().length() > 0){
			str.append(messageStr);
		}else if(getCause() != null){
			Throwable cause = getCause();
			if(cause instanceof WebrunException){
				// A nested WebrunException is rendered recursively with the same flags, so its own
				// localization and parameters apply.
				str.append(((WebrunException) cause).getShowMessage(r, verbose, stacktrace));
			}else if(getCauseMessage() != null && getCauseMessage().trim().length() > 0){
				str.append(getCauseMessage());
			}
		}else if(getMessage() != null && getMessage().trim().length() > 0){
			str.append(getMessage());
		}
		return str.toString();
	}

	@Override
	public String getMessage(){
		// Whitespace-only text counts as absent; the fallback is Exception's detail message, which
		// is cause.toString() for the cause constructors.
		return messageStr != null && messageStr.trim().length() > 0 ? messageStr
				: super.getMessage();
	}

	@Override
	public void printStackTrace(){
		// With thread Resources the verbose localized text is printed without a nested stack
		// trace; otherwise only non-blank plain text is printed, and the standard trace follows in
		// both cases.
		Resources r = Resources.getThreadResources();
		if(r != null){
			System.out.println(getShowMessage(r, true, false));
		}else if(messageStr != null && messageStr.trim().length() > 0){
			System.out.println(StringDecoder.decode("") + messageStr);
		}
		super.printStackTrace();
	}

	public String toXML(Resources r){
		// Both the message and the stack trace are escaped for XML before insertion, so markup
		// characters in them cannot break the document.
		String mess = Functions.stringToXMLString(getShowMessage(r, false, false));
		String stack = Functions.stringToXMLString(Functions.getStackTrace(this, r, false));
		DecimalFormat df = new DecimalFormat(StringDecoder.decode(""));
		String str = StringDecoder.decode("") + df.format(code);
		return Functions.formatMessage(XML_ERROR.toString(), str, mess, stack);
	}

	public Object[] getParameters(){
		return parameters;
	}

	public boolean localizeParameters(){
		return localizeParameters;
	}

}
