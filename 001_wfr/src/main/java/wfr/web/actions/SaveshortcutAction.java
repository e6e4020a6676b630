/*
 * Builds a WFRShortcut from request parameters and stores it through the HTML interface's shortcut
 * holder. The description and link are HTML-escaped before storing. For non-SISTEMA types a code
 * is extracted from the link with codePattern, and the image source is narrowed with
 * shortcutPattern. Both patterns are compiled once for the class.
 */
package wfr.web.actions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRShortcut;
import wfr.com.WFRShortcutType;
import wfr.util.Functions;
import wfr.web.Action;

public class SaveshortcutAction extends Action {
	private static final long serialVersionUID = -9126428504370156909L;
	private static final Pattern codePattern = Pattern.compile(a.a("")),
			shortcutPattern = Pattern.compile(a.a(""));
	
	public SaveshortcutAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) 
		throws Exception {
		super(request, response, context);
	}
	
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}	

	protected void execute() throws Exception {
		String shortcutId = getParameter(a.a(""));
		String shortcutType = getParameter(a.a(""));
		String left = getParameter(a.a(""));
		String top = getParameter(a.a("")); 
		String image = getParameter(a.a(""));
		String description = getParameter(a.a(""));
		String link = getParameter(a.a(""));
		boolean manager = getBooleanParameter(a.a(""));
		WFRShortcut shortcut = new WFRShortcut();		
		shortcut.setId(shortcutId);
		// Enum.valueOf needs the exact constant name: an unknown name throws
		// IllegalArgumentException and a missing parameter throws NullPointerException.
		shortcut.setType(Enum.valueOf(WFRShortcutType.class, shortcutType));
		shortcut.setPositionLeft(left);
		shortcut.setPositionTop(top);
		shortcut.setImageSource(image);
		shortcut.setDescription(Functions.stringToHTMLString(description));
		shortcut.setLink(Functions.stringToHTMLString(link));
		shortcut.setForManager(manager);
		if (shortcut.getType() != WFRShortcutType.SISTEMA) {
			// Uses the raw link, not the escaped copy stored above; the split must yield at least
			// two pieces, otherwise chunks[1] throws ArrayIndexOutOfBoundsException.
			String[] chunks = link.split(a.a(""));
			String value = chunks[1];
			Matcher codeMatcher = codePattern.matcher(value);
			// The code stays unset when the pattern finds no match.
			if (codeMatcher.find())
				shortcut.setCode(codeMatcher.group(1));
		}
		// When the pattern matches, its second group replaces the whole image source; otherwise
		// the parameter value is kept.
		Matcher shortcutMatcher = shortcutPattern.matcher(shortcut.getImageSource());
		if (shortcutMatcher.find())
			shortcut.setImageSource(shortcutMatcher.group(2));
		// Runs only after every field has been set, so the holder receives the fully built
		// shortcut.
		htmlInterface.getShortcut().set(shortcut);
	}
}
