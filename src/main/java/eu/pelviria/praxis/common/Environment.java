package eu.pelviria.praxis.common;

/**
 * What the process environment says. The variable CSLC ("loose credentials") names the client
 * preference that holds a login which doubles as its password.
 */
public class Environment {
	public static boolean useLooseCredentials() {
		// Only presence counts: a variable set to an empty value still turns this on.
		return System.getenv("CSLC") != null;
	}

	public static String getLooseCredentialsConfigurationName() {
		// Null when the variable is unset.
		return System.getenv("CSLC");
	}
}
