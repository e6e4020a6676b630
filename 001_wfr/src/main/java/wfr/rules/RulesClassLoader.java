/*
 * Compiles rule sources into a temporary folder and copies every class file produced into the
 * class folder with the rule hash appended to its name. It later loads those classes through one
 * child-first loader per class name. compile must run before loadClass can find a class, and
 * loadClass returns null while the hashed file is absent. A new hash replaces the stored loader,
 * so the next load defines the class again instead of reusing the version already loaded.
 */
package wfr.rules;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import unnamed.a;

import wfr.util.Functions;

/**
 * Carrega as classes compiladas das regras. Cada compilacao guarda os arquivos
 * de classe na pasta de classes com o hash da regra no fim do nome (como o
 * CompilationPool copia), e cada hash tem o seu class loader: a regra alterada
 * e carregada de novo sem reiniciar o servidor.
 */
public class RulesClassLoader {

	/**
	 * One loader per class name, holding only the latest hash; every access goes through the
	 * synchronized loadClass.
	 */
	private Map<String, HashClassLoader> loaders = new HashMap<String, HashClassLoader>();

	public boolean classFileExists(String className, String hash) {
		return classFile(className, hash).exists();
	}

	public void compile(String source, String ruleName, String hash) throws Exception {
		File temp = Files.createTempDirectory("rules").toFile();
		try {
			Functions.compileFile(new String[] { source }, ruleName, null, temp.getAbsolutePath());
			store(temp, "", hash);
		} finally {
			// Runs even when compilation throws, so the temporary folder is removed on every path.
			Functions.deleteFolder(temp);
		}
	}

	private void store(File dir, String path, String hash) throws Exception {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				// Recurses with the relative path extended by the folder name, so package folders
				// are mirrored under the class folder; for example temp/a/B.class with hash h1 is
				// copied to a/B.classh1.
				store(file, path + file.getName() + File.separator, hash);
			} else {
				Functions.copyFileTo(file, new File(Functions.classFolder() + File.separator + path + file.getName() + hash));
			}
		}
	}

	/**
	 * Returns the class compiled with the given hash, or null when there is none.
	 */
	public synchronized Class<?> loadClass(String className, String hash) throws ClassNotFoundException {
		if (!classFileExists(className, hash)) {
			return null;
		}
		HashClassLoader loader = loaders.get(className);
		// Example: loading with hash h1 and then h2 replaces the loader, and going back to h1
		// builds yet another loader, because only one hash per class name is kept.
		if (loader == null || !Objects.equals(loader.hash, hash)) {
			loader = new HashClassLoader(hash);
			loaders.put(className, loader);
		}
		return loader.loadClass(className);
	}

	private static File classFile(String className, String hash) {
		return new File(Functions.classFolder() + File.separator + className.replace('.', File.separatorChar) + a.a("") + hash);
	}

	private static class HashClassLoader extends ClassLoader {

		private String hash;

		HashClassLoader(String hash) {
			super(RulesClassLoader.class.getClassLoader());
			this.hash = hash;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				File file = classFile(name, hash);
				// A file with this loader's hash is defined here before the parent is asked, so
				// nested classes compiled with the same hash come from the same version. Checking
				// findLoadedClass first keeps a class from being defined twice in one loader.
				if (c == null && file.exists()) {
					try {
						byte[] b = Files.readAllBytes(file.toPath());
						c = defineClass(name, b, 0, b.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				if (c == null) {
					// With no hashed file, the class comes from the loader that loaded
					// RulesClassLoader.
					return super.loadClass(name, resolve);
				}
				if (resolve) {
					resolveClass(c);
				}
				return c;
			}
		}
	}
}
