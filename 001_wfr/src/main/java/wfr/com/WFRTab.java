/*
 * Holds a tab's label, its sort position and the components added to it. Label and position are
 * both parsed from one name string, and tabs sort by that position.
 */
package wfr.com;

import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

public class WFRTab implements Comparable<WFRTab> {
	
	private boolean searchTab = false;
	
	public boolean isSearchTab() {
		return searchTab;
	}
	
	public WFRTab(String name, Resources r) {
		this(name, r, false);
	}
	
	public WFRTab(String name, Resources r, boolean searchTab) {
		this.searchTab = searchTab;
		try
		{
		   if (name == null || name.length() == 0)
		   {
		       this.name = r.getString(ExceptionMessage.LABEL_INSERT);
		       order = 0;
		   }
		   else
		   {
			   // The name needs a two-digit prefix and one separator character. For example,
			   // "02-General" gives order 2 and name "General".
			   this.name = name.substring(3, name.length()).trim();
			   order = new Integer(name.substring(0, 2));
		   } 
		}
		catch (Exception e) 
		{
			// A name shorter than three characters or with a non-numeric prefix falls back to the
			// insert label with order 0, the same as an empty name.
			this.name = r.getString(ExceptionMessage.LABEL_INSERT);
			order = 0;
		}
		components = new ArrayList<WFRComponent>();
		this.name = this.name.replaceAll(a.a(""), "");
	}
	
	private Integer order;
	
	public Integer getOrder()
	{
		return order;
	}
	
	/**
	 * Sorts ascending by the parsed order, so tabs with equal prefixes compare as 0.
	 */
	public int compareTo(WFRTab arg0) 
	{
		return order.compareTo(arg0.getOrder());
	}

	private String name;
	private List<WFRComponent> components;
	
	public List<WFRComponent> getComponents() {
		return components;
	}
	public void addComponent(WFRComponent component)
	{
		components.add(component);
	}
	public String getName() {
		return name;
	}
}
