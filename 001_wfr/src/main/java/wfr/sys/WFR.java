/*
 * Holds the WFRSystem obtained from a WFREFile and returns it through getSystem; the one-argument
 * constructor calls extractSystem on the file before requesting the instance.
 */
package wfr.sys;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;

public class WFR {
	private WFRSystem sys;
	
	public WFR(WFREFile wfreFile, boolean simMode) throws Exception {
		sys = WFRSystem.getInstance(wfreFile, simMode, false);
	}
	
	public WFR(WFREFile wfreFile) throws Exception {
		wfreFile.extractSystem();
		sys = WFRSystem.getInstance(wfreFile);
	}
	
	public WFRSystem getSystem() { return sys; }
	
}
