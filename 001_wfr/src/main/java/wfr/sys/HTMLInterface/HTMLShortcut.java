/*
 * Keeps the user's shortcuts in a list in insertion order, where set either replaces an entry in
 * place or appends a new one.
 */
package wfr.sys.HTMLInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wfr.com.WFRShortcut;

/**
 * Atalhos da área de trabalho do usuário: um atalho com o mesmo id substitui o anterior.
 */
public class HTMLShortcut implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<WFRShortcut> shortcuts = new ArrayList<WFRShortcut>();

	public void set(WFRShortcut shortcut) {
		// List.indexOf matches through WFRShortcut.equals, so that method decides what counts as
		// the same shortcut; a replaced shortcut keeps its position.
		int i = shortcuts.indexOf(shortcut);
		if (i >= 0)
			shortcuts.set(i, shortcut);
		else
			shortcuts.add(shortcut);
	}
}
