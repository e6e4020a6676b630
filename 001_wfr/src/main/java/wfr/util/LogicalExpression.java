/*
 * Scans an expression once at construction and keeps, as its variables, the identifiers that are
 * not operator words.
 */
package wfr.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A logical expression over field names, such as a grid's conditional colour.
 */
public class LogicalExpression {

	/**
	 * Quoted strings and tokens starting with a digit are matched so their contents are consumed
	 * and never taken as names; e.g. in A = 'B and C' OR D1.X > 2 the names are A and D1.X.
	 */
	private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|\\d[\\w.]*|[A-Za-z_][\\w.]*");

	private static final List<String> OPERATORS = Arrays.asList("AND", "OR", "NOT", "IS", "NULL", "TRUE", "FALSE");

	private String[] variableNames;

	public LogicalExpression(String expression) {
		Set<String> names = new LinkedHashSet<String>();
		Matcher m = TOKEN.matcher(expression);
		while (m.find()) {
			String token = m.group();
			char first = token.charAt(0);
			// Operator words are compared in upper case, so "and" or "Or" are skipped too; names
			// keep their own case, and the set drops exact repeats only, so A and a both stay.
			if ((Character.isLetter(first) || first == '_') && !OPERATORS.contains(token.toUpperCase()))
				names.add(token);
		}
		variableNames = names.toArray(new String[names.size()]);
	}

	/**
	 * @return the names of the variables, each once, in the order they appear
	 */
	public String[] variableNames() {
		return variableNames;
	}
}
