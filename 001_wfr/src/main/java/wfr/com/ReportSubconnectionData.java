/*
 * Builds one download-URL string that lists every subconnection of a system. Each name is paired
 * with a request URL for its report file in the memory-report subconnection folder. This class
 * writes no files, so its subconnection list is empty and deletion does nothing.
 */
package wfr.com;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;

public class ReportSubconnectionData{
	protected WFRSystem	system;
	protected String	downloadURL;
	
	ReportSubconnectionData(HTMLInterface htmlInterface){
		this(htmlInterface.getSystem());
	}

	ReportSubconnectionData(WFRSystem sys){
		this.system=sys;
	}

	public List<String> getSubconnections(){
	    return Collections.emptyList();
	}

	public void deleteSubconnectionsFile(){}
	
	public String getDownloadURL(){
		return this.downloadURL;
	}

	/**
	 * The result is read through getDownloadURL after this call. Entries take the form "name=url"
	 * plus the session suffix, and the joined string is URL-encoded once in Settings.CHARSET. With
	 * no subconnections the buffer stays empty, so the encoded result is empty too.
	 */
	public void execute(HttpServletRequest request) throws Exception{
		StringBuilder		downloadURLBuffer=new StringBuilder();
		List<String>		subConnections;
		if ((subConnections=system.getSubConnectionsName())!=null&&!subConnections.isEmpty()){
			String		guid;
			String		folder;
			String		sessionID="";
			String		vqb;
			if ((guid=Functions.getSessionID(request)).length()>0)
				sessionID=a.a("")+guid;
			folder=Functions.getMemoryReportSubconnectionFolder(system);
			if (request==null)
				request=HTMLInterface.CURRENT_REQUEST.get();
			vqb=Functions.getURL(request);
			for (Iterator<String> iterator = subConnections.iterator(); iterator.hasNext(); ){
				String subConnection=iterator.next();
				if (downloadURLBuffer.length()>0)
					downloadURLBuffer.append(a.a(""));
				String sysfile=folder+a.a("")+subConnection+a.a("");
				downloadURLBuffer.append(subConnection).append('=')
				                 .append(Functions.adjustReportDir(vqb+a.a("")+
				                                                  HTMLDownload.createRequest(sysfile)+a.a("")+Functions.hashCode(sysfile)+a.a("")+subConnection))
				                 .append(sessionID);
			}
		}
		this.downloadURL=URLEncoder.encode(downloadURLBuffer.toString(), Settings.CHARSET);
	}
	
}
