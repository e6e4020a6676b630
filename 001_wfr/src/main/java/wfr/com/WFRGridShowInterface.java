/*
 * Contract for items shown as grid columns: visibility, width, description, grid field name and
 * cloning.
 */
package wfr.com;

public interface WFRGridShowInterface {

	public int getGridWidth();
	public boolean getGridShow();
	public Object clone () throws CloneNotSupportedException;
	public void setGridShow (boolean show);
	public String getDescription();
	public void setGridWidth (int width);
	public String getGridField();

}
