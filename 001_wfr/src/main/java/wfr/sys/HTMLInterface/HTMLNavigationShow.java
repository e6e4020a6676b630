/*
 * Callbacks that HTMLNavigation uses to draw a page: showResultsTop once, showResult for each row,
 * then showResultsDown.
 */
package wfr.sys.HTMLInterface;

import java.sql.ResultSet;
import java.util.List;

public interface HTMLNavigationShow {
	public void showResultsTop() throws Exception;
	public void showResult(ResultSet rs) throws Exception;
	public void showResultsDown() throws Exception;
	public ResultSet getNavigationResultSet() throws Exception;
	public void navigateResults(String action, boolean exporta, boolean imprime) throws Exception;
	public boolean searchResults(List<String> names, List<String> values, List<String> types, boolean exporta, boolean imprime)
	throws Exception;
}
