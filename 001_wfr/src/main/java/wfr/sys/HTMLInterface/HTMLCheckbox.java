/*
 * Renders a checkbox component as script lines, both standalone and inside grids. Its stored value
 * is trimmed and compared case-insensitively with the component's check and uncheck values to get
 * a tri-state code. A system advanced property read in the constructor decides whether grid cells
 * also carry a click-and-change command.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLCheckbox extends HTMLElement {
	private static final long serialVersionUID = 2769074306566322486L;
	/**
	 * Read once at construction from a system advanced property; when true, grid cells carry an
	 * event command.
	 */
	boolean executeEventsOnGrid;

	public HTMLCheckbox(HTMLInterface htmlInterface, WFRData wfrData,WFRSystem system,
			WFRComponent com,ResultSet rs, PrintWriter out) throws Exception {
		super(htmlInterface, wfrData,system,com,rs, out);
		executeEventsOnGrid = Functions.stringToBoolean( 
				system.getAdvancedProperty(a.a(""), ""));
	}

	@Override
	public String getOldShowValue() {
		// Trimming here and in getShowValue lets whitespace around stored values still match the
		// check and uncheck values.
		return super.getOldShowValue().trim();
	}

	@Override
	public String getGridShowValue(HTMLElement actComponent,int row, int document_row) {

		// 1 = checked, 0 = unchecked, 2 = neither value matched
		int intValue = 2;

		// The check value is tested first, so if both properties are equal a match gives 1; e.g.
		// check S, uncheck N and stored value " n " trims to n and gives 0.
		if(com_2.getProperty(ComponentProperty.VALOR_CHECK).equalsIgnoreCase(this.getShowValue())){
			intValue = 1;
		}else if(com_2.getProperty(ComponentProperty.VALOR_UNCHECK).equalsIgnoreCase(this.getShowValue())){
			intValue = 0;
		}

		String cmd_click_change="";

		if(executeEventsOnGrid){
			cmd_click_change=a.a("")+actComponent.getComponent().getCode()+a.a("")+this.com_2.getCode()+a.a("")+row+a.a("")+document_row+a.a("");
		}

		return a.a("")+actComponent.getComponent().getCode()+a.a("")+
				intValue+a.a("")+
				a.a("")+Functions.stringToJs(com_2.getProperty(ComponentProperty.VALOR_CHECK))+a.a("")
				+a.a("")+Functions.stringToJs(com_2.getProperty(ComponentProperty.VALOR_UNCHECK))+a.a("")
				+this.com_2.getCode()+a.a("")
				+this.getRow()+a.a("")
				+this.getGridJSONProperties()
				+cmd_click_change+a.a("");
	}


	@Override
	public String getShowValue() {

		return super.getShowValue().trim();

	}

	public String getGridClickAndChangeCommand(HTMLElement actComponent,int row, int document_row,boolean addClick,boolean addChange) throws Exception{

		// The rule type is switched to 1 only while the two action lists are collected, then reset
		// to the default before building the command.
		this.action.setExecuteRuleType(1);

		ArrayList<String> commands = new ArrayList<String>();

		commands.addAll(action.getAction(a.a("")));
		commands.addAll(action.getAction(a.a("")));

		commands.trimToSize();

		this.action.setExecuteRuleTypeAsDefault();

		return getGridCommand(actComponent, commands, row, document_row, addClick, addChange);

	}

	@Override
	public void innerHTML(WFRPrintWriter out,String extraParameter) throws Exception {
		// Only database-aware checkboxes print their value.
		if(this.com_2.isDBAware()){
			this.out.println(a.a("") + com_2.getCode() + a.a("") + this.getJsShowValue() + a.a(""));
		}

	}

	public String getGridClickAndChangeCommand(HTMLElement actComponent,int row, int document_row) throws Exception{
		// Includes both the click and the change parts.
		return this.getGridClickAndChangeCommand(actComponent, row, document_row, true, true);
	}


	public int getRow(){
		// Gives -1 when there is no result set or getRow throws; the exception is swallowed.
		int result =-1;
		try {
			if(rs!= null)
				result = rs.getRow();
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void designJsObject() throws Exception {
		
		// Builds the whole object line itself, without calling the superclass designJsObject.
		StringBuilder line = new StringBuilder();
		
		line.append(a.a("")).append(com_2.getCode()).append(a.a(""))
			.append(this.getClass().getSimpleName()).append(a.a(""));
		
		line.append(com_2.getForm().getSystem().getCode()).append(a.a(""));
		line.append(com_2.getForm().getCode()).append(a.a(""));
		
		line.append(com_2.getCode()).append(a.a(""));
		line.append(getX()).append(a.a(""));
		line.append(getY()).append(a.a(""));
		line.append(getWidth()).append(a.a(""));
		line.append(getHeight()).append(a.a(""));
		
		line.append(Functions.stringToJs(com_2.getDescription())).append(a.a(""));
		line.append(this.getJsShowValue()).append(a.a(""));
		// The check and uncheck values are appended as stored, without the stringToJs escaping
		// applied to the description.
		line.append(this.com_2.getProperty(ComponentProperty.VALOR_CHECK)).append(a.a(""));
		line.append(this.com_2.getProperty(ComponentProperty.VALOR_UNCHECK)).append(a.a(""));
				
		line.append(this.com_2.getStyleCss() + a.a(""));
		line.append(a.a(""));
		
		out.println(line);
		
	 }
}
