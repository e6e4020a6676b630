/*
 * Deploys packaged form and rule archives found in two subdirectories of the configured autodeploy
 * directory. Both subdirectories are created if absent and scanned with one shared filename
 * filter. Each matching archive is gzip-extracted into a temporary file beside it, and its forms
 * and then its rules are created on the system from that file. The internal directory is processed
 * before the external one, and they differ only in the boolean passed to createXMLForms and
 * createXMLRules.
 */
package wfr.com;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class AutoDeploy {

	private WFRSystem system;

	/**
	 * Autodeploy external files
	 */
	private void processExternal(FRZFilter frzfilter) throws Exception {
		File autodeploy = new File(WFRConfig.autodeployDir(), a.a(""));
		autodeploy.mkdirs();
		File[] files = autodeploy.listFiles(frzfilter);
		if (files != null) {
			for (File frzFile : files) {
				File tempFile = null;
				try {
					// The temp file's prefix is the archive name up to its last dot, so
					// "forms.frz" gives "forms".
					tempFile = Functions.generateTempFile(frzFile.getName().substring(0, frzFile.getName().lastIndexOf('.')), a.a(""), autodeploy);
					Compression.gzipExtract(frzFile, tempFile);
					// Forms are created before rules from the same extracted file.
					system.createXMLForms(tempFile, true);
					system.createXMLRules(tempFile, true);
				} finally {
					if (tempFile != null) {
						tempFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Autodeploy internal files
	 * 
	 */
	private void processInternal(FRZFilter frzfilter) throws Exception {
		File autodeploy = new File(WFRConfig.autodeployDir(), a.a(""));
		autodeploy.mkdirs();
		File[] files = autodeploy.listFiles(frzfilter);
		if (files != null) {
			for (File frzFile : files) {
				File tempFile = null;
				try {
					tempFile = Functions.generateTempFile(frzFile.getName().substring(0, frzFile.getName().lastIndexOf('.')), a.a(""), autodeploy);
					Compression.gzipExtract(frzFile, tempFile);
					// Passes false here, where processExternal passes true.
					system.createXMLForms(tempFile, false);
					system.createXMLRules(tempFile, false);
				} finally {
					if (tempFile != null) {
						tempFile.delete();
					}
				}
			}
		}
	}

	public AutoDeploy(WFRSystem system) {
		this.system = system;
	}

	/**
	 * Processes the internal and then the external autodeploy files
	 */
	public void process() throws Exception {
		FRZFilter frz = new FRZFilter();
		processInternal(frz);
		processExternal(frz);
	}

	/**
	 * Filtro para buscar arquivos frz
	 */
	private class FRZFilter implements FilenameFilter {

		private final Pattern frzExtension = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);

		/**
		 * Define lista de arquivos frz
		 */
		@Override
		public boolean accept(File parent, String child) {
			// find() matches the pattern anywhere in the name, not necessarily against the whole
			// name.
			return frzExtension.matcher(child).find();
		}

	}

}
