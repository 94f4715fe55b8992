package eu.pelviria.praxis.platform;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.ReleaseInfo;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.CommunicationFacade;
import eu.pelviria.praxis.common.events.Event;
import eu.pelviria.praxis.platform.execution.PlatformExecution;
import eu.pelviria.praxis.server.execution.ExecutionEngine;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;

/**
 * Utility functions and requests remote for the Platforms.
 * 
 * For more information, see
 * {@link eu.pelviria.praxis.platform.AbstractPlatform}
 * 
 */
public class Platform extends AbstractPlatform {

	/**
	 * Executions are keyed by their execution directory. The map is concurrent because
	 * registration and lookup are not synchronized, while removal and membership tests are.
	 */
	private ConcurrentHashMap<File, PlatformExecution> executions;

	public Platform(CommunicationFacade cnx, String configurationFile) {
		super(cnx, initConfiguration(configurationFile));
		executions = new ConcurrentHashMap<File, PlatformExecution>();
	}

	public Platform(CommunicationFacade cnx, Document configuration) {
		super(cnx, configuration);
		executions = new ConcurrentHashMap<File, PlatformExecution>();
	}

	public void registerExecution(File key, PlatformExecution execution) {
		executions.put(key, execution);
	}

	public PlatformExecution getExecution(File key) {
		return executions.get(key);
	}

	/** 
	 * Attempt to kill the execution represented by the file key. Interrupt the connection through its {@link PlatformExecution#cancel()} method.
	 * @param key the execution file to kill.
	 * @return true if the execution was present, false else.
	 */
	public synchronized boolean removeExecution(File key) {
		// Removing before cancelling means a second call for the same key finds nothing and
		// returns false, so cancel() runs at most once per registered execution.
		PlatformExecution execution = executions.remove(key);
		if (execution == null) {
			return false;
		}
		execution.cancel();
		return true;
	}

	/**
	 * Tell whether an execution indexed by directory key is in the executions hashtable.
	 * @param key the directory where the execution resides.
	 * @return true if such an execution is registered.
	 */
	public synchronized boolean executesWorkflow(File key) {
		return executions.containsKey(key);
	}

	@Override
	public void serverCancelsExecution(Event event) {
		Utile.unimplemented();
	}

	@Override
	public void serverRequestsExecution(Event event) {
		ExecutionEngine executionEngine = (ExecutionEngine) event.data;
		File execDir = executionEngine.getExecutionDirectory();
		// The zip is always expected at "script.zip" inside the execution directory, whether or
		// not a file came with the event.
		File zipFile = new File(execDir, "script.zip");

		// Move the received zip file to where it belongs
		if (event.file_conveyor != null)
			Utile.renameFile(event.file_conveyor, zipFile);

		PlatformExecution exec = new PlatformExecution(this, executionEngine,
				zipFile);
		// Registering before start() lets executesWorkflow and removeExecution see the execution
		// as soon as it begins running.
		registerExecution(execDir, exec);

		// Launch the execution
		exec.start();
	}

	/** 
	 * Build a platform from its configuration. The configuration should be under the platform.a part of the configuration.
	 * Initiates a connection to the Server and builds the platform.
	 * @param platform_confID The identifier of the platform configuration.
	 * @param connection The copy of connection['platform.a.connection'] in the global configuration tree.
	 * @return The Platform object.
	 * @throws IOException If the connection cannot be acquired.
	 */
	static public Platform launchPlatform(String platform_confID,
			String[] connection) throws IOException {
		// Extract the configuration for platform.a
		String configurationFile = Configuration.get("platform."
				+ platform_confID);
		Document conf = initConfiguration(configurationFile);

		return launchPlatform(conf, connection);
	}

	/** 
	 * Initiates a connection to the Server and builds the platform.
	 * @param configuration The Document of the platform configuration
	 * @param connection The copy of connection['platform.a.connection'] in the global configuration tree.
	 * @return The Platform object.
	 * @throws IOException If the connection cannot be acquired.
	 */
	static public Platform launchPlatform(Document configuration,
			String[] connection) throws IOException {

		// Opens the connection with the Server.
		CommunicationFacade cnx = CommunicationFacade.buildConnection(
				"Platform", connection);
		// The connection is started before the Platform exists, so events arriving in between
		// reach no platform listener.
		cnx.start();

		return new Platform(cnx, configuration);
	}

	/** 
	 * "Static main" for Platform. Reads the platforms configuration, retrieves the configurationFile and launchs the platform.
	 * @throws IOException If the configuration files are not present or in case of a failure to connect the client to the server.
	 */
	static public void launch() throws IOException {
		String[] platforms = Configuration.getArray("platforms");

		String conn_def = Configuration.get("platform.connection");
		String[] conn = Utile.serverForString(conn_def);

		// Empty entries in the "platforms" list are skipped, so a blank or trailing separator
		// launches nothing. Every platform shares the same server connection parameters.
		for (String p : platforms)
			if (!"".equals(p))
				launchPlatform(p, conn);

	}

	/** 
	 * Start a Platform.
	 * @param args "--version" as first argument prints the version and exits.
	 * @throws IOException If the configuration files are not present or in case of a failure to connect the client to the server.
	 */
	public static void main(String[] args) throws IOException {
		// Only the first argument is checked; any other arguments are ignored.
		if (args.length > 0 && "--version".equals(args[0])) {
			System.out.printf("%s\t%s\n",
					ReleaseInfo.getVersionInfo());
			System.exit(0);
		}
		launch();
	}
}
