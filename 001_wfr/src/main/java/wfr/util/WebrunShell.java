/*
 * Runs external commands as child processes, either collecting standard output into a
 * newline-joined string or only waiting for exit, always discarding standard error. Once a
 * replacement shell is registered through the setter, every entry point hands the command to it
 * instead of starting a process.
 */
package wfr.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class WebrunShell {
	private static WebrunShellInterface otherShell;
	private static Logger logger = Logger.getLogger(Functions.class);
	
	public static String execCommandAsList(String command) throws Exception{
        if (otherShell != null){
        	return otherShell.exec2(command);
        }
        
		String result = "";
		List cmdAndArgs = Functions.commandToList(command);
		
		// Standard error is discarded, so reading only standard output cannot stall on a full
		// error pipe.
		ProcessBuilder pb = new ProcessBuilder(cmdAndArgs).redirectError(ProcessBuilder.Redirect.DISCARD);
        Process shell = pb.start();
        BufferedReader shellIn = null;    
        try {
	        shellIn =  new BufferedReader(new InputStreamReader(shell.getInputStream()));
	        String line;                       
	        while ((line = shellIn.readLine()) != null) {
	            // Each line gets a trailing newline, so output "a" returns "a\n" and no output
	            // returns "".
	            result += line+"\n";
	        }    
        }
        finally {
        	if (shellIn != null){
        		shellIn.close();
        	}
		}
        return result;
	}

	
	public static String exec2(String command) throws Exception{
      if (otherShell != null){
        return otherShell.exec2(command);
      }
	  Process p;
      String text = "", strAll = "";  
	  BufferedReader in = null;  
	  // Splitting is on whitespace only, so "ls 'a b'" becomes three arguments: ls, 'a and b'.
	  p = new ProcessBuilder(Collections.list(new StringTokenizer(command)).toArray(new String[0]))
			  .redirectError(ProcessBuilder.Redirect.DISCARD).start();
	  try{
		  in = new BufferedReader(new InputStreamReader(p.getInputStream()));  
		  while((text = in.readLine()) != null){  
			  strAll += text+"\n";
		  }
	  }finally{
		  if (in != null){
			  in.close();
		  } 
	  }
	  return strAll;   
	}
	
	public static void exec(String command) {
		if (otherShell != null){
			otherShell.exec(command);
		}
		else{
			try {  
				Process p = new ProcessBuilder(Collections.list(new StringTokenizer(command)).toArray(new String[0]))
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
				// Both streams are discarded, so waiting for exit cannot block on unread output.
				p.waitFor();
			}catch (Exception e) {  
				// Failures are only logged, so the caller gets no error.
				logger.error("SYSTEM", "", e.getMessage(), e);
			}  
		}
	}
	
	public static void setOtherShell(WebrunShellInterface wsi){
		otherShell = wsi;
	}
}
