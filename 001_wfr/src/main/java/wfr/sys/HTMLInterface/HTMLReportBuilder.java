/*
 * Writes a report page for a form, built on HTMLForm. design outputs the page head, skin and
 * imports, then prepares components. It adds a permission block only under AccessType.PERMISSION,
 * then lays out the form's elements once per record through designElementsInto. designOnload
 * writes the load-time actions, the collected errors and the onLoad lines. designComponentsSearch
 * writes a search page instead, with one element per search field stacked vertically. reportHeight
 * grows while records are laid out and is printed after the onload script.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;

/**
 * Each constructor passes its arguments through to the matching HTMLForm constructor, adding null
 * as the final argument.
 */
public class HTMLReportBuilder extends HTMLForm {
    public HTMLReportBuilder(HTMLInterface ihtml, WFRSystem system, String id, WFRData data, PrintWriter aout,
        String filter, boolean menu, boolean reload, boolean forceReload) throws Exception {
      super(ihtml, system, id, data, aout, filter, menu,
            reload, forceReload, null);
    }

    public void design() throws Exception {
		createElements();
        out.println("");
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));

        out.println(a.a("") + form.getDescription() +
                    a.a(""));
        out.println(a.a("") + Settings.CHARSET + a.a(""));
        designImports();
		out.println(a.a("") + htmli.getSkin().getCss() + a.a(""));
        out.println(a.a("") + htmli.getSkin().getDir() +
                    a.a(""));
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + sys.getCode() + a.a(""));
        out.println(a.a("") + id + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
		prepareComponents();
        out.println(a.a(""));
        out.println(a.a("") + htmli.getSkin().getDir() +
                    a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.print(a.a("") + form.getWidth() +
                  a.a("") + form.getHeight() + a.a(""));
        out.println(a.a(""));
        out.println("");
        // The permission block repeats the system code, form code, size and description.
        if (access == AccessType.PERMISSION) {
        	out.print(a.a(""));
        	out.print(sys.getCode() + a.a("") + form.getCodeStr() +
        			a.a("") + form.getWidth() + a.a("") + form.getHeight() + a.a(""));
	        out.println(form.getDescription() + a.a(""));
	        out.println(a.a(""));
        }

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

        // Elements are placed before designOnload, so the onLoad entries they add are written by
        // that call.
        java.util.List elementList = getElements();
        designElementsInto(a.a(""), elementList);

        designOnload();
        out.println(a.a("") + reportHeight);
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

    }
    /**
     * Grows by the form height for every record after the first in designElementsInto.
     */
    protected int reportHeight;
    /**
     * Writes two action lists around the error list and the onLoad lines. Errors come from the
     * form, each subform and each element. HTMLError entries are formatted with the resources, and
     * other entries use their toString text.
     */
    public void designOnload()
        throws Exception {
    	out.println(a.a(""));
    	Iterator actions =
  			action.getAction(a.a("")).iterator();

  		String onLoadLine;
  		while (actions.hasNext()) {
  			onLoadLine = (String)actions.next();
  			out.println("  " + onLoadLine + a.a(""));
  		}
        out.println(a.a("") +
                    Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME)) +
                    a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        ArrayList errors = new ArrayList();
        errors.addAll(form.getErrors());
        for (int i = 0; i < form.getSubForms().size(); i++)
            errors.addAll(form.getSubForms().get(i).getErrors());
        for (int i = 0; i < elements.size(); i++)
            errors.addAll(elements.get(i).getErrors());
        errors.trimToSize();
        out.println(a.a(""));
        Iterator it = errors.iterator();
        Object error;
        while (it.hasNext()) {
            error = it.next();
            if (error instanceof HTMLError)
                out.println("  " + Functions.getInteractionErrorMessage(
                                               (HTMLError)error, this.resources));
            else
                out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
        }
        out.println(a.a(""));
        out.println(a.a(""));
        // This extra line appears only when at least one error was collected.
        if (errors.size() > 0)
            out.println(a.a(""));
        out.println(a.a(""));
    	it = onLoad.iterator();
        String line;
        while (it.hasNext()) {
            line = (String)it.next();
            out.println("  " + line + a.a(""));
        }
        out.println(a.a(""));
    	out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

      	actions = action.getAction(a.a("")).iterator();
  		while (actions.hasNext()) {
  			onLoadLine = (String)actions.next();
  			out.println("  " + onLoadLine + a.a(""));
  		}
  		out.println(a.a(""));
    }

    public HTMLReportBuilder(HTMLInterface ihtml, WFRSystem system, String id, String comID,
            WFRData data, PrintWriter aout,
            Criteria criteria, boolean reloadData) throws Exception {
        super(ihtml, system, id, comID, data, aout, criteria,
              reloadData, null);
    }
    public HTMLReportBuilder(HTMLInterface ihtml, WFRSystem system, String id, WFRData data, PrintWriter aout,
            boolean menu, boolean reload) throws Exception {
        super(ihtml, system, id, data, aout, menu, reload, null);
    }
    /**
     * Each search field uses the first component bound to its field, so the list from
     * getComponentsByField2 must not be empty, or get(0) throws.
     */
    public void designComponentsSearch() throws Exception {
        java.util.List searchFields = form.getSearchFields();
        WFRMetaData metaData;
        HTMLElement element;
        WFRComponent comp;
        int y = 20;
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + form.getDescription() +
                    a.a(""));
        out.println(a.a("") + Settings.CHARSET + a.a(""));
        designImports();
        out.println(a.a("") + htmli.getSkin().getCss() + a.a(""));
        out.println(a.a("") + htmli.getSkin().getDir() +
                    a.a(""));
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + sys.getCode() + a.a(""));
        out.println(a.a("") + id + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
		prepareComponents();
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        designOnload();
        // Elements go at x 2, starting at y 20, each placed 50 below the previous one's height.
        // With heights of 20, they land at 20, 90 and 160.
        for (int i = 0; i < searchFields.size(); i++) {
            metaData = (WFRMetaData)searchFields.get(i);
            comp = form.getComponentsByField2(metaData.getField()).get(0);
            element = HTMLElementFactory.getInstance(htmli, data, comp, sys, rs, out);
            element.setX(2);
            element.setY(y);
            element.setValue("");
            element.setDiv(a.a(""));
            element.report = false;
            element.designJs(false);
            out.println(a.a("") + element.getComponent().getCode() +
            		    a.a(""));
            // Labels and hidden elements get no second line, the one carrying the inverted
            // required flag.
            if (!(element instanceof HTMLLabel) && !(element instanceof HTMLHidden))
            out.println(a.a("") +
            element.getComponent().getCode() + a.a("") + !element.getComponent().isRequired() + a.a(""));
            y += element.getHeight() + 50;
        }
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
    }
    /**
     * Runs one pass per record, starting with this.first() and repeating while this.next() is
     * true. Each pass after the first adds the form height to every element's current Y, so shifts
     * accumulate. With height 300, an element at 10 is drawn at 10, 310, then 610.
     */
    public void designElementsInto(String into, List<HTMLElement> elementList) throws Exception {
        HTMLElement element;
    	int adder = 0;
        boolean first = true;
        this.first();
        do {
    		if (first) {
    			adder = 0;
    			first = false;
    		}
    		else {
    			// each further record is placed one form height lower
    			adder = form.getHeight();
                reportHeight += form.getHeight();
    		}
            for (Iterator it = elementList.iterator(); it.hasNext();) {
                element = (HTMLElement)it.next();
                element.setReport(true);
                element.setDiv(into);
                element.setY(element.getY() + adder);
                element.designJsComponent();
                addOnLoad(element);
            }
        }
        while (this.next());
    }
 }
