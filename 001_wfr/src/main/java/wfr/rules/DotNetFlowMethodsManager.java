/*
 * Extends the Java flow-method manager with a second build step for methods flagged as .NET
 * functions. After the superclass handles the Java functions, compileDotNetFunctions writes those
 * methods' .NET sources into one generated file stamped with a hash of the sources. When the
 * stamped hash matches and the compiled class exists, it only assigns the wrapper class and skips
 * compilation. Otherwise it compiles through the shared DOTNET_COMPILER, which must be set before
 * any compile call, and restores a backup of the previous file if compilation fails.
 */
package wfr.rules;

import java.io.File;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

public class DotNetFlowMethodsManager extends FlowMethodsManager {

	private static final long serialVersionUID = 1514116561673444889L;
	private static final String wfrDotNetRuleName = "WebrunFunctionsDotNet";
	/**
	 * Static and shared by every instance; if it is still null when compileDotNetFunctions calls
	 * it, that call throws NullPointerException.
	 */
	public static FlowDotNetInterface DOTNET_COMPILER;

	@Override
	protected int getHashInFileComment(){
		// Reads the hash stamped in the companion file that sits beside the Java functions file,
		// whose path is the .java path with that suffix replaced.
		return Functions.getHashInFileComment((fileDir + "WebrunFunctions" + ".java").replace(".java", a.a("")));
	}
	
	public DotNetFlowMethodsManager(WFRSystem sys) {
		super(sys);
	}
	
	@Override
	protected void afterMethodsCreation(int hash) throws Exception{
		// Writes a three-line companion file whose middle line carries the given hash, in the
		// layout that getHashInFileComment reads back.
		StringBuffer jFile = new StringBuffer();
		
		jFile.append(a.a("")).append("\n");
		jFile.append(a.a("")).append(a.a("")).append(hash).append("\n");
		jFile.append(a.a("")).append("\n");
		
		Functions.saveBytesToFile(jFile.toString().getBytes(Settings.CHARSET), fileToGenerate.replace(".java", a.a("")));
	}
	
	/**
	 * Gera a source do .NET com as funcoes .NET dos metodos passados
	 * @param methods
	 * @param hash
	 */
	private String getDotNetSource(Map<String, FlowMethod> methods, int hash){
		StringBuilder jFile = new StringBuilder();
		// The header repeats the hash layout of afterMethodsCreation, so
		// Functions.getHashInFileComment can later read this hash from the generated file during
		// compileDotNetFunctions.
		jFile.append(a.a("")).append("\n");
		jFile.append(a.a("")).append(a.a("")).append(hash).append("\n");
		jFile.append(a.a("")).append("\n");
		
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a(""));
		jFile.append(a.a("") + filePackage + a.a("")).append(a.a(""));
		
		jFile.append(a.a("")).append(wfrDotNetRuleName).append(a.a(""));
		// Only flagged methods with non-blank source are emitted, in the map's iteration order,
		// each after a comment built from its description and with its trimmed source indented two
		// spaces.
		for(FlowMethod method : methods.values()){
			if(method.isDotNetFunction()){
				String source = method.getDotNetSource();
				String description = method.getDescription();
				if(source!=null && source.trim().length()>0){
					jFile.append("\n");
					insertJavaComment(jFile, description);
					jFile.append("  ").append(source.trim());
					jFile.append("\n");
				}
			}
		}
		jFile.append(a.a(""));
		return jFile.toString();
	}
	
	public String compileDotNetFunctions() throws Exception{
		return compileDotNetFunctions(true);
	}
	
	@Override
	public String compileJavaFunctions(boolean compile) throws Exception {
		// The Java step runs first; if it throws, the .NET step never runs.
		super.compileJavaFunctions(compile);
		return compileDotNetFunctions(compile);
	}
	
	public String compileDotNetFunctions(boolean compile) throws Exception{
		
		final String wfrDotNetFileName = fileDir + wfrDotNetRuleName + a.a("");
		// On a non-reloadable system nothing is regenerated or compiled; the existing wrapper
		// class is only assigned.
		if(sys.isReloadable()){
			//salvando o arquivo atual como backup :
			File bkpFile = null;
			// Copies the current file aside before it can be overwritten, so a failed compile can
			// put it back.
			if(new File(wfrDotNetFileName).exists()){
				bkpFile = new File(wfrDotNetFileName + a.a(""));
				Functions.copyFileTo(new File(wfrDotNetFileName), bkpFile);
			}

			int hashInJavaFile = extractDotNetHash(methods);
			int hashInClassComment = Functions.getHashInFileComment(wfrDotNetFileName);
			
			boolean hashIsEqual = hashInJavaFile == hashInClassComment;
			boolean classExists = WebrunClassLoader.classFileExists(filePackage + a.a("") + wfrDotNetRuleName);
			
			// If the hash is equal but the class is missing, the file is not rewritten and control
			// falls through to compile the existing file.
			if(hashIsEqual){ //se o hash não for alterado, ou nao precisa recompilar a classe, ou ela n existe (erro de compilacao)
				if(classExists){
					//atribuindo a classe
					DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
					return wfrDotNetFileName;
				}
			} else {
				// Regenerates with the new hash, so an unchanged method set on the next run finds
				// equal hashes and returns early.
				String source = getDotNetSource(methods, hashInJavaFile);
				Functions.saveBytesToFile(source.getBytes(Settings.CHARSET), wfrDotNetFileName);
			}
			
			if(compile){
				try {
					// On failure the backup is copied back and deleted, then the exception is
					// rethrown to the caller.
					DOTNET_COMPILER.compile(wfrDotNetFileName, wfrDotNetRuleName , null, true);
				} catch (Exception e){
					//restaurando o backup
					if(bkpFile!=null){
						Functions.copyFileTo(bkpFile, new File(wfrDotNetFileName));
						bkpFile.delete();
					}
					throw e;
				}
			} else { //fluxo sem compilar
				//atribuindo a classe
				DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
			}
		} else {
			//atribuindo a classe
			DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
		}
		return wfrDotNetFileName;
	}
	
	@Override
	public String compileJavaFunctions() throws Exception{
		super.compileJavaFunctions();
		return compileDotNetFunctions();
	}
		
	public String compileJavaFunctions(boolean compile , String dotFlowDir) throws Exception {
		// Compiles the Java functions file returned by the superclass into dotFlowDir before
		// handling the .NET functions.
		Functions.compileFile(super.compileJavaFunctions(compile), "WebrunFunctions" , dotFlowDir);
		return compileDotNetFunctions(compile);
	}
		
	/**
	 * Concatenates the .NET source of every flagged method in map iteration order and hashes it; a
	 * null or empty map hashes the empty string, and StringBuilder appends a null source as the
	 * text "null".
	 */
	private int extractDotNetHash(Map<String, FlowMethod> methods){
		StringBuilder sb = new StringBuilder();
		if(methods!=null && !methods.isEmpty()){
			for(FlowMethod method : methods.values()){
				if(method.isDotNetFunction()){
					sb.append(method.getDotNetSource());
				}
			}
		}
		return Math.abs(sb.toString().hashCode());
	}
}
