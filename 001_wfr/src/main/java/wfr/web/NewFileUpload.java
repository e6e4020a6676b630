/*
 * Takes a multipart upload and prepares a column-layout screen for importing its contents into a
 * form's table. It loads the form named by the import type and turns the column names and type
 * names of its table's result set into Campo entries. It then reads the first uploaded file as
 * text and overlays start, end and mask values from an XStream configuration file in the config
 * directory. The columns, file text and parameters are stored as request attributes, and the
 * request is forwarded to a page. Any exception is only printed.
 */
package wfr.web;

import com.oreilly.servlet.MultipartRequest;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.importfile.Campo;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class NewFileUpload extends HttpServlet {

	private static final long serialVersionUID = -7528892880532551466L;

	protected void doPost(javax.servlet.http.HttpServletRequest request,
			javax.servlet.http.HttpServletResponse response)
			throws javax.servlet.ServletException, java.io.IOException {
		processRequest(request, response);
	}

	protected void doGet(javax.servlet.http.HttpServletRequest request,
			javax.servlet.http.HttpServletResponse response)
			throws javax.servlet.ServletException, java.io.IOException {
		processRequest(request, response);
	}

	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) {
		MultipartRequest multi;
		try {
			// Parsing the multipart body stores the uploaded files in the directory named by the
			// system property; parameters must then be read from multi, not from request.
			multi = new MultipartRequest(request, System.getProperty(a.a("")));

			Enumeration files = multi.getFileNames();

			String periodicidade = multi.getParameter(a.a(""));
			File file = null;
			String filename = "";
			String tipoImportacao = multi.getParameter(a.a(""));
			String nomeConfig = multi.getParameter(a.a(""));
			request.setAttribute(a.a(""), tipoImportacao);
			request.setAttribute(a.a(""), nomeConfig);

			HTMLInterface htmlAccess;

			htmlAccess = HTMLInterface.getInstance(request);
			// The access check runs only for systems using security version 1.
			if (htmlAccess.getSystem().isSecurityVersion1()) {
				htmlAccess.checkAccess(true);
			}
			WFRSystem system = htmlAccess.getSystem();
			WFRData data = htmlAccess.getData();
			WFRForm form = system.getForm(tipoImportacao, data.connection());

			form.getFieldsToUpdate();
			String nomeTabela = form.getTable();

			// Only the metadata of this result set is used. Each column becomes a Campo with start
			// and end 0 until the configuration overrides them.
			ResultSet res = data.connection()
					.getResultSet(a.a("") + nomeTabela);

			ResultSetMetaData rsm = res.getMetaData();

			List<Campo> campos = new ArrayList<Campo>();
			int qtdColumns = rsm.getColumnCount();
			Campo column;
			for (int i = 1; i <= qtdColumns; i++) {
				column = new Campo(rsm.getColumnName(i), 0, 0, rsm
						.getColumnTypeName(i));
				campos.add(column);
			}

			String conteudoArquivo = "";

			// Only the first uploaded file is read. With no file, file stays null and the
			// extension check below receives null, while the file name and content stay empty.
			if (files.hasMoreElements()) {
				String name = (String) files.nextElement();
				file = multi.getFile(name);
				StringBuffer fileContent = Functions
						.getFileContent(file.getAbsolutePath());
				conteudoArquivo = fileContent.toString();
				filename = file.getName();
			}

			system.getSecurityProperties().uploadValidateExtension(file);

			String configDir = WFRConfig.configDir();
			// The path combines the config name and import type.
			String configFile = configDir
					.concat(a.a("")
							+ nomeConfig + a.a("")
							+ tipoImportacao + a.a(""));
			// Canonical paths resolve ".." segments before the comparison. The added separator
			// keeps a sibling such as /cfg2/x from matching a config directory /cfg.
			if (!new File(configFile).getCanonicalPath().startsWith(
					new File(configDir).getCanonicalPath() + File.separator)) {
				throw new Exception("Import configuration is outside of the config folder: " + configFile);
			}
			String content = Functions.getFileContent(configFile)
					.toString();
			XStream xs = new XStream();
			// Adds Campo to the types XStream may create while reading the configuration.
			xs.allowTypes(new Class[] { Campo.class });

			// An empty configuration leaves every column at the defaults from the table metadata.
			if (content != null && !content.equals("")) {
				List<Campo> campos2 = (List<Campo>) xs.fromXML(content);

				// Columns are matched by exact, case-sensitive name, and configured names without
				// a table column are ignored. A start of 0 becomes 1, so a configured start 0, end
				// 10 yields start 1, end 10.
				for (Campo campoesp : campos2) {
					for (Campo campo : campos) {
						if (campo.getName().equals(campoesp.getName())) {
							if (campoesp.getInicio() == 0) {
								campo.setInicio(1);
							} else {
								campo.setInicio(campoesp.getInicio());
							}
							campo.setFim(campoesp.getFim());
							campo.setMascara(campoesp.getMascara());
						}
					}
				}
			}

			// These attributes are read by the page the request is forwarded to.
			request.setAttribute(
					a.a(""), filename);

			request.setAttribute(a.a(""), nomeTabela);
			request.setAttribute(a.a(""),
					periodicidade);

			request.setAttribute(a.a(""), campos);
			request.setAttribute(a.a(""), tipoImportacao);
			request.setAttribute(a.a(""), nomeConfig);
			request.setAttribute(a.a(""), conteudoArquivo);
			RequestDispatcher rd = request
					.getRequestDispatcher(a.a("")
							+ Settings.PAGES_EXTENSION);
			rd.forward(request, response);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
