/*
 * Runs small sh scripts through SystemExecution in a temporary folder. They check exit codes,
 * standard input, the output limit, a delegate that rewrites the command, and cancelling.
 */
package eu.pelviria.praxis.common;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Map;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class SystemExecutionTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	SystemExecution sh(String script, String... stdin) {
		return new SystemExecution(new String[] {"sh", "-c", script}, stdin, tmp.getRoot());
	}

	@Test public void runsAndGivesBackTheExitCode() throws Exception {
		StringWriter out = new StringWriter(), pwd = new StringWriter();
		// The stdin strings are fed in order, so cat echoes both lines, and execute returns the
		// script's exit code, 3.
		assertEquals(3, sh("cat; exit 3", "a\n", "b\n").execute(out, -1, null, -1));
		assertEquals("a\nb\n", out.toString());
		assertEquals(0, new SystemExecution("pwd -P", tmp.getRoot()).execute(pwd, -1, null, -1));
		assertEquals(tmp.getRoot().getCanonicalPath() + "\n", pwd.toString());
	}

	@Test(timeout = 30000) public void outputIsCutAtItsLimitWhileTheChildIsDrained() throws Exception {
		StringWriter out = new StringWriter();
		String big = "head -c 300000 /dev/zero";
		// The script writes 300000 x characters to stdout, then 300000 zero bytes to stderr.
		// Output is cut to 4 characters, yet the child is still drained, so it reaches exit 5
		// within the timeout.
		assertEquals(5, sh(big + " | tr '\\0' x && " + big + " >&2 && exit 5").execute(out, 4, null, -1));
		assertEquals("xxxx", out.toString());
	}

	@Test public void delegateChangesTheCommandAndASecondRunThrows() throws Exception {
		StringWriter out = new StringWriter();
		SystemExecution e = sh("exit 1");
		// The delegate turns sh -c into an echo of the script text, so the exit code is 0 and the
		// script is printed. A second execute on the same object throws.
		assertEquals(0, e.execute(out, -1, null, -1, new SystemExecution.Delegate() {
			@Override public String[] prepareForExecution(String[] c, Map<String, String> env) {
				return new String[] {"echo", c[2]};
			}
		}));
		assertEquals("exit 1\n", out.toString());
		assertThrows(IllegalStateException.class, () -> e.execute(null, -1, null, -1));
	}

	@Test public void cancelBeforeExecuteReturnsMinusOneWithoutRunning() throws Exception {
		SystemExecution e = sh("touch ran");
		e.cancel();
		// Cancelled beforehand, execute returns -1 and touch never runs.
		assertEquals(-1, e.execute(null, -1, null, -1));
		assertFalse(new File(tmp.getRoot(), "ran").exists());
	}

	@Test(timeout = 30000) public void cancelAfterAFailedStartReturns() throws Exception {
		SystemExecution e = new SystemExecution(new String[] {"/no/such/program"}, null, tmp.getRoot());
		// A program that can't start gives -1, and a cancel after that must still return.
		assertEquals(-1, e.execute(null, -1, null, -1));
		e.cancel();
	}
}
