/*
 * Writes the JavaScript that builds a menu tree, one printed line per visible menu entry, to the
 * wrapped writer. design walks the root entries and hands each enabled root that has submenus to
 * designSubFolders, which recurses into deeper levels. The shared counter indexMenu gives each
 * entry that has children a number that its children print as their parent index, and parentCode
 * carries the parent's code down each recursion. setAccess should be called before design, because
 * the access mode decides whether hidden or disabled entries are still written.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import unnamed.StringDecoder;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.util.Functions;

/**
 * Gera o código javascript da árvore de menus.
 */
public class HTMLTree {

	/**
	 * Next index to give an entry that has children; it starts at 1 and only grows, so indexes
	 * follow the order entries are printed.
	 */
	private int indexMenu = 1;
	private WFRSystem sys;
	/**
	 * Code of the entry whose children are being printed; empty for root entries.
	 */
	private String parentCode = "";
	private PrintWriter out;
	private HTMLInterface htmli;
	/**
	 * Null until setAccess is called, which behaves like any mode other than PERMISSION.
	 */
	private AccessType access;
	  
	/**
	 * Incremento de menus
	 * 
	 *
	 */
	@Deprecated
	private class Int {
	   /**
	    * Mutable counter, so one instance can be passed down the recursion and updated in place.
	    */
	   private int value;
	
	   public Int( int value ) {
	      this.value = value;
	   }  
	
	   @Deprecated
	   public int getValue() {
	      return value;
	   }
	   
	   @Deprecated
	   public void setValue( int value ) {
		      this.value = value;
		   }
	   
	   @Deprecated
	   public void inc() {
		      value++;
	   }
	}

	@Deprecated
	private void designSubFolders(List menuSubMenu, Int folderId, 
        boolean isRoot) throws Exception {
        boolean visible;
        boolean enabled;
        WFRMenuItem menuItem;
        WFRMenuReport menuReport;
        WFRMenuSeparator sep;
        folderId.inc();
        WFRMenu menu;
        WFRAccessPermission rights;
        // Parent index for every entry at this level: the index given to the entry that led here,
        // because its print step incremented indexMenu just before this call. For example, a root
        // printed as 1 leaves indexMenu at 2, so its children get faddr 1.
        int faddr =  indexMenu-1;
        // Saved so parentCode can be restored after each child's recursion and later siblings keep
        // this level's parent code.
        String fparent = this.parentCode;
		for(int i=0; i < menuSubMenu.size(); i++) {
			menu = (WFRMenu)menuSubMenu.get(i);
			// An entry whose trimmed description equals this decoded value takes the separator
			// branch.
			if ( menu.getDescription().trim().equals(StringDecoder.decode("")) ) {
				menu = new WFRMenuSeparator();
			}
			rights = menu.getPermission(htmli.getAcessUser(), sys.getAccess());
            visible = rights.getVisible();
            if (menu.getManager() && !htmli.isManager()) {
                visible = false;               
            }
            // Entries with an access mode are hidden unless access is PERMISSION.
            if (menu.getAccessMode() && access!=AccessType.PERMISSION) {
                visible = false;
            }
            boolean emptyGroup = false;
            // In PERMISSION mode every entry is written, whatever its visibility.
            if (visible || access == AccessType.PERMISSION ) {
                enabled = true;
                // Outside PERMISSION mode a disabled or read-only entry is still printed but
                // marked not enabled, which stops its children from being written.
                if ((!rights.getEnabled() || rights.getReadOnly())
                        && !(access==AccessType.PERMISSION)) {
                    enabled = false;
                }

                if (access == AccessType.PERMISSION) {
                    if (sys.getAccess().hasMenuRestrictions(menu.getCode()))
                        emptyGroup = false;
                }
				if ( menu instanceof WFRMenuItem ) {
					menuItem = (WFRMenuItem)menuSubMenu.get(i);
					if (menuItem.getSubMenus().size() == 0) {
						// Leaf: printed with only its parent index and gets no index of its own.
						out.println(StringDecoder.decode("") + faddr +
								StringDecoder.decode("") +
								Functions.stringToJs(menuItem.getDescription()) +
								StringDecoder.decode("") + 
								menuItem.getCode() +
								StringDecoder.decode("") +
								this.parentCode +StringDecoder.decode("") +
								Functions.stringToJs(menuItem.getDescription().replace(StringDecoder.decode(""),
										StringDecoder.decode(""))) +
								StringDecoder.decode(""));
					}
					else {
						// Entry with children: printed as indexMenu with parent faddr, then
						// indexMenu is advanced even if the entry is not enabled and its children
						// are skipped.
						out.println(StringDecoder.decode("") + indexMenu + StringDecoder.decode("")+ faddr +
								StringDecoder.decode("") +
								Functions.stringToJs(menuItem.getDescription()) +
								StringDecoder.decode("") + 
								menuItem.getCode() +
								StringDecoder.decode("") +
								this.parentCode +StringDecoder.decode("") +
								Functions.stringToJs(menuItem.getDescription().replace(StringDecoder.decode(""),
										StringDecoder.decode(""))) +
								StringDecoder.decode(""));
						indexMenu++;
					}
						
					if (menuItem.getSubMenus().size() > 0 && enabled) {
						this.parentCode = menuItem.getCode();
						designSubFolders(menuItem.getSubMenus(),folderId, false);
						// Restores the parent code after the recursive call so later siblings are
						// printed under this level's parent.
						this.parentCode = fparent;
					}
				}
				else if ( menu instanceof WFRMenuSeparator )
				{
					sep = (WFRMenuSeparator)menuSubMenu.get(i);
					out.println(StringDecoder.decode("") + faddr +
							StringDecoder.decode("") + sep.getCode() +
							StringDecoder.decode("") +
							this.parentCode + StringDecoder.decode(""));
					// Separators are followed by an extra fixed line.
					out.println(StringDecoder.decode(""));
				}
				else if ( menu instanceof WFRMenuReport )
				{
					menuReport = (WFRMenuReport)menuSubMenu.get(i);
					if (menuReport.getSubMenus().size() == 0) {
						out.println(StringDecoder.decode("") + faddr +
								StringDecoder.decode("") +
								Functions.stringToJs(menuReport.getDescription()) +
								StringDecoder.decode("") + 
								menuReport.getCode() +
								StringDecoder.decode("") +
								this.parentCode +StringDecoder.decode("") +
								Functions.stringToJs(menuReport.getDescription().replace(StringDecoder.decode(""),
										StringDecoder.decode(""))) +
								StringDecoder.decode(""));
						out.println(StringDecoder.decode(""));
					}
					else {
						out.println(StringDecoder.decode("") + indexMenu + StringDecoder.decode("")+ faddr +
								StringDecoder.decode("") +
								Functions.stringToJs(menuReport.getDescription()) +
								StringDecoder.decode("") + 
								menuReport.getCode() +
								StringDecoder.decode("") +
								this.parentCode +StringDecoder.decode("") +
								Functions.stringToJs(menuReport.getDescription().replace(StringDecoder.decode(""),
										StringDecoder.decode(""))) +
								StringDecoder.decode(""));
						indexMenu++;
					}
						
					if (menuReport.getSubMenus().size() > 0 && enabled) {
						this.parentCode = menuReport.getCode();
						designSubFolders(menuReport.getSubMenus(), folderId, false);
						this.parentCode = fparent;
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the given writer in a PrintWriter; access stays unset until setAccess.
	 */
	@Deprecated
	public HTMLTree(HTMLInterface htmli, WFRSystem sys, Writer out) {
		this.out = new PrintWriter(out);
		this.htmli = htmli;
		this.sys = sys;
	}
	
	/**
	 * Prints a fixed header, including the skin directory and system code, then one line per
	 * visible root entry, recursing into enabled roots with submenus, and a fixed footer.
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	/**
	 * Gera o codigo javascript que renderiza o menu em arvore.
	 * 
	 * @param rootFolder List
	 * @throws Exception Objeto Exception
	 */
	public void design(List rootFolder) throws Exception {
		WFRMenu		fld;
		Int ifolderId;
        boolean visible;
        boolean enabled;
        WFRAccessPermission rights;
		out.println("");
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + htmli.getSkin().getDir()
				+ StringDecoder.decode(""));
		out.println(StringDecoder.decode("")
				+ htmli.getSystem().getCode() + StringDecoder.decode(""));
		ifolderId = new Int(0);
		for(int i=0; i<rootFolder.size(); i++)
		{	
			// Reset for each root so roots always print an empty parent code, and so a value left
			// by a previous root's recursion is cleared.
			parentCode = "";
			fld = (WFRMenu)rootFolder.get(i);
			rights = fld.getPermission(htmli.getAcessUser(), sys.getAccess());
            visible = rights.getVisible();
            if (fld.getManager() && !htmli.isManager()) {
                visible = false;               
            }
            if (fld.getAccessMode() && access!=AccessType.PERMISSION) {
                visible = false;
            }
            if (visible || access == AccessType.PERMISSION ) {
                enabled = true;
                if ((!rights.getEnabled() || rights.getReadOnly())
                        && !(access==AccessType.PERMISSION)) {
                    enabled = false;
                }
				// Only enabled roots with submenus get an index and have their children written;
				// other roots use a template without an index.
				if ( fld.getSubMenus().size() > 0 && enabled ) {
					out.println(StringDecoder.decode("") + indexMenu + StringDecoder.decode("") +
							Functions.stringToJs(fld.getDescription()) + StringDecoder.decode("") + 
							fld.getCode() + StringDecoder.decode("") + this.parentCode + StringDecoder.decode("") +
							Functions.stringToJs(fld.getDescription().replace(StringDecoder.decode(""), 
									StringDecoder.decode(""))) + StringDecoder.decode(""));
					indexMenu++;
					this.parentCode = fld.getCode();
					designSubFolders(fld.getSubMenus(), ifolderId, true);
				}
				else
				{
					out.println(StringDecoder.decode("") +
							Functions.stringToJs(fld.getDescription()) + StringDecoder.decode("") + 
							fld.getCode() + StringDecoder.decode("") + this.parentCode + StringDecoder.decode("") +
							Functions.stringToJs(fld.getDescription().replace(StringDecoder.decode(""), 
									StringDecoder.decode(""))) + StringDecoder.decode(""));
				}
			}
		}
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		out.println("");
	}

	/**
	 * Choosing PERMISSION writes every entry and treats each as enabled; any other value applies
	 * the visibility and enabled rules.
	 */
	public void setAccess(AccessType access) {
		this.access = access;
	}
}
