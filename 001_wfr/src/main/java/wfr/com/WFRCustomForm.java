/*
 * A form that is only bound to a system and a code: it takes its resources from the system,
 * creates no properties or components (both hooks return null) and makes updateLog do nothing.
 */
package wfr.com;

import java.util.List;

import wfr.database.DBConnection;

public class WFRCustomForm extends WFRForm
{
	private static final long serialVersionUID = 5031870524615146789L ;

	public WFRCustomForm(WFRSystem sys, int formcode) throws Exception
	{
		this.sys = sys ;
		code = formcode ;
		// codeStr must match code, as the base form expects both set.
		codeStr = String.valueOf(code) ;
		resources = sys.getResources() ;
	}

	@Override
	protected WebrunProperties createFormProperties() throws Exception
	{
		return null ;
	}

	@Override
	public void updateLog(boolean updlog, DBConnection db) throws Exception
	{
	}
	
	@Override
	protected List<WFRComponent> createComponentsList() throws Exception
	{
		return null ;
	}
}
