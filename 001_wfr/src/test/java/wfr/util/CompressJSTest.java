/*
 * CompressJSTest writes a build file around the CompressJS task into a temporary folder. It runs
 * Ant's launcher in a child JVM with the test's classpath and checks the exit code, the output
 * files and Ant's log. A single file is compressed, and filesets are flattened into one folder. A
 * bad script, a missing tofile and a missing source fail the build; failonerror='false' lets the
 * build pass but writes no file.
 */
package wfr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the CompressJS task from a build file with Ant's own launcher, as `ant -f build.xml` does.
 */
class CompressJSTest {

	/**
	 * A fresh folder per test; build file, sources and outputs all live in it.
	 */
	@TempDir
	Path dir;

	/** What Ant printed in the last run. */
	private String output;

	/**
	 * A comment and a local variable, so the output shows that comments are dropped and locals
	 * renamed.
	 */
	private static final String SCRIPT = "// adds two numbers\nfunction add(first, second) {\n  var total = first + second;\n  return total;\n}\n";

	/** Runs the build in a JVM of its own and answers Ant's exit code. */
	private int ant(String task) throws Exception {
		// Rewritten on every run; Ant's base folder defaults to the build file's folder, so
		// relative task paths resolve inside dir.
		File build = dir.resolve("build.xml").toFile();
		Files.writeString(build.toPath(), "<project default='js'><taskdef name='compressjs' classname='wfr.util.CompressJS'/>"
				+ "<target name='js'>" + task + "</target></project>");
		// Same java and classpath as the test, so the child finds both Ant and
		// wfr.util.CompressJS.
		Process ant = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "org.apache.tools.ant.Main", "-f", build.getPath())
				.redirectErrorStream(true).start();
		// The log is read to its end before waitFor, so the child never blocks on a full pipe.
		output = new String(ant.getInputStream().readAllBytes());
		return ant.waitFor();
	}

	@Test
	void compressesFileAndFilesets() throws Exception {
		Files.createDirectories(dir.resolve("src/lib"));
		Files.writeString(dir.resolve("src/a.js"), SCRIPT);
		// A second file with add renamed sum, one folder deeper, for the fileset run.
		Files.writeString(dir.resolve("src/lib/b.js"), SCRIPT.replace("add", "sum"));

		assertEquals(0, ant("<compressjs file='src/a.js' tofile='out/a.js'/>"), output);
		String out = Files.readString(dir.resolve("out/a.js"));
		assertFalse(out.contains("adds two numbers"), out);
		// The local total is renamed and the comment dropped, while function add keeps its name.
		assertFalse(out.contains("total"), out);
		assertTrue(out.contains("function add(") && out.length() < SCRIPT.length(), out);
		// the task's message (its words are hidden): the number of files and the destination folder
		assertTrue(output.contains("[compressjs] 1" + dir.resolve("out")), output);

		// flatten drops the lib subfolder, so both files land directly in flat.
		assertEquals(0, ant("<compressjs todir='flat' flatten='true'><fileset dir='src' includes='**/*.js'/></compressjs>"), output);
		assertTrue(Files.exists(dir.resolve("flat/a.js")) && Files.exists(dir.resolve("flat/b.js")));
		assertTrue(Files.readString(dir.resolve("flat/b.js")).contains("function sum("));
	}

	@Test
	void badScriptAndBadAttributes() throws Exception {
		Files.writeString(dir.resolve("bad.js"), "function ( {");
		// By default a script that cannot be parsed fails the build.
		assertNotEquals(0, ant("<compressjs file='bad.js' tofile='out/bad.js'/>"), output);
		// With failonerror false the build passes but writes no output file.
		assertEquals(0, ant("<compressjs file='bad.js' tofile='out/bad.js' failonerror='false'/>"), output);
		assertFalse(Files.exists(dir.resolve("out/bad.js")));

		// Without tofile, and with a missing source, the build fails.
		assertNotEquals(0, ant("<compressjs file='bad.js'/>"), output);
		assertNotEquals(0, ant("<compressjs file='missing.js' tofile='out/m.js'/>"), output);
	}
}
