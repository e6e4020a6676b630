/*
 * For reloadable systems, builds each rule listed as a web service through the rule manager, one
 * at a time.
 */
package wfr.rules;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.util.Logger;

/**
 * Exportador padrao: prepara as regras servidor listadas na propriedade
 * WEB_SERVICES do sistema, compilando cada uma nos sistemas recarregaveis.
 */
public class WebServiceExporter implements WebServiceExporterFactoryInterface {

	private static Logger logger = Logger.getLogger(WebServiceExporter.class);

	@Override
	public void export(WFRSystem sys, DBConnection db) throws Exception {
		// Other systems export nothing.
		if (sys.isReloadable()) {
			for (String rule : sys.getWebServicesRules()) {
				try {
					sys.getRuleManager().create(db, rule, "", true, true, false, false, true);
				} catch (Exception e) {
					// A failing rule is logged and the next one still runs.
					logger.error("SYSTEM", sys.getCode(), e.getMessage(), e);
				}
			}
		}
	}
}
