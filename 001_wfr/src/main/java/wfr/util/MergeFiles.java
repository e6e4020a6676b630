/*
 * Concatenates files into one, writing a newline after each, the last one included.
 */
package wfr.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MergeFiles {

	/**
	 * Writes the files of the list, one after the other, into one file.
	 * 
	 * @param folder the folder that holds the files
	 * @param files the names of the files, relative to the folder
	 * @param suffix the name of the merged file, relative to the folder
	 */
	public static void merge(String folder, List files, String suffix) throws IOException {
		// Paths are joined by plain concatenation, so folder must end with its separator: folder
		// /f/ with names a.js and b.js reads /f/a.js and /f/b.js into /f/ followed by suffix. The
		// output is opened, and an existing file emptied, before any input is read, and it is
		// closed even when an input fails.
		OutputStream out = new FileOutputStream(folder + suffix);
		try {
			for (Object file : files) {
				Files.copy(Paths.get(folder + file), out);
				out.write('\n');
			}
		} finally {
			out.close();
		}
	}
}
