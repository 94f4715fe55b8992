/*
 * Checks message lookup with arguments and unknown keys, configuration values, and that
 * preferences read the file named by praxis.preferences and write changes back to it.
 */
package eu.pelviria.praxis.common;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void messagesAndConfiguration() {
		assertEquals("Wrong login or password for ann", I18N.s("server.error.authentication", "ann"));
		assertEquals("OK", I18N.s("result.status.ok"));
		// An unknown message key comes back as the key itself, and its argument is dropped.
		assertEquals("no.such.key", I18N.s("no.such.key", "x"));
		assertEquals("RMI", Configuration.get("client"));
		assertEquals("", Configuration.get("no.such.key"));
	}

	@Test public void preferencesReadBackWhatWasSet() throws IOException {
		File f = tmp.newFile("p.properties");
		Files.writeString(f.toPath(), "client.login=ann\n");
		System.setProperty("praxis.preferences", f.getPath());
		assertEquals("ann", PraxisPreferences.get("client", "login"));
		// A set value must be read back and also written to the file under the key client.login.
		PraxisPreferences.set("client", "login", "bob");
		assertEquals("bob", PraxisPreferences.get("client", "login"));
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) { p.load(in); }
		assertEquals("bob", p.getProperty("client.login"));
	}
}
