/*
 * Runs the Platform main class with --version in a child JVM from the running java.home. It
 * expects exit status 0 and, on standard output, exactly the name, a tab, the version and a
 * newline.
 */
package eu.pelviria.praxis.platform;

import static org.junit.Assert.*;

import eu.pelviria.praxis.common.ReleaseInfo;
import java.io.File;
import org.junit.Test;

public class PlatformVersionTest {
	@Test(timeout = 60000) public void versionPrintsNameTabVersionAndExits0() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "eu.pelviria.praxis.platform.Platform", "--version")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// All of standard output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertEquals(ReleaseInfo.NAME + "\t" + ReleaseInfo.VERSION + "\n", out);
	}
}
