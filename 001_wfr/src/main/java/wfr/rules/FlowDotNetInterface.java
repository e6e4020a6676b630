/*
 * Declares two operations for an implementation to supply: compiling a named source file, with an
 * assignWrapper flag, and assigning a wrapper class by package and name.
 */
package wfr.rules;

/**
 * Compilador das funcoes .NET, atribuido pela plataforma .NET em
 * DotNetFlowMethodsManager.DOTNET_COMPILER.
 */
public interface FlowDotNetInterface {

	public void assignWrapperClass(String filePackage, String className) throws Exception;

	public void compile(String fileName, String className, String compilerOutput, boolean assignWrapper) throws Exception;
}
