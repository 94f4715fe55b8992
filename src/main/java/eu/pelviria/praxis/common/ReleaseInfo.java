package eu.pelviria.praxis.common;

public class ReleaseInfo {
	public static final String NAME = "Praxis";
	public static final String VERSION = "1.0";

	/** @return the name and the version of this release */
	public static String[] getVersionInfo() {
		// Returns a new array on each call, so callers may change it.
		return new String[] { NAME, VERSION };
	}
}
