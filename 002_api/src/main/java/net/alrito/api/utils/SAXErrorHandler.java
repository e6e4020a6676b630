package net.alrito.api.utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Acumula os erros (<i>error</i>) encontrados no documento validado para posterior 
 * exibição de todas as inconsistências; avisos são ignorados e o tipo de erro 
 * <i>fatal error</i> interrompe a validação. 
 *
 */
public class SAXErrorHandler implements ErrorHandler {
	/**
	 * Use one instance per validation run: errors accumulate and are never cleared.
	 */
	private List<SAXParseException> exceptions = new ArrayList<SAXParseException>();

	/**
	 * Warnings are dropped and never reach getMessages.
	 */
	public void warning(SAXParseException exception) throws SAXException {
	
	}

	public void error(SAXParseException exception) throws SAXException {		
		exceptions.add(exception);
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		// Rethrowing stops the validator at the first fatal error.
		throw exception;
	}
	
	/**
	 * Informa se houve erro no conteúdo validado.
	 * 
	 * @return true somente se o documento validado contiver erros acumulados conforme o tipo de erro 'error'
	 */
	public boolean hasErrors() {
		return !exceptions.isEmpty();
	}
	
	/**
	 * Obtém os erros encontrados durante a validação.
	 * 
	 * @return Lista de erros encontrados no documento.
	 */
	public String getMessages() {
		StringBuilder messages = new StringBuilder();
		for (SAXParseException exception : exceptions) {
			// Each message ends with CRLF, the last one included.
			messages.append(exception.getLocalizedMessage() + "\r\n");
		}
		
		return messages.toString();
	}	
}
