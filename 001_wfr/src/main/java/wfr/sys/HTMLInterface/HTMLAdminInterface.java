/*
 * Keeps the resources used to translate error messages for an administrator session and prints the
 * page that sends the browser to the administration logon.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.WFRLoader;
import wfr.util.JS;
import wfr.util.Resources;
import wfr.util.Settings;

/**
 * Sessão do administrador do servidor (páginas de administração).
 */
public class HTMLAdminInterface implements Serializable {

	private static final long serialVersionUID = 1L;

	private Resources resources;

	public HTMLAdminInterface(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Nada autentica um administrador: a página é sempre recusada.
	 */
	public void checkJSPAccess(Writer out) throws Exception {
		throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
	}

	/**
	 * Leva à página de logon da administração, com a mensagem do erro.
	 */
	public void designLogon(PrintWriter out, String auth, WFRUserNotLogged e) {
		String message = "";
		// Only when there is an error: the translated message is stored in the error messages
		// manager, and the value it returns is appended to the start page address.
		if (e != null)
			message = a.a("") + WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
		// Built from the pages extension, the auth text exactly as given, and the optional message
		// suffix.
		String startPage = a.a("") + Settings.PAGES_EXTENSION + a.a("") + auth + message;

		out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + startPage + a.a(""));
		out.println(a.a(""));
		out.println("");
	}
}
