/*
 * Declares the single export step, run with the system and a database connection; any failure is
 * thrown to the caller.
 */
package wfr.rules;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;

/**
 * Publica as regras web service do sistema; chamado ao fim da carga do sistema
 * (WFRSystem.WEBSERVICE_EXPORTER).
 */
public interface WebServiceExporterFactoryInterface {

	public void export(WFRSystem sys, DBConnection db) throws Exception;
}
