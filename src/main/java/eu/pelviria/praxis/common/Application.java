package eu.pelviria.praxis.common;

import java.util.logging.Level;

import javax.swing.UIManager;

/**
 * The single application object of a client: made once, it sets the look and feel of the window.
 */
public class Application {
	private static Application application;

	/**
	 * A failure is logged at FINE and the default look and feel is kept, so the constructor never
	 * throws.
	 */
	private Application() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			Log.log.log(Level.FINE, "Default look and feel kept", e);
		}
	}

	/**
	 * Synchronized so that two threads cannot make two instances.
	 */
	public static synchronized Application getApplication() {
		if (application == null)
			application = new Application();
		return application;
	}
}
