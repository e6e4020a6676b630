package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

import unnamed.a;

/**
 * This class is used to collect the data returned to the user as response
 */
public class WFRPrintWriter extends PrintWriter {
    
    private boolean modifyScripts = true;
    protected StringBuffer saida = new StringBuffer();
    
    /**
     * Creates the object to store the data as user response
     * @param writer
     * @param modifyScripts
     */
    public WFRPrintWriter(Writer writer, boolean modifyScripts) {
        super(writer,false);
        this.modifyScripts = modifyScripts;
    }
    
    /**
     * Appends a line break only when scripts are not modified
     */
    @Override
    public void println() {        
        if(!modifyScripts) {
            saida.append("\n");
        }
    }
    
    /**
     * Appends the text, applying replacements to it when scripts are modified
     * @param s
     */
    @Override
    public void write(String s) {
        if(modifyScripts) {
            if(!s.trim().startsWith(a.a("")) && !s.trim().startsWith(a.a("")) && !s.trim().startsWith(a.a(""))) {
                s = s.replaceAll(a.a(""),a.a(""));
                s = s.replaceAll(a.a(""),a.a(""));
                s = s.replaceAll(a.a(""),a.a(""));
            }
        }
        
        saida.append(s);
    }
    
    public void setSaida(String s) {
        saida = new StringBuffer();
        saida.append(s);
    }
    
    public String getSaida() {
        return saida.toString().trim();
    }    
    
    public WFRPrintWriter(Writer writer) {
        super(writer,false);
    }    
}
