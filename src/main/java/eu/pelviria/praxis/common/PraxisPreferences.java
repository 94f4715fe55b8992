package eu.pelviria.praxis.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The user's preferences, kept in one properties file: ~/.praxis/preferences.properties or the file
 * named by the system property praxis.preferences. A preference is a key within a node.
 */
public class PraxisPreferences {
	private static final File file = new File(System.getProperty("praxis.preferences",
			System.getProperty("user.home") + "/.praxis/preferences.properties"));
	private static final Properties preferences = new Properties();

	static {
		// Without a file, every preference reads as unset.
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				preferences.load(in);
			} catch (IOException e) {
				Log.log.log(Level.WARNING, "Unable to read the preferences " + file, e);
			}
	}

	/** @return the preference, "" when it is unset */
	public static synchronized String get(String node, String key) {
		// The stored key is node.key, e.g. ("client", "login") gives "client.login".
		return preferences.getProperty(node + "." + key, "");
	}

	public static synchronized void set(String node, String key, String value) {
		// Each set rewrites the whole file. On a failed write, the value still holds in memory for
		// the rest of the run.
		preferences.setProperty(node + "." + key, value);
		// Makes the parent folder first so the very first save can succeed.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			preferences.store(out, "Praxis preferences");
		} catch (IOException e) {
			Log.log.log(Level.WARNING, "Unable to save the preferences " + file, e);
		}
	}

	/** @return the workspace folder, made when missing */
	public static File workspace() {
		String path = get("client", "workspace");
		// An unset path gives praxis-workspace in the home folder. A failure of mkdirs is not
		// reported.
		File dir = path.equals("") ? new File(System.getProperty("user.home"), "praxis-workspace") : new File(path);
		dir.mkdirs();
		return dir;
	}
}
