/*
 * Contract for a pluggable loader; WebrunClassLoader forwards each of its static lookups to the
 * matching method here once an implementation is defined.
 */
package wfr.util;

public interface WebrunClassLoaderInterface {

	public boolean classFileExists(String className, String WFRPath) throws Exception;	

	public Class<?> forName(String className) throws ClassNotFoundException;

	public Class<?> forName(String className, String WFRPath) throws ClassNotFoundException;

	public boolean classFileExists(String className) throws Exception;
	
	public String classFolder(Class<?> clazz, Boolean packageIncluded) throws Exception;
}
