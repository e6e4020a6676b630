package wfr.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the CompressJS task from a build file, as Ant does.
 */
class CompressJSTest {

	@TempDir
	Path dir;

	private static final String SCRIPT = "// adds two numbers\nfunction add(first, second) {\n  var total = first + second;\n  return total;\n}\n";

	private void ant(String task) throws Exception {
		File build = dir.resolve("build.xml").toFile();
		Files.writeString(build.toPath(), "<project default='js'><taskdef name='compressjs' classname='wfr.util.CompressJS'/>"
				+ "<target name='js'>" + task + "</target></project>");
		Project project = new Project();
		project.init();
		project.setBaseDir(dir.toFile());
		ProjectHelper.configureProject(project, build);
		project.executeTarget("js");
	}

	@Test
	void compressesFileAndFilesets() throws Exception {
		Files.createDirectories(dir.resolve("src/lib"));
		Files.writeString(dir.resolve("src/a.js"), SCRIPT);
		Files.writeString(dir.resolve("src/lib/b.js"), SCRIPT.replace("add", "sum"));

		ant("<compressjs file='src/a.js' tofile='out/a.js'/>");
		String out = Files.readString(dir.resolve("out/a.js"));
		assertFalse(out.contains("adds two numbers"), out);
		assertFalse(out.contains("total"), out);
		assertTrue(out.contains("function add(") && out.length() < SCRIPT.length(), out);

		ant("<compressjs todir='flat' flatten='true'><fileset dir='src' includes='**/*.js'/></compressjs>");
		assertTrue(Files.exists(dir.resolve("flat/a.js")) && Files.exists(dir.resolve("flat/b.js")));
		assertTrue(Files.readString(dir.resolve("flat/b.js")).contains("function sum("));
	}

	@Test
	void badScriptAndBadAttributes() throws Exception {
		Files.writeString(dir.resolve("bad.js"), "function ( {");
		assertThrows(BuildException.class, () -> ant("<compressjs file='bad.js' tofile='out/bad.js'/>"));
		ant("<compressjs file='bad.js' tofile='out/bad.js' failonerror='false'/>");
		assertFalse(Files.exists(dir.resolve("out/bad.js")));

		assertThrows(BuildException.class, () -> ant("<compressjs file='bad.js'/>"));
		assertThrows(BuildException.class, () -> ant("<compressjs file='missing.js' tofile='out/m.js'/>"));
	}
}
