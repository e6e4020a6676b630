/*
 * Sends class lookups to a pluggable WebrunClassLoaderInterface when one is defined, else to
 * fallbacks based on the class folder and Class.forName. Every public method except setClassLoader
 * calls init first, which on its first successful run instantiates the class named in a system
 * property. A loader set through setClassLoader before then is replaced if that property is set.
 */
package wfr.util;

import java.io.File;
import java.net.URLDecoder;

import unnamed.a;

public class WebrunClassLoader {

	private static WebrunClassLoaderInterface definedClassLoader = null;
	private static boolean initializated = false;
	
	/**
	 * Without a defined loader this overload returns null instead of falling back to
	 * Class.forName.
	 */
	public static Class<?> forName(String className, String codebase) throws ClassNotFoundException {
		init();
		if(definedClassLoader != null){
			return definedClassLoader.forName(className, codebase);
		}
		return null;
	}
	
	public static boolean classFileExists(String className, String extension) throws Exception {
		init();
		if(definedClassLoader != null){
			return definedClassLoader.classFileExists(className, extension);
		}
		// Maps the dotted name to a path, e.g. com.x.Foo becomes com/x/Foo under the class folder,
		// then adds a suffix and the extension.
		String path = className.replace('.', File.separatorChar);
		return  new File(Functions.classFolder() + File.separatorChar + path + a.a("") + extension).exists();
	}

	public static Class<?> forName(String className) throws ClassNotFoundException {
		init();
		if(definedClassLoader != null){
			return definedClassLoader.forName(className);
		}
		return Class.forName(className);	
	}
	
	/**
	 * If instantiation fails, the error is rethrown as ClassNotFoundException and initializated
	 * stays false, so the next call retries.
	 */
	private static void init() throws ClassNotFoundException{
		if(!initializated){
			String classLoaderClass = System.getProperty(a.a(""));			
			if(classLoaderClass != null && classLoaderClass.length() > 0){
				try{
					definedClassLoader = (WebrunClassLoaderInterface)Class.forName(classLoaderClass).newInstance();				
				}catch(Exception f){
					throw new ClassNotFoundException(f.getMessage(), f);
				}
			}
			initializated = true;
		}
	}
	
	public static void setClassLoader(WebrunClassLoaderInterface classLoaderInterface){
		definedClassLoader = classLoaderInterface;
	}
	
	public static boolean hasUserDefinedClassLoader() throws ClassNotFoundException{
		init();
		return definedClassLoader != null;
	}

	public static boolean classFileExists(String className) throws Exception {
		init();
		if(definedClassLoader != null){
			return definedClassLoader.classFileExists(className);
		}
		String path = className.replace('.', File.separatorChar);
		// A class not found as a file still counts if it can be loaded from the classpath.
		if(new File(Functions.classFolder() + File.separatorChar + path + a.a("")).exists()){
			return true;
		}else{
			try{
				Class.forName(className);
				return true;
			}catch(ClassNotFoundException f){
				return false;				
			}
		}
	}
	
	public static String classFolder(Class<?> clazz, Boolean packageIncluded) throws Exception {
		init();
		if(definedClassLoader != null){
			return definedClassLoader.classFolder(clazz, packageIncluded);
		}
		String classfolder = "";
		try {
			Class<?> thisClass = WebrunClassLoader.class;
			if (thisClass.getProtectionDomain() != null && thisClass.getProtectionDomain().getCodeSource() != null) {
				// The base folder is this class's URL-decoded code source location with a pattern
				// built from its simple name removed; any failure gives an empty base. With
				// packageIncluded, the package of clazz is appended.
				classfolder = URLDecoder.decode(thisClass.getProtectionDomain().getCodeSource().getLocation().toString(), "");
				String prefixo = Functions.isWindows() ? a.a("") : "";
				String search = a.a("") + prefixo + a.a("") + prefixo + a.a("") + thisClass.getSimpleName() + a.a("");
				classfolder = classfolder.replaceAll(search, "");
			}
		} catch (Exception f) {
			classfolder = "";
		}
		if (packageIncluded.booleanValue()) {
			return Functions.adjustPath(classfolder + File.separatorChar + clazz.getPackage().getName().replace('.', File.separatorChar));
		} else {
			return Functions.adjustPath(classfolder);
		}
	}
}
