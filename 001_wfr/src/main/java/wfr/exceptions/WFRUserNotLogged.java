package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

/**
 * <p>
 * Esta exceção trata o não logon de um usuário Webrun.
 * </p>
 */
public class WFRUserNotLogged extends WebrunException {

	private static final long serialVersionUID = -139342458314448581L;

	private String user = "";

	private String pass = "";

	public WFRUserNotLogged(ExceptionMessage m) {
		super(m);
	}

	public WFRUserNotLogged(Throwable cause, ExceptionMessage m) {
		super(cause, m);
	}

	public WFRUserNotLogged(Throwable cause) {
		super(cause);
	}

	public WFRUserNotLogged(ExceptionMessage msg, String user, String password,
			Object... parameters) {
		super(msg, parameters);
		this.user = user;
		this.pass = password;
	}

	public WFRUserNotLogged(ExceptionMessage msg, String user, String password) {
		super(msg);
		this.user = user;
		this.pass = password;
	}

	/**
	 * Obtem o usuário que estava tentando fazer login quando a exceção foi lançada
	 * @return Retorna o usuário que estava tentando fazer login quando a exceção foi lançada
	 */
	public String getUser() {
		return this.user;
	}

	/**
	 * Obtem a senha de usuário usada para fazer login quando a exceção foi lançada
	 * @return Retorna a senha de usuário usada para fazer login quando a exceção foi lançada
	 */
	public String getPassword() {
		return this.pass;
	}
	
	/**
	 * Obtem a mensage de exceção válida para exibição para o usuário final
	 * @param msg
	 * @return Retorna a mensagem de exceção válida para exibição para o usuário final
	 */
	private String getExceptionMessage(String msg, Resources resources) {
		if (msg == null || msg.trim().length() == 0) {
			msg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
		} else {
			msg = Functions.handleUserErrorMessage(msg);
		}
		return msg;
	}	
	
	/**
	 * Obtem a mensagem para exibição da exceção no formato valido para exibição
	 * ao usuário final
	 * @return Retorna a mensagem de exceção para exibição no formato valido
	 *         para exibição ao usuário final
	 */
	@Override
	public String getShowMessage(Resources resources, boolean showCauseMessageIfExists) {
		String msgToShow;
		StringBuilder sb = new StringBuilder();
		if (message != null && message != ExceptionMessage.LABEL_EMPTY_STRING) {
			if (parameters != null) {
				if (localizeParameters) {
					Object[] parameters = new Object[this.parameters.length];
					for (int i = 0; i < this.parameters.length; i++) {
						parameters[i] = resources.getString(((String) this.parameters[i]));
					}
					msgToShow = resources.getString(message, parameters);
				} else {
					msgToShow = resources.getString(message, parameters);
				}
			}
			else {
				msgToShow = resources.getString(message);
			}
			sb.append(msgToShow);
			if (msgToShow.length() == 0) {
				sb.append("\n").append(getExceptionMessage(this.getMessage(), resources));
			}
			if (showCauseMessageIfExists)
				sb.append("\n").append(this.getCauseMessage());
		}
		else if (getCause() != null) {
			Throwable ct = getCause();
			if (ct instanceof WebrunException) {
				sb.append(((WebrunException) ct).getShowMessage(resources, showCauseMessageIfExists));
			}
			else {
				if (getCauseMessage() != null) {
					sb.append(getCauseMessage());
				} 
			}
		}
		else if (getMessage() != null) {
			sb.append(getMessage());
		}		
		return sb.toString();
	}

}
