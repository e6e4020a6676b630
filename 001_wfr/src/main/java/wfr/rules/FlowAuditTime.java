/*
 * Appends one row for each finished rule execution to an audit file that sits under the config
 * directory and is grouped by the lowercase system code. When the file does not exist yet, a
 * header of localized labels is written first. A row holds the start and end times, user login,
 * form description, rule id and name, parent rule id, the total elapsed milliseconds, and that
 * total minus the time spent in subflows. Writes lock on the rule's system object, so rules of one
 * system never interleave rows in the file.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Classe responsavel por fazer auditoria de tempo de execucao das regras
 */
public class FlowAuditTime {

	private static Logger logger = Logger.getLogger(FlowAuditTime.class);
	/**
	 * Supplies every audited value; its start and end times must be set before process runs, or
	 * the elapsed-time subtraction throws.
	 */
	private WFRRule rule;
	
	private StringBuilder audit(){
		// User, form and parent parts are added only when present, while the fragments outside
		// those conditions are appended regardless.
		StringBuilder sb = new StringBuilder();
		sb.append(Functions.formatDateTime(rule.getStartTime(), a.a(""))).append(a.a(""));
		sb.append(Functions.formatDateTime(rule.getEndTime(), a.a(""))).append(a.a(""));
		if(rule.getData()!=null && rule.getData().getUser()!=null)
			sb.append(a.a("")).append(	rule.getData().getUser().getLogin()	).append(a.a(""));
		sb.append(a.a(""));
		if(rule.fields!=null && rule.fields.getForm()!=null)
			sb.append(a.a("")).append(Functions.stringToJava(rule.fields.getForm().getDescription())).append(a.a(""));
		sb.append(a.a(""));
		sb.append(rule.getRID()).append(a.a(""));
		sb.append(a.a("")).append(Functions.stringToJava(rule.getRuleName())).append(a.a(""));
		if(rule.getParent()!=null)
			sb.append(rule.getParent().getRID());
		sb.append(a.a(""));
		// For example, a start at 10:00:00.000 and an end at 10:00:02.500 give 2500; with 1000 ms
		// of subflows the last column is 1500.
		long spendedInMillis = rule.getEndTime().getTime() - rule.getStartTime().getTime();
		sb.append(spendedInMillis).append(a.a(""));
		sb.append(spendedInMillis - rule.getSubflowsTime());
		
		return sb;
	}
	
	public FlowAuditTime(WFRRule rule) {
		this.rule = rule;
	}
	
	public void process(){
		synchronized (rule.getSystem()) {
			// The file name comes from the current time formatted with a fixed pattern, so every
			// call that formats to the same text shares one file.
			String date = Functions.formatDateTime(new Date(), a.a("")) + a.a("");
			StringBuilder content = new StringBuilder();
			
			File fileToGenerate = new File(WFRConfig.configDir()+File.separator+a.a("")+File.separator+a.a("") +File.separator+rule.getSystem().getCode().toLowerCase(), date);
			
			// The header and the parent directories are created only for a new file.
			if(!fileToGenerate.exists()){
				fileToGenerate.getParentFile().mkdirs();
				StringBuilder head = new StringBuilder();
				head.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_INITIAL_DATE)).append(a.a(""));
				head.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_FINAL_DATE)).append(a.a(""));
				head.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_USER)).append(a.a(""));
				head.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_FORM)).append(a.a(""));
				head.append(a.a(""));
				head.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_RULE)).append(a.a("")); 
				head.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_PARENT)).append(a.a(""));
				head.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_TOTAL)).append(a.a(""));
				head.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_TIME)).append(a.a(""));
				content.append(head);
			}

			content.append("\n").append(audit());
			FileOutputStream fos = null;
			try {
				// A new file is created without append because it still does not exist here, while
				// an existing file is appended to.
				fos = new FileOutputStream(fileToGenerate,fileToGenerate.exists());
				fos.write(content.toString().getBytes(Settings.CHARSET));
			} catch (Exception ex) {
				// Write failures are only logged, so auditing never aborts the rule, and close
				// failures are ignored.
				logger.error("", rule.getSystem().getCode(), ex);
			} finally {
				if( fos != null ) {
					try {
						fos.close();
					} catch (IOException e) {
						//do nothing
					}
				}
			}
		}
	}
}
