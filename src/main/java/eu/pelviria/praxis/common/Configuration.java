package eu.pelviria.praxis.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The settings of a Praxis process, read from conf/praxis.properties or from the file named by the
 * system property praxis.configuration.
 */
public class Configuration {
	private static final Properties properties = new Properties();

	static {
		// A missing or unreadable file is only logged; every key then reads as "".
		String file = System.getProperty("praxis.configuration", "conf/praxis.properties");
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			Log.log.log(Level.WARNING, "Unable to read the configuration " + file, e);
		}
	}

	/**
	 * Declared after the static block so the properties are loaded first. Defaults to 1099 when
	 * unset. A non-numeric value fails class initialisation.
	 */
	public static final int RMI_REGISTRY_PORT = Integer.parseInt(get("server.rmi.registry.port").equals("") ? "1099" : get("server.rmi.registry.port"));

	/** @return the value of the key, "" when it is unset */
	public static String get(String key) {
		return properties.getProperty(key, "").trim();
	}

	/** @return the comma-separated values of the key */
	public static String[] getArray(String key) {
		// An unset key gives one empty string, not an empty array. For example, "a, b" gives ["a",
		// "b"].
		String[] values = get(key).split(",");
		for (int i = 0; i < values.length; i++)
			values[i] = values[i].trim();
		return values;
	}

	public static boolean getBoolean(String key) {
		// Only "true", in any case, gives true.
		return Boolean.parseBoolean(get(key));
	}
}
