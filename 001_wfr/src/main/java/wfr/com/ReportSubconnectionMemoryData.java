/*
 * Extends the report subconnection data by writing a new WFRE file for each subconnection. Each
 * file is built from that subconnection's connection properties and attached to its DBConnection.
 * Both execute variants record the written paths so deleteSubconnectionsFile can remove them
 * later. One returns raw name-and-path entries, the other per-entry URL-encoded download requests
 * with an optional session suffix. Nothing is written when the data object is null.
 */
package wfr.com;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Settings;

public class ReportSubconnectionMemoryData extends ReportSubconnectionData{

	/**
	 * Paths of the files written by the last execute that had subconnection names; an immutable
	 * empty list until then, so deleting before any such call removes nothing.
	 */
	private List<String>			subconnections;
	private WFRData					data;

	/**
	 * Without a request, each entry is the subconnection name followed directly by the file path,
	 * with no URL and no encoding. Each file gets a new GUID-based name, so repeated calls write
	 * new files, and each call with names replaces the path list.
	 */
	public void execute() throws Exception{
		StringBuilder			downloadURLBuffer	=new StringBuilder();
		List<String>			subConnectionsName;
		if ((subConnectionsName=system.getSubConnectionsName())!=null&&!subConnectionsName.isEmpty()){
			String		folder;
			String		sysfile;
			String		x;
			folder=Functions.getMemoryReportSubconnectionFolder(system);
			subconnections	=new ArrayList<String>(subConnectionsName.size());
			if (data!=null){
				for (Iterator<String> iterator = subConnectionsName.iterator(); iterator.hasNext(); ){
					String subConnection=iterator.next();
					if (downloadURLBuffer.length()>0)
						downloadURLBuffer.append(a.a(""));
					x=RandomGUID.newGUID()+a.a("");
					sysfile=folder+a.a("")+x;
					DBConnection con=data.connection().getSubconnection(subConnection);
					WFREFile wfreFile=new WFREFile(system, con.getProperties());
					wfreFile.saveNewWFREFile(folder, x);
					con.setWfreFile(wfreFile);
					subconnections.add(sysfile);
					downloadURLBuffer.append(subConnection).append("").append(sysfile);
				}
			}
		}
		this.downloadURL=downloadURLBuffer.toString();
	}
	
	/**
	 * Saves a WFRE file for each subconnection and builds the encoded download URLs for them.
	 */
	@Override
	public void execute(HttpServletRequest request) throws Exception{
		// Unlike the base class, each entry's URL is encoded on its own, while subconnection names
		// and separators stay unencoded.
		StringBuilder			downloadURLBuffer	=new StringBuilder();
		List<String>			subConnectionsName;
		if ((subConnectionsName=system.getSubConnectionsName())!=null&&!subConnectionsName.isEmpty()){
			String		folder;
			String		sysfile;
			String		guid;
			String		sessionID="";
			String		vqb;
			if ((guid=Functions.getSessionID(request)).length()>0)
				sessionID=a.a("")+guid;
			subconnections=new ArrayList<String>(subConnectionsName.size());
			folder=Functions.getMemoryReportSubconnectionFolder(system);
			if (data!=null){
				if (request==null)
					request=HTMLInterface.CURRENT_REQUEST.get();
				vqb=Functions.getURL(request);
				for (Iterator<String> iterator = subConnectionsName.iterator(); iterator.hasNext(); ){
					String subConnection=iterator.next();
					if (downloadURLBuffer.length()>0)
						downloadURLBuffer.append(a.a(""));
					guid=RandomGUID.newGUID()+a.a("");
					sysfile=folder+a.a("")+guid;
					DBConnection con=data.connection().getSubconnection(subConnection);
					WFREFile wfreFile=new WFREFile(system, con.getProperties());
					wfreFile.saveNewWFREFile(folder, guid);
					con.setWfreFile(wfreFile);
					subconnections.add(sysfile);
					// The hash is taken from the plain path before sysfile is replaced by its
					// encoded URL; the list above keeps the plain path for deletion.
					sysfile=URLEncoder.encode(Functions.adjustReportDir(vqb+a.a("")+HTMLDownload.createRequest(sysfile)+a.a("")+Functions.hashCode(sysfile)+a.a("")+subConnection)+sessionID, Settings.CHARSET);
					downloadURLBuffer.append(subConnection).append("").append(sysfile);
				}
			}
		}
		this.downloadURL=downloadURLBuffer.toString();
	}

	@Override
	public void deleteSubconnectionsFile(){
		// Goes through getSubconnections(), so only paths recorded by the latest execute that had
		// names are deleted.
		for (Iterator<String> iterator = getSubconnections().iterator(); iterator.hasNext(); ){
			String path = iterator.next();
			(new File(path)).delete();
		}
	}
	
	ReportSubconnectionMemoryData(WFRSystem sys, WFRData data){
		super(sys);
		this.data=data;
		this.subconnections=Collections.emptyList();
	}

	@Override
	public List<String> getSubconnections(){
		return subconnections;
	}

}
