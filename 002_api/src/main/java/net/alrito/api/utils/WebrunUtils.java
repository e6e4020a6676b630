package net.alrito.api.utils;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.alrito.api.AlriToException;
import net.alrito.api.licensing.ApiLicense;

import wfr.com.WFRSystem;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;

/**
 * Ferramenta de apoio para as tarefas que executam operações do Webrun a partir 
 * das rotinas HTML (servlets).
 * 
 *
 */
@SuppressWarnings("UnusedDeclaration")
public final class WebrunUtils {
	
	/**
	 * Executa uma regra do Webrun com os parâmetros informados.
	 */	
	public static Variant callRule(String system, String methodName, Variant[] parameters) throws AlriToException {
	  	WFRSystem sys;
	  	WFRData data = null;
	  	try {
			sys = WFRLoader.getWFR(system).getSystem(); 
		  	data = new WFRData(sys);
		  	
		  	// Rule output written to this writer stays in memory and is discarded. The request is
		  	// the one held in HTMLInterface.CURRENT_REQUEST.
		  	WFRRuleClient ruleClient = new WFRRuleClient(sys, data, new PrintWriter(new CharArrayWriter()), HTMLInterface.CURRENT_REQUEST.get());
		  			
		  	WFRRule rule = sys.getRuleManager().getRuleClass(methodName, ruleClient, data.connection(), new WFRFormData(), false);
		  	
		  	try {		
		  		// Commits on success. Any exception rolls back, is rethrown and is then wrapped in
		  		// AlriToException.
		  		data.connection().startTransactionIfNecessary();
				
		  		Variant result = rule.start(parameters);
		  		
				data.connection().commitTransaction();
			
				return result; 

			} catch (Exception e) {
				data.connection().rollbackTransaction();
				
				throw e;
			} 			
	  	} catch (Exception e) {
			throw new AlriToException(e);
		} finally {
	  		// data is closed on every path once it was created, failures included.
	  		if (data != null) {
	  			data.close();
	  		}
		}
	}	
	
	/**
	 * Informa se o sistema está autenticado - independentemente por meio do usuário/senha ou 
	 * outros meios de autenticação.
	 * 
	 * @param system	Código do sistema
	 * @return			true - Autenticado no sistema; false - Não autenticado. 
	 */
	public static boolean isAuthenticated(String system) {
		// The session key is "WFR" plus the system code, e.g. "WFRABC" for system ABC.
		// getSession() creates a session when none exists, and a missing entry means not
		// authenticated.
		HTMLInterface htmlInterface = (HTMLInterface) HTMLInterface.CURRENT_REQUEST.get().getSession().getAttribute("WFR" + system);
		
		return (htmlInterface != null) && htmlInterface.isAuthenticated();
	}
	
	
	/**
	 * Renderiza o componente solicitado pelo cliente no response indicado no contexto da 
	 * aplicação informada.
	 * 
	 * @param request 		Requisição cliente
	 * @param response		Resposta ao cliente
	 * @param application	Contexto da aplicação com os dados sobre o WebApp.
	 * @throws Exception 
	 */
	public static void renderComponent(HttpServletRequest request, HttpServletResponse response, 
			ServletContext application) throws Exception {	
		String componentName = request.getParameter("name");
		// The base folder is the directory holding the requested servlet path.
		String path = new File(application.getRealPath(request.getServletPath())).getParent();
		
		// A null name skips the check. Any other name must resolve inside that folder, so "../x"
		// is rejected.
		if (componentName != null && !isInsideFolder(new File(path), new File(path, componentName))) {
			throw new AlriToException("Componente inválido.");
		}
		
		ApiLicense.renderComponent(componentName, path, response.getOutputStream());
	}
	
	/**
	 * Informa se o arquivo indicado está contido na pasta base informada.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The added separator keeps /app/web from matching /app/web2/x. The base folder itself
		// also counts as inside.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
	/**
	 * Retorna o valor representativo da Variant como String, ou null, em caso da
	 * Variant possuir valor nulo.
	 * 
	 * @param value Variant
	 * @return	valor representativo da Variant como String, ou null, em caso da Variant possuir valor nulo.
	 */
	public static String getString(Variant value) {
		// value itself must not be null; only a Variant holding null yields null.
		return value.isNull() ? null : value.getString();
	}
	
}
