/*
 * Runs real shell commands through Functions' exec, exec2 and execCommandAsList and checks their
 * output. It also covers outputs larger than a pipe buffer and the handing of every call to a
 * shell set with WebrunShell.setOtherShell.
 */
package wfr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs commands through Functions, which hands them to WebrunShell.
 */
class WebrunShellTest {

	@Test
	void runsCommands(@TempDir Path dir) throws Exception {
		// The double-quoted "one two" stays one argument, so printf joins the two arguments with
		// "|".
		assertEquals("one two|three\n", Functions.execCommandAsList("printf %s|%s\\n \"one two\" three"));
		assertEquals("a b\n", Functions.exec2("echo a b"));
		Path made = dir.resolve("made");
		// exec returns nothing, so the created file shows that the command ran.
		Functions.exec("touch " + made);
		assertEquals(true, Files.exists(made));
	}

	/** Output past the pipe buffer, on either stream, must not block the command. */
	@Test
	void commandsWithLargeOutputEnd(@TempDir Path dir) throws Exception {
		// The script writes 100000 lines to stderr and then "done" to stdout, and only stdout is
		// expected back.
		Path script = Files.writeString(dir.resolve("noisy.sh"), "seq 100000 >&2\necho done\n");
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			Functions.exec("seq 100000");
			assertEquals("done\n", Functions.exec2("sh " + script));
			assertEquals("done\n", Functions.execCommandAsList("sh " + script));
		});
	}

	@Test
	void handsCommandsToTheShellSetInItsPlace() throws Exception {
		StringBuilder ran = new StringBuilder();
		// execCommandAsList and exec2 both go to the replacement's exec2, while exec goes to its
		// exec.
		WebrunShell.setOtherShell(new WebrunShellInterface() {
			public String exec2(String command) {
				return "ran " + command;
			}

			public void exec(String command) {
				ran.append(command);
			}
		});
		try {
			assertEquals("ran ls", Functions.execCommandAsList("ls"));
			assertEquals("ran ls", Functions.exec2("ls"));
			Functions.exec("rm x");
			assertEquals("rm x", ran.toString());
		} finally {
			// Resetting to null in finally keeps the replacement from answering later tests.
			WebrunShell.setOtherShell(null);
		}
	}
}
