package wfr.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class WebrunShell {
	private static WebrunShellInterface otherShell;
	private static Logger logger = Logger.getLogger(Functions.class);
	
	public static String execCommandAsList(String command) throws Exception{
        if (otherShell != null){
        	return otherShell.exec2(command);
        }
        
		String result = "";
		List cmdAndArgs = Functions.commandToList(command);
		
		ProcessBuilder pb = new ProcessBuilder(cmdAndArgs);
        Process shell = pb.start();
        BufferedReader shellIn = null;    
        try {
	        shellIn =  new BufferedReader(new InputStreamReader(shell.getInputStream()));
	        String line;                       
	        while ((line = shellIn.readLine()) != null) {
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
	  p = Runtime.getRuntime().exec(command);  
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
				Runtime rt = Runtime.getRuntime();  
				Process p = rt.exec(command);
				p.waitFor();
			}catch (Exception e) {  
				logger.error("SYSTEM", "", e.getMessage(), e);
			}  
		}
	}
	
	public static void setOtherShell(WebrunShellInterface wsi){
		otherShell = wsi;
	}
}
