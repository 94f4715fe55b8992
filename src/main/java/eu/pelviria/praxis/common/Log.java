package eu.pelviria.praxis.common;

import java.util.logging.Logger;

/**
 * The logger shared by every part of Praxis.
 */
public class Log {
	/**
	 * Logger.getLogger returns the same instance for this name, so a level set anywhere applies
	 * everywhere.
	 */
	public static final Logger log = Logger.getLogger("eu.pelviria.praxis");
}
