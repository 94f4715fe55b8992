package eu.pelviria.praxis.client;

import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.client.ui.controller.FrameController;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.SplashWindow;
import eu.pelviria.praxis.common.events.ClientToServerEvent;
import eu.pelviria.praxis.common.events.CommunicationFacade;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * A client of a server: it logs in, asks for runs and their results. The window uses the one in
 * uiClient; the bridge makes its own, without a window.
 */
public class Client {
	/** How long connectAndWaitAnswer waits for the server, in seconds */
	protected static final int AUTHENTIFICATION_TIMEOUT = 60;

	/**
	 * Set once by main before the window is built; FrameUI, WorkflowsTree and the controllers
	 * reach the client only through this field.
	 */
	public static Client uiClient;

	protected CommunicationFacade connection;
	/**
	 * A new latch for each connectAndWaitAnswer call. The listener counts it down when the
	 * server's answer arrives.
	 */
	protected CountDownLatch authentificationAnswered;
	/**
	 * null means the server accepted the login; otherwise it is a message key followed by its
	 * parameters.
	 */
	protected String[] authentificationError;
	/** The workspaces of the window */
	protected final List<Workspace> workspaces = new ArrayList<Workspace>();
	/** The results the server sent, the newest of each execution */
	protected final List<Result> results = new ArrayList<Result>();

	/** Starts the client window */
	public static void main(String[] args) {
		SplashWindow.showSplash();
		// Assigned before the Swing job runs, so the window code finds the client when it starts.
		uiClient = new Client();
		SwingUtilities.invokeLater(() -> {
			FrameUI frame = new FrameUI();
			// The controller must be set before addWorkspace, because addWorkspace calls
			// ctrl.newWorkspace.
			frame.ctrl = new FrameController(frame);
			frame.addWorkspace(I18N.s("UI.workspace.default_name"));
			frame.setVisible(true);
			SplashWindow.disposeSplash();
			// Runs after the default workspace exists, so currentWorkspace() is not null here.
			frame.currentWorkspace().ctrl.restoreLastSession();
		});
	}

	public Client() {
	}

	/**
	 * Opens the connection to the server and starts receiving its events.
	 * @param connection {kind, host, port}, as Utile.serverForString gives it
	 */
	public void initConnection(String[] connection) throws IOException {
		try {
			// Runtime failures from buildConnection are wrapped, so callers handle a single
			// checked type.
			this.connection = CommunicationFacade.buildConnection("Client", connection);
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage(), e);
		}
		this.connection.addListener(new ServerToClientEvent.ServerToClientEventListener() {
			public void receivedAuthentificationStatus(ServerToClientEvent event) {
				// The data may be a String[], another object (kept as a one-element array of its
				// text), or null, which means accepted.
				authentificationError = event.data instanceof String[] ? (String[]) event.data
						: event.data == null ? null : new String[] { String.valueOf(event.data) };
				// Releases the thread waiting in connectAndWaitAnswer.
				authentificationAnswered.countDown();
			}
			public void receivedAvailableResults(ServerToClientEvent event) {}
			public void receivedExecutionStatus(ServerToClientEvent event) {}
			public void receivedExecutionResults(ServerToClientEvent event) {}
			public void receivedMessage(ServerToClientEvent event) {}
			public void disconnected(Exception exception) {}
		});
		// Started only after the listener is added, so no early answer goes unheard.
		this.connection.start();
	}

	public CommunicationFacade getConnection() {
		return connection;
	}

	/**
	 * Sends the login and password, and waits for the server's answer.
	 * @param remember true to keep the login in the preferences, for the next connection
	 * @return null when the server accepted them, else the error: a message key and its parameters
	 */
	public String[] connectAndWaitAnswer(String login, String password, boolean remember) {
		// The latch and the error are reset before sending, so an answer cannot arrive before
		// there is a latch to release.
		authentificationAnswered = new CountDownLatch(1);
		authentificationError = null;
		connection.send(new ClientToServerEvent(ClientToServerEvent.Type.AUTHENTIFICATION, new String[] { login, password }));
		try {
			// Waits up to 60 s. A timeout and an interruption give the same one-key error.
			if (!authentificationAnswered.await(AUTHENTIFICATION_TIMEOUT, TimeUnit.SECONDS))
				return new String[] { "client.error.no_answer" };
		} catch (InterruptedException e) {
			return new String[] { "client.error.no_answer" };
		}
		// Only the login is stored, and only when the server accepts it; the password is never
		// stored.
		if (authentificationError == null && remember)
			PraxisPreferences.set("client", "login", login);
		return authentificationError;
	}

	/** Asks the server to run the result's workflow; the result's zip file holds the inputs */
	public void requestExecution(Result result) {
		ClientToServerEvent event = new ClientToServerEvent(ClientToServerEvent.Type.EXECUTION_REQUEST, result);
		event.file_conveyor = result.getZipFile();
		connection.send(event);
	}

	public void requestResult(Result result) {
		ArrayList<Result> results = new ArrayList<Result>();
		results.add(result);
		requestResults(results);
	}

	public void requestResults(List<Result> results) {
		// The caller's list is copied into the event, so later changes to that list do not change
		// what is sent.
		connection.send(new ClientToServerEvent(ClientToServerEvent.Type.RESULTS_REQUEST, new ArrayList<Result>(results)));
	}

	public void requestsDeletionOfResults(WorkflowID workflowID, List<ExecutionID> executions) {
		connection.send(new ClientToServerEvent(ClientToServerEvent.Type.RESULTS_DELETION,
				new Object[] { workflowID, new ArrayList<ExecutionID>(executions) }));
	}

	/** Shows the message in a dialog where there is a screen, in the log otherwise */
	public void displayErrorMessage(String title, String message) {
		if (GraphicsEnvironment.isHeadless())
			Log.log.severe(title + ": " + message);
		else
			MessageDialog.showMessageDialog(null, message, MessageDialog.ERROR, title);
	}

	public Workspace createNewWorkspace() {
		Workspace w = new Workspace();
		workspaces.add(w);
		return w;
	}

	public void closeWorkspace(String name) {
		// Removes every workspace with this name, not just the first one.
		workspaces.removeIf(w -> name.equals(w.getName()));
	}

	/** Keeps a result the server sent, in place of the one of the same execution */
	public synchronized void keepResult(Result result) {
		// At most one result is kept per execution ID; the newest one replaces the older.
		results.removeIf(r -> r.executionID().equals(result.executionID()));
		results.add(result);
	}

	public synchronized List<Result> resultsOf(WorkflowID id) {
		List<Result> l = new ArrayList<Result>();
		for (Result r : results) if (r.workflowID().equals(id)) l.add(r);
		return l;
	}

	/** The folder of a result's files: <workspace>/<workflow>/<dumpID> */
	public static File resultFolder(Result result) {
		// For example, workflow "align" with dumpID "d42" gives <workspace>/align/d42.
		return new File(PraxisPreferences.workspace(), result.workflowID().name() + "/" + result.executionID().dumpID());
	}
}
