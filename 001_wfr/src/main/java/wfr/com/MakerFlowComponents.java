/*
 * Loads maker-flow component packages from the autodeploy folder and turns them into rules, forms,
 * images and server rules for one WFRSystem. process() must run first. It unpacks each gzip file
 * in the deploy folder into a temporary XML file and parses the roots into extractedComponents. It
 * then splits each component's definitions into a rule list, handed to the JS manager, and a
 * source-to-path map, read by getRuleHash. compile() or compileServerRules() feed the same parsed
 * roots to the system's builders and then set the list to null, except that compile() keeps it for
 * code-generation systems.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class MakerFlowComponents{
	/**
	 * Parsed root elements of the unpacked component files, filled by processMakerFlowComponents
	 * and read by every later step; set to null once compiling is done.
	 */
	private List<Element>						extractedComponents=new ArrayList<Element>();
	private WFRSystem							sys;
	private static Logger						logger=Logger.getLogger(MakerFlowComponents.class);

	//Rule names mapped to their hash codes
	private Map<String,String>					rulesHashMap = new HashMap<String,String>();

	public void compile(){
		XPath					xp					=null;
		Element 				componentDataEle;
		try{
			// Rules are built from the whole list at once, before the per-component loop handles
			// forms, images and server rules. Any exception stops the remaining components and is
			// logged with the system code.
			sys.createJSXMLRulesFromFileList(extractedComponents, false);
			for (Iterator<Element> iter = extractedComponents.iterator(); iter.hasNext(); ){
				componentDataEle = iter.next();
				//Process Forms
				xp=XPath.newInstance(a.a(""));
				sys.createXMLForms(xp.selectNodes(componentDataEle), true);
				//Process Images
				xp=XPath.newInstance(a.a(""));
				sys.createImagesFromFile(xp.selectNodes(componentDataEle));
				//Process Server rules
				xp=XPath.newInstance(a.a(""));
				sys.createServerXMLRules(xp.selectNodes(componentDataEle), false);
			}
		}catch (Exception e){
			logger.error("", sys.getCode(), Functions.handleUserErrorMessage(e, sys.getResources()), e);
		}finally{
			// Only code-generation systems keep the list; all others release it here, even after
			// an exception was logged.
			if (!sys.isForCodeGeneration()){
				extractedComponents=null;
			}
		}
	}

	public MakerFlowComponents(WFRSystem sys){
		this.sys=sys;
	}

	/**
	 * Copies each matching file from a subfolder of the autodeploy directory into a per-system
	 * folder under the class folder, whose path includes sys.getCode(). A file is copied only when
	 * a file of that name already exists at the destination, so existing files are replaced but
	 * none are added. A failing copy is logged and the loop goes on.
	 */
	private void processServerRules(){
		File localAutodeployDir = new File(WFRConfig.autodeployDir() + File.separatorChar + a.a(""),
			a.a(""));

		List<File> filesOnServerRules=Functions.searchFilesWithExtension(localAutodeployDir.toString(), new String[]{a.a("")}, false);
		for (Iterator<File> iter = filesOnServerRules.iterator(); iter.hasNext(); ){
			File file=iter.next();
			try{
				File fileDestination = new File(Functions.classFolder() + File.separatorChar+a.a("")+File.separatorChar+a.a("")+File.separatorChar+a.a("")+File.separatorChar+a.a("")+ sys.getCode() +File.separatorChar+a.a("")+File.separatorChar+file.getName());
				if (fileDestination.exists())
					Functions.copyFileTo(file, fileDestination);
			}catch (Exception e){
				logger.error(e);
			}
		}
	}

	private void processMakerFlowComponents() throws Exception	{
		File localAutodeployDir = new File(WFRConfig.autodeployDir(), a.a(""));
		localAutodeployDir.mkdirs();

		List<File>			filesOnDeployFolder;
		File				autodeployFile;
		Element 			rootElement;
		List<File>			extractedFiles = new ArrayList<File>();
		String				code;

		filesOnDeployFolder=Functions.searchFilesWithExtension(localAutodeployDir.toString(), new String[]{a.a("")}, false);

		if (filesOnDeployFolder!=null && filesOnDeployFolder.size()>0){
			for (Iterator<File> iter = filesOnDeployFolder.iterator(); iter.hasNext(); ){
				autodeployFile = iter.next();
				File tempFile = null;
				// The code is the file name up to its last dot, e.g. "orders.pkg" gives "orders";
				// it becomes the prefix of the temporary file name.
				code=autodeployFile.getName().substring(0,autodeployFile.getName().lastIndexOf('.'));
				tempFile=Functions.generateTempFile(code, a.a(""), localAutodeployDir);
				Compression.gzipExtract(autodeployFile, tempFile);
				extractedFiles.add(tempFile);
			}

			// Each temporary XML file is parsed, its root kept in memory, and the file removed;
			// deleteOnExit covers the case where delete could not remove it.
			for (Iterator<File> iter = extractedFiles.iterator(); iter.hasNext(); ){
				File xmlFile = iter.next();
				rootElement=Functions.parseXML(xmlFile.toString(), null, false).getRootElement();
				extractedComponents.add(rootElement);
				xmlFile.delete();
				xmlFile.deleteOnExit();
			}
		}
	}
	
	/**
	 * An exception from either step ends the whole load and is logged. The rules step is skipped
	 * if unpacking fails, and extractedComponents keeps whatever roots were added before the
	 * failure.
	 */
	public void process(){
		try	{
			processMakerFlowComponents();
			processMakerFlowRules();
		}catch	(Exception e)	{
			logger.error("", sys.getCode(), Functions.handleUserErrorMessage(e, sys.getResources()), e);
		}
	}

	private void processMakerFlowRules() throws Exception {
		List<String> 			rulesFile			=null;
		if (extractedComponents!=null){
			XPath 					xp=null;
			Element 				componentDataEle, componentDef, includeEle;
			String			        source = "";
			String				    variablePath = "";
			String					rule = "";

			rulesFile = new ArrayList<String>();
			for (Iterator<Element> iterator = extractedComponents.iterator(); iterator.hasNext(); ){
				componentDataEle = iterator.next();
				xp = XPath.newInstance(a.a(""));
				for (Iterator<Element> itElements = xp.selectNodes(componentDataEle).iterator(); itElements.hasNext(); ){
					componentDef=itElements.next();
					xp=XPath.newInstance(a.a(""));
					//Check if the Rule has to be included
					if ((includeEle=Element.class.cast(xp.selectSingleNode(componentDef)))!=null&&Integer.parseInt(includeEle.getTextTrim())==1)	{
						xp = XPath.newInstance(a.a(""));
						// Each included rule adds two entries to the list: the rule text as found
						// and its reduced form.
						rule = ((Element)xp.selectSingleNode(componentDef)).getTextTrim();
						//Add the normal hash
						rulesFile.add(rule);
						//Add the reduced hash
						rulesFile.add(Functions.reduceVariable(rule));
					}else	{
						xp = XPath.newInstance(a.a(""));
						source = ((Element)xp.selectSingleNode(componentDef)).getTextTrim();
						xp = XPath.newInstance(a.a(""));
						variablePath = ((Element)xp.selectSingleNode(componentDef)).getTextTrim();
						// A repeated source overwrites the path stored for it earlier.
						rulesHashMap.put(source, variablePath); 
					}
				}
			}
			// The list is handed over even when no definition was included.
			sys.getJSManager().setMakerFlowRules(rulesFile);
		}
	}

	/**
	 * Returns the path stored for a source by processMakerFlowRules, or null when the code was
	 * never seen or process() has not run.
	 */
	public String getRuleHash(String code){
		return rulesHashMap.get(code);
	}

    /**
     * Rebuilds only the server rules from the parsed components, without forms, images or JS
     * rules. The list is always released afterwards, whatever the code-generation setting.
     */
    public void compileServerRules(){
		XPath					xp					=null;
		Element 				componentDataEle;
		try{
			for (Iterator<Element> iter = extractedComponents.iterator(); iter.hasNext(); ){
				componentDataEle = iter.next();
				//Process Server rules
				xp=XPath.newInstance(a.a(""));
				sys.createServerXMLRules(xp.selectNodes(componentDataEle), false);
			}
		}catch (Exception e){
			logger.error("", sys.getCode(), Functions.handleUserErrorMessage(e, sys.getResources()), e);
		}finally{
			extractedComponents=null;
		}
	}
}
