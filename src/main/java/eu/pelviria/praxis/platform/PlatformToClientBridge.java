package eu.pelviria.praxis.platform;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Environment;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.RemoteComponents;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.CommunicationFacade;
import eu.pelviria.praxis.common.events.Event;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.core.workflow.WorkflowInput;
import eu.pelviria.praxis.server.execution.platform.WorkflowExecutionEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A {@link eu.pelviria.praxis.platform.AbstractPlatform abstract platform} that uses an instance of the {@link eu.pelviria.praxis.client.Client client} to retrieve the executions.
 * This platform can be used as a bridge between a server with no associated platform yet, and a client, in order to execute workflows on the client's platform without configuring a platform for the new server.
 */
public class PlatformToClientBridge extends AbstractPlatform implements
		ServerToClientEvent.ServerToClientEventListener {

	protected Client client;

	public PlatformToClientBridge(CommunicationFacade cnx,
			Document configuration, String[] client_connection)
			throws IOException {
		super(cnx, configuration);
		client = new Client();
		launchClient(client_connection);
	}

	/*
	 * Connects the embedded client to the server, using the loose
	 * credentials as login and password.
	 * 
	 * @param connection the client connection parameters
	 * 
	 * @throws IOException If loose credentials are not enabled.
	 */
	protected void launchClient(String[] connection) throws IOException {
		// Configure the client
		if (!Environment.useLooseCredentials()) {
			// The embedded client can only log in with the loose credentials, so the bridge
			// refuses to start without them.
			Log.log.warning("CSLC unset, cannot start client in bridge");
			throw new IOException("Cannot start the client in the bridge");
		}
		String login = PraxisPreferences.get("client",
				Environment.getLooseCredentialsConfigurationName());

		// Opens the connection with the Server.
		client.initConnection(connection);
		client.getConnection().addListener(this);
		// The login name doubles as the password.
		client.connectAndWaitAnswer(login, login, false);
	}

	@Override
	public void receivedAuthentificationStatus(ServerToClientEvent event) {
		// A single String status is wrapped into a one-element array so the failure branch below
		// handles both shapes.
		if (event.data != null && event.data instanceof String) {
			Log.log.info((String) event.data);
			event.data = new String[] { (String) event.data };
		}
		// Authentication has failed
		if (event.data != null && event.data instanceof String[]) {
			String[] data = (String[]) event.data;
			// Building the localised error message with its variables
			String error;
			// The first element is the message key and the rest fill its placeholders, e.g.
			// {"key", "a", "b"} gives I18N.s("key", "a", "b"). Literal "\n" sequences in the
			// translation become real newlines.
			if (data.length > 1) {
				String[] optionalParameters = Arrays.copyOfRange(data, 1,
						data.length);
				error = I18N.s(data[0], (Object[]) optionalParameters);
				error = error.replace("\\n", "\n");
			} else if (data.length == 1) {
				error = I18N.s(data[0]);
			} else {
				error = "Unknown error";
			}
			// Building the localised title
			String error_title;
			// A localised title is looked up only when parameters are present. A key-only message
			// gets "Unknown error" as its title.
			if (data.length > 1) {
				error_title = I18N.s(data[0] + "_title");
			} else {
				error_title = "Unknown error";
			}
			Log.log.severe(error_title + ": " + error);
			client.displayErrorMessage(error_title, error);
			// Any failed authentication ends the whole process, not just the bridge.
			System.exit(-1);
		}
	}

	@Override
	public void receivedAvailableResults(ServerToClientEvent event) {
		// Only finished results (OK, WARNING, ERROR, CANCELLED) are fetched. Results still running
		// are ignored here and picked up later through status events.
		ArrayList<Result> results = (ArrayList<Result>) event.data;
		ArrayList<Result> finished_exec = new ArrayList<Result>();
		for (Result result : results) {
			switch (result.getStatus()) {
			case OK:
			case WARNING:
			case ERROR:
			case CANCELLED:
				finished_exec.add(result);
				break;
			default:
				break;
			}
		}
		if (finished_exec.size() > 0) {
			client.requestResults(finished_exec);
		}
	}

	@Override
	public void receivedExecutionResults(ServerToClientEvent event) {
		Result result = (Result) event.data;
		if (result == null) {
			Log.log.severe("Received a null result!?!");
			return;
		}
		result.setZipFile(event.file_conveyor);
		WorkflowID receivedWFID = result.workflowID();

		// result.data carries the workflow ID the server originally sent, set in
		// serverRequestsExecution. The result is re-tagged with that ID before being forwarded.
		if (result.data != null) {
			result.setWorkflowXML((WorkflowID) result.data,
					result.getWorkflowXML());
		} else {
			Log.log
					.info("Received a result with result.data==null. This cant be for use. "
							+ result);
		}

		sendResults(result);
		// The client's copy is deleted only once the result is closed and has been forwarded under
		// its original ID, so unfinished or untagged results stay on the client.
		if (result.data != null && result.getStatus().isClosed()) {
			Log.log.fine("Requesting deletion for " + result);
			ArrayList<ExecutionID> results = new ArrayList<ExecutionID>();
			results.add(result.executionID());
			client.requestsDeletionOfResults(receivedWFID, results);
		}
	}

	@Override
	public void disconnected(Exception exception) {
	}

	@Override
	public void receivedExecutionStatus(ServerToClientEvent event) {
		Result result = (Result) event.data;
		if (result == null) {
			Log.log.severe("Received a null result!?!");
			return;
		}
		// A closed status triggers a full result request instead of a progress report. The final
		// data then arrives through receivedExecutionResults.
		if (result.getStatus().isClosed()) {
			client.requestResult(result);
		} else {
			// Progress is reported on a copy, so the client's Result keeps its own workflow ID.
			Result progress = new Result(result);
			progress.setWorkflowXML((WorkflowID) result.data,
					result.getWorkflowXML());
			sendProgress(progress);
		}
	}

	@Override
	public void receivedMessage(ServerToClientEvent event) {
		if (event.forward) {
			client.displayErrorMessage("Message from server",
					(String) ((Object[]) event.data)[0]);
		}
	}

	@Override
	public void serverCancelsExecution(Event event) {
	}

	@Override
	public void serverRequestsExecution(Event event) {
		WorkflowExecutionEngine executionEngine = (WorkflowExecutionEngine) event.data;
		// The original workflow ID is stored in data so replies from the client can be mapped back
		// to the server's workflow.
		executionEngine.getResult().setZipFile(event.file_conveyor);
		executionEngine.getResult().data = executionEngine
				.getOriginalWorkflowID();

		Workflow wf = null;
		try {
			wf = new Workflow(new ByteArrayInputStream(executionEngine
					.getResult().getWorkflowXML()), null, false);
		} catch (InvalidXMLException e) {
			e.printStackTrace();
			// The run fails on the server's side, with no files, as it cannot be forwarded
			executionEngine.getResult().setStatus(Result.Status.ERROR);
			executionEngine.getResult().setZipFile(null);
			sendResults(executionEngine.getResult());
			return;
		}
		for (WorkflowInput input : wf.getInputs())
			if (input.filepaths().length != 0) {
				ArrayList<String> normalizedPaths = new ArrayList<String>();
				for (String path : input.filepaths()) {
					// Input paths are rewritten with '/' separators, e.g. "in\\a.txt" becomes
					// "in/a.txt" on Windows, so they carry no platform-specific separator.
					normalizedPaths.add(path.replace(File.separatorChar, '/'));
				}
				input.setContent(normalizedPaths);
			}
		Result r = executionEngine.getResult();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The workflow is re-serialised after path normalisation and replaces the XML in the
			// result sent to the client.
			wf.save(baos, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		r.setWorkflowXML(baos.toByteArray());
		client.requestExecution(r);
	}

	/** 
	 * "Static main" for this platform. Reads the platforms configuration, retrieves the configuration file and launchs the bridge.
	 * @throws IOException If the configuration files are not present or in case of a failure to connect the client to the server.
	 */
	static public void launch() throws IOException {

		String bridge_id = Configuration.get("bridge");
		String platform_conn_def = Configuration.get("bridge.platform.connection");
		String[] platform_conn = Utile.serverForString(platform_conn_def);
		String client_conn_def = Configuration.get("bridge.client.connection");
		String[] client_conn = Utile.serverForString(client_conn_def);

		// An empty "bridge" setting disables the bridge. The connection strings are still parsed
		// before this check.
		if ("".equals(bridge_id)) {
			return;
		}

		Document conf = AbstractPlatform.initConfiguration(Configuration
				.get("platform." + bridge_id));

		// Initiate the remote components to inject into the new platform
		RemoteComponents remoteComponents = new RemoteComponents(
				platform_conn[0], platform_conn[1],
				Integer.parseInt(platform_conn[2]));
		remoteComponents.init();

		// Add the resources of the remote components (checking their name
		// first)
		Element programs = conf.getRootElement().getChild("programs");
		for (String resource : remoteComponents.getResourceRepository()
				.getResources()) {
			// If the client has a resource that is not local, we can use it in
			// the platform,
			if (!resource.startsWith("local")) {
				programs.addContent(new Element("program").setAttribute("id",
						resource));
			}
		}

		// Opens the connection with the Platform.
		CommunicationFacade cnx = CommunicationFacade.buildConnection(
				"Platform", platform_conn);
		cnx.start();

		// The constructor connects the client and registers the bridge as its listener, so the
		// instance stays reachable through that listener without being kept here.
		new PlatformToClientBridge(cnx, conf, client_conn);

	}

	/**
	 * Start the bridge, in a process of its own: a failed start or login ends the process, whose
	 * connection thread would otherwise keep it alive.
	 */
	public static void main(String[] args) {
		try {
			launch();
		} catch (IOException e) {
			Log.log.log(Level.SEVERE, "The bridge cannot start", e);
			System.exit(1);
		}
	}
}
