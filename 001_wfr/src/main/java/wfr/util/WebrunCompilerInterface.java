/*
 * Two compileFile forms that differ only by an explicit classpath; both may throw any exception to
 * report a failure.
 */
package wfr.util;

/**
 * A compiler that WebrunCompiler uses in place of the default one.
 */
public interface WebrunCompilerInterface {
	public void compileFile(String[] basepaths, String tempPath, String path) throws Exception;

	public void compileFile(String[] basepaths, String tempPath, String classpath, String path) throws Exception;
}
