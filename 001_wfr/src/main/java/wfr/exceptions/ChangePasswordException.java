/*
 * Signals a failed password change and carries the user, current password and new password of the
 * attempt, which stay empty strings unless one of the two credential constructors sets them.
 * getShowMessage builds the end-user text from the localized message, else from the cause, else
 * from the raw exception message, and calls getExceptionMessage when the localized text comes out
 * empty.
 */
package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

public class ChangePasswordException extends WebrunException {

	private static final long serialVersionUID = 792080059029109860L;

	private String user = "";

	private String password = "";

	private String newPassword = "";

	public ChangePasswordException(ExceptionMessage m) {
		super(m);
	}

	public ChangePasswordException(Throwable cause, ExceptionMessage m) {
		super(cause, m);
	}

	public ChangePasswordException(Throwable cause) {
		super(cause);
	}

	public ChangePasswordException(ExceptionMessage msg, String user,
			String password, String newPassword, Object... parameters) {
		super(msg, parameters);
		this.user = user;
		this.password = password;
		this.newPassword = newPassword;
	}

	public ChangePasswordException(ExceptionMessage msg, String user,
			String password, String newPassword) {
		super(msg);
		this.user = user;
		this.password = password;
		this.newPassword = newPassword;
	}

	/**
	 * Obtem a mensagem para exibição da exceção no formato valido para
	 * exibição ao usuário final
	 * @return Retorna a mensagem de exceção para exibição no formato valido
	 *         para exibição ao usuário final
	 */
	@Override
	public String getShowMessage(Resources resources,
			boolean showCauseMessageIfExists) {
		String msgToShow;
		StringBuilder sb = new StringBuilder();
		if (message != null && message != ExceptionMessage.LABEL_EMPTY_STRING) {
			if (parameters != null) {
				// Each parameter is used as a translation key, so every parameter must be a
				// String; the translations go into a local array that shadows the field, leaving
				// the stored parameters unchanged.
				if (localizeParameters) {
					// EXISTEM CASOS ONDE É NECESSÁRIO TRADUZIR OS PARÂMETROS
					// PASSADOS PARA UM TEXTO
					// E OS MESMOS SÃO PASSADOS COMO CHAVES DE TRADUÇÃO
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
			// Empty localized text is followed by the raw exception message, or by the
			// not-specified error text when that is blank.
			if (msgToShow.length() == 0) {
				sb.append("\n").append(
						getExceptionMessage(this.getMessage(), resources));
			}
			if (showCauseMessageIfExists)
				sb.append("\n").append(this.getCauseMessage());
		} else if (this.getCause() != null) {
			// With no usable message, a WebrunException cause renders itself with the same flag
			// and any other cause adds only its cause message; with no cause the raw message is
			// used, otherwise the result is empty.
			Throwable ct = this.getCause();
			if (ct instanceof WebrunException) {
				sb.append(((WebrunException) ct).getShowMessage(resources,
						showCauseMessageIfExists));
			} else {
				if (this.getCauseMessage() != null) {
					sb.append(this.getCauseMessage());
				}
			}
		} else if (this.getMessage() != null) {
			sb.append(this.getMessage());
		}
		return sb.toString();
	}

	public String getUser() {
		return this.user;
	}

	public String getPassword() {
		return this.password;
	}

	public String getNewPassword() {
		return this.newPassword;
	}
	
	/**
	 * Null or blank input becomes the localized not-specified error; other text goes through
	 * Functions.handleUserErrorMessage.
	 */
	private String getExceptionMessage(String msg, Resources resources) {
		if (msg == null || msg.trim().length() == 0) {
			msg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
		} else {
			msg = Functions.handleUserErrorMessage(msg);
		}
		return msg;
	}
}
