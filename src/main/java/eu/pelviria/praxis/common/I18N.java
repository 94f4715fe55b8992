package eu.pelviria.praxis.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The messages shown to the user, read from messages.properties on the class path.
 */
public class I18N {
	private static final Properties messages = new Properties();

	static {
		try (InputStream in = I18N.class.getResourceAsStream("/messages.properties")) {
			messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			Log.log.log(Level.WARNING, "Unable to read messages.properties", e);
		}
	}

	/** @return the message of the key formatted with args, or the key itself when it is unknown */
	public static String s(String key, Object... args) {
		String message = messages.getProperty(key);
		if (message == null)
			return key;
		// Without args the message is returned raw. With args, MessageFormat applies, so a single
		// quote must be doubled. For example, "{0} files" with 3 gives "3 files".
		return args.length == 0 ? message : MessageFormat.format(message, args);
	}
}
