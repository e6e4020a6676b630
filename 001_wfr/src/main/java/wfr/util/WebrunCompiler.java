/*
 * Passes compile requests to a pluggable WebrunCompilerInterface, set through setCompiler or
 * created on first use from a class named in a system property; with none defined, both
 * compileFile overloads do nothing.
 */
package wfr.util;

import unnamed.a;

public class WebrunCompiler {
	
	private static WebrunCompilerInterface definedCompiler = null;
	private static boolean initializated = false;

	public static void compileFile(String[] basepaths, String tempPath, String path) throws Exception{
		init();
		if(definedCompiler != null){
			definedCompiler.compileFile(basepaths, tempPath, path);
		}
	}
	
	public static void setCompiler(WebrunCompilerInterface compilerInterface){
		definedCompiler = compilerInterface;		
	}	
	
	public static boolean hasUserDefinedCompiler() throws Exception{
		init();
		return definedCompiler != null;
	}
	
	private static void init() throws Exception{
		// Instantiation errors propagate and leave initializated false, so the next call retries.
		if(!initializated){
			String compilerClass = System.getProperty(a.a(""));
			if(compilerClass != null && compilerClass.length() > 0){
				definedCompiler = (WebrunCompilerInterface)Class.forName(compilerClass).newInstance();		
			}
			initializated = true;
		}
	}

	public static void compileFile(String[] basepaths, String tempPath, String classpath, String path) throws Exception{
		init();
		if(definedCompiler != null){
			definedCompiler.compileFile(basepaths, tempPath, classpath, path);
		}
	}
}
