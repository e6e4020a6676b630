/*
 * Specializes the shared database metadata: once a connection is attached it fills inherited SQL
 * settings and a concatenation flag from configuration, and it answers every stored-procedure
 * query with no procedure and no input or output fields.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

import wfr.util.Functions;

public class DBProgressMetadata extends DBMetadata {
	
	private static final long serialVersionUID = -6292287386896242451L;
	
	@Override
	public void setConnection(DBConnection dbcon) {
		super.setConnection(dbcon);
		checkSQLCommand = getConfig(a.a(""), a.a(""));
		concatOpr =  getConfig(a.a(""), a.a(""));
		upperFunctionStart = getConfig(a.a(""));
		upperFunctionEnd = getConfig(a.a(""));
		concatIsOperator = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
	}

	@Override
	public boolean procedureExists(String procName) {
		return false;
	}
	
	@Override
	public List<String> procedureINFields(String procName) {
		return Collections.emptyList();		
	}
	
	@Override
	public List<String> procedureOUTFields(String procName) {
		return Collections.emptyList();
	}

}
