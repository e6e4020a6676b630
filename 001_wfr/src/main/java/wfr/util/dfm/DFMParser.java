/*
 * Parses a text source into a tree of DFMObject nodes, each holding a type, a map of named string
 * properties and an ordered list of child nodes. load stores the source and calls parse, which
 * resets the cursor and recursively fills root through parseObject, while getValue and the smaller
 * get helpers read one value at a time. All reading shares the cursor fields source, parseIndex,
 * current and endOfParse, and only getNext advances them, so the helpers must be called in the
 * order the grammar expects. toString renders the tree back as indented text.
 */
package wfr.util.dfm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

public class DFMParser {
	/**
	 * Each expr constant is a regular expression that a single character must match for getToken
	 * or getBlanks to consume it.
	 */
	private static final String exprHexDigits = "";
	private static final String exprObject = "";
	private static final String exprDigits = "";
	private static final String exprSetValue = "";
	private static final String exprEqual = "";
	private static final String exprColon = "";
	private static final String exprIdentifier = "";
	private static final String exprPropertyIdentifier = "";
	private static final String exprBlankReturns = "";
	private static final String exprBlank = "";


	public class DFMParserException extends Exception {
		public DFMParserException(String text) {
			super(text);
		}

		private static final long serialVersionUID = 1027037629572429838L;
	}

	/**
	 * One parsed node; level is its depth (root 0, each child one more) and parent links back up,
	 * null for the root.
	 */
	public class DFMObject {
		private int level = 0;
		private String type = "";
		
		protected List<DFMObject> objects;
		protected Map<String, String> properties;
		private DFMObject parent = null;
		
		/**
		 * Builds the text form recursively: the header line is indented by level*2 indent units,
		 * each property one level deeper, then each child's own toString, then a closing line.
		 * Properties come out in HashMap order, not source order.
		 */
		public String toString() {
			StringBuilder tabs = new StringBuilder();
			for (int i = 0; i < level * 2; i++)
				tabs.append(a.a(""));
			StringBuilder tabs2 = new StringBuilder();
			for (int i = 0; i < (level + 1) * 2; i++)
				tabs2.append(a.a(""));
			
			StringBuilder res = new StringBuilder();
			res.append(tabs).append(a.a("")); //$NON-NLS-1$
			// A name stored under this key by parseObject is written before the type.
			String sname = properties.get(a.a("")); //$NON-NLS-1$
			if (sname != null) res.append(sname).append(a.a("")); //$NON-NLS-1$
			res.append(type + "\n"); //$NON-NLS-1$
			
			for (Iterator<String> iter = properties.keySet().iterator(); iter.hasNext();) {
				String pname = iter.next();
				String pval = properties.get(pname);
				res.append(tabs2).append(pname).append(a.a("")). //$NON-NLS-1$
					append(pval).append("\n"); //$NON-NLS-1$
			}
			for (Iterator<DFMObject> iter = objects.iterator(); iter.hasNext(); ) {
				DFMObject o = iter.next();
				res.append(o.toString()).append("\n"); //$NON-NLS-1$
			}
			res.append(tabs).append(a.a("")); //$NON-NLS-1$
			
			
			return (res.toString());
		}
		
		public DFMObject getParent() {
			return (this.parent);
		}
		
		public int getLevel() {
			return (this.level);
		}
		
		public DFMObject() {
			parent = null;
			level = 0;
			objects = new ArrayList<DFMObject>();
			properties = new HashMap<String, String>();
		}

		public String getProperty(String key) {
			return properties.get(key);
		}
	}

	/**
	 * Null until load has run, so getRoot and toString need a prior load.
	 */
	private DFMObject root;
	private String source;
	/**
	 * Index of current within source; current holds one character, and at the end endOfParse turns
	 * true while current keeps the last character read.
	 */
	private int parseIndex;
	private String current;
	private boolean endOfParse = false;


	public DFMObject getRoot() {
		return root;
	}

	public void load(String source) throws DFMParserException {
		this.source = source;
		parse();
	}


	/**
	 * source must hold at least one character, because substring(0, 1) is taken before any check.
	 * The first token must equal the expected keyword, or a DFMParserException carrying that token
	 * is thrown.
	 */
	private void parse() throws DFMParserException {
		endOfParse = false;
		root = new DFMObject();
		parseIndex = 0;
		current = source.substring(parseIndex, parseIndex + 1);
		getBlanks();
		String token = getToken(exprObject);
		if (!token.equals(a.a(""))) //$NON-NLS-1$
			throw new DFMParserException(a.a("")+token); //$NON-NLS-1$
		parseObject(root);
	}

	/**
	 * Reads the header: if no colon token follows the first word, that word is stored as a
	 * property and the next word becomes the type; otherwise the first word is the type.
	 */
	private void parseObject(DFMObject obj) throws DFMParserException {
		String token = getToken(exprPropertyIdentifier);
		String ptype = getToken(exprColon);
		if (ptype.equals("")) { //$NON-NLS-1$
			obj.properties.put(a.a(""), token); //$NON-NLS-1$
			obj.type = getToken(exprPropertyIdentifier);
		} else
			obj.type = token;

		// Each pass reads one entry: a token equal to the child keyword starts a nested DFMObject
		// one level deeper and recurses; any other token except the closing keyword is a property
		// name that must be followed by the equals token and a value; the closing keyword ends
		// this object. A repeated property name overwrites the earlier value.
		do {
			boolean goBack = true;
			token = getToken(exprPropertyIdentifier);
			if (token.equals(a.a(""))) { //$NON-NLS-1$
				DFMObject o = new DFMObject();
				o.parent = obj;
				o.level = obj.level + 1;
				obj.objects.add(o);
				parseObject(o);
			} else if (!token.equals(a.a(""))) { //$NON-NLS-1$
				String pname = token;
				if (!getToken(exprEqual).equals("")) //$NON-NLS-1$
					throw new DFMParserException(a.a("")+parseIndex);
				String pval = getValue();
				obj.properties.put(pname, pval);
				goBack = true;
			} else
				goBack = false;
			
			if (endOfParse || !goBack)
				return;
		} while (true);
	}

	/**
	 * Chooses the value kind from the first non-blank character; if no branch matches, null is
	 * returned and stored as the property value.
	 */
	private String getValue() {
		String res = null;
		getBlanks();
		if (current.matches(a.a(""))) { // next token is an identifier
			res = getToken(exprIdentifier);
		} else if (current.matches(a.a(""))) { // next is a digit
			res = getToken(exprDigits);
		} else if (current.matches(a.a(""))) { // is a string
			res = getString(false);
		} else if (current.equals("")) { // binary data (hex digits)
			getNext(); // skips the opening delimiter
			res = getToken(exprHexDigits);
			getNext(); // skips the closing delimiter
		} else if (current.equals(a.a(""))) { // this is a set
			getNext(); // skips the opening delimiter
			getBlanks();
			if (current.matches(a.a(""))) // search string inside set
				res = getString(true);
			else // should search integers inside set
				res = getIntegers();
			getNext(); // skips the closing delimiter
		} else if (current.equals(a.a(""))) { // list of digits
			getNext(); // skips the opening delimiter
			res = "";
			int last = -1;
			// The parseIndex != last guard ends the loop when a pass consumes nothing, so stray
			// characters or the end of input cannot loop forever. Example: digits 1, 2 and 3 give
			// "1 2 3".
			while (!current.equals(a.a("")) && parseIndex != last) { // get list of integer separated by spaces, until nothing more is read
				last = parseIndex;
				getBlanks();
				res += (res.length() > 0 ? " " : "") + getToken(exprDigits);
			}
			getNext(); // skips the closing delimiter
		}
		
		return (res);
	}

	/**
	 * Joins consecutive digit tokens with the separator literal, stopping at the first character
	 * that does not start a number.
	 */
	private String getIntegers() {
		StringBuilder res = new StringBuilder();
		boolean first = true;
		while (current.matches(a.a("")) && !endOfParse) {
			if (first)
				first = false;
			else
				res.append(a.a("")); //$NON-NLS-1$
			res.append(getToken(exprDigits));
			getBlanks();
		}
		return (res.toString());
	}

	/**
	 * Concatenates quoted pieces and escaped characters. With multi true, consecutive pieces are
	 * joined by "\r\n" unless the joining character between them reset sepChar, so pieces "a" and
	 * "b" give "a\r\nb" when only blanks separate them but "ab" when the joining character stands
	 * between them.
	 */
	private String getString(boolean multi) {
		StringBuilder res = new StringBuilder();
		boolean sepChar = false;

		while (current.matches(a.a("")) && !endOfParse) {
			if (multi && sepChar)
				res.append("\r\n"); //$NON-NLS-1$
			sepChar = true;
			
			if (current.equals(a.a("")))
				res.append(getQuotedString());
			else if (current.equals(""))
				res.append(getEscapedChar());
			getBlanks();
			if (current.equals(a.a(""))) {
				sepChar = false;
				getNext();
				getBlanks();
			}
		}
		return (res.toString());
	}

	/**
	 * Skips the marker and turns the decimal digits into a char code, so digits 65 yield "A"; with
	 * no digits, Integer.parseInt throws NumberFormatException.
	 */
	private String getEscapedChar() {
		getNext();
		return String.valueOf((char) Integer.parseInt(getToken(exprDigits)));
	}

	/**
	 * Collects characters up to the closing delimiter; if another delimiter follows at once, one
	 * is kept as text and reading continues by recursion, so ab, a doubled delimiter, then cd ends
	 * as ab, one delimiter, cd.
	 */
	private String getQuotedString() {
		StringBuilder res = new StringBuilder();
		getNext(); // skips the opening delimiter
		while (!current.equals(a.a("")) && !endOfParse) {
			res.append(current);
			getNext();
		}
		String delimiter = current;
		getNext();
		if (!endOfParse && current.equals(delimiter)) // a doubled delimiter stands for the delimiter itself
			res.append(delimiter).append(getQuotedString());
		return (res.toString());
	}

	/**
	 * Skips blanks first, then gathers the longest run of characters that each match sep; it
	 * returns an empty string when the first one does not match, which callers treat as "not
	 * present".
	 */
	private String getToken(String sep) {
		getBlanks();
		StringBuilder rtn = new StringBuilder();
		while (current.matches(sep) && !endOfParse) {
			rtn.append(current);
			getNext();
		}
		return (rtn.toString());
	}

	private void getBlanks() { // consume all the blank chars
		while (current.matches(exprBlank) && !endOfParse) {
			getNext();
		}
	}

	/**
	 * The only place the cursor advances; past the last character it sets endOfParse instead of
	 * reading beyond source.
	 */
	private void getNext() {
		parseIndex++;
		if (parseIndex < this.source.length())
			current = this.source.substring(parseIndex, parseIndex + 1);
		else
			endOfParse = true;
	}

	public DFMParser() {
		parseIndex = 0;
		current = ""; //$NON-NLS-1$
		source = ""; //$NON-NLS-1$
	}
	
	/**
	 * Parses at once, so a malformed source makes construction throw DFMParserException.
	 */
	public DFMParser(String content) throws DFMParserException {
		parseIndex = 0;
		current = ""; //$NON-NLS-1$
		source = ""; //$NON-NLS-1$
		load(content);
	}

	@Override
	public String toString() {
		return (root.toString());
	}
}
