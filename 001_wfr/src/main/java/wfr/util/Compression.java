/*
 * Decompresses a gzip file into a target file, replacing the target if it exists; the input stream
 * is closed even when copying fails.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

public class Compression {

	/**
	 * Extracts a gzip file (as Functions.compressWithGZIP writes them) into another file.
	 */
	public static void gzipExtract(File inFile, File outFile) throws IOException {
		InputStream in = new GZIPInputStream(new FileInputStream(inFile));
		try {
			// Without REPLACE_EXISTING, Files.copy would throw when outFile already exists.
			Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}
