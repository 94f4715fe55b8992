/*
 * Builds the main window and runs both the user's menu jobs and the server's events. The
 * constructor puts the workflows tree beside the workspace tabs and adds the status bar and three
 * menus, whose items each go through attempt, which logs a failure and shows it in a dialog. As a
 * server listener, it gets events on the connection's thread and hands view work to the Swing
 * thread with invokeLater. Results are kept in Client.uiClient and mirrored in the tree, and
 * closed runs without a local folder get their files requested. The ctrl field must be set before
 * addWorkspace runs.
 */
package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.client.ui.controller.FrameController;
import eu.pelviria.praxis.client.ui.dialog.ChooseWorkflowNameDialog;
import eu.pelviria.praxis.client.ui.dialog.ClientOptions;
import eu.pelviria.praxis.client.ui.dialog.ConnectionDialog;
import eu.pelviria.praxis.client.ui.dialog.InputDialog;
import eu.pelviria.praxis.client.ui.dialog.JFileChooserBuilder;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.client.ui.dialog.OptionsDialog;
import eu.pelviria.praxis.common.DetailedErrorDialog;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.CommunicationFacade;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.core.workflow.WorkflowInput;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The client window: the workflows tree, one tab per workspace, the status bar and the menu.
 * It follows the server's events once connected.
 */
public class FrameUI extends JFrame implements ServerToClientEvent.ServerToClientEventListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Set to the newest frame in its constructor; WorkflowsTree and the controllers reach the
	 * window through it.
	 */
	public static FrameUI FRAME_UI;

	/** A job of the menu; a failure is shown in a dialog */
	public interface Job {
		/**
		 * Declared to throw Exception so menu handlers can throw checked exceptions and leave the
		 * catching to attempt.
		 */
		void run() throws Exception;
	}

	public final WorkflowsTree workflowsTree = new WorkflowsTree();
	public final JTabbedPane workspaces = new JTabbedPane();
	private final StatusBar statusBar = new StatusBar();
	/**
	 * Must be set before addWorkspace is called, since that calls ctrl.newWorkspace; main sets it
	 * right after building the frame.
	 */
	public FrameController ctrl;

	public FrameUI() {
		super(I18N.s("UI.frame.title"));
		FRAME_UI = this;
		OptionsDialog.defaultDelegate = ClientOptions.class;
		// The tree sits in a scroll pane on the left, and the divider starts 220 pixels from the
		// left edge.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(workflowsTree), workspaces);
		split.setDividerLocation(220);
		add(split);
		// The content pane's default BorderLayout puts the split, added without a constraint, in
		// the centre and the status bar below it.
		add(statusBar, BorderLayout.SOUTH);
		JMenuBar bar = new JMenuBar();
		JMenu m = menu(bar, "UI.menu.workspace");
		item(m, "UI.menu.new_workspace", this::newWorkspace);
		item(m, "UI.menu.close_workspace", this::closeWorkspace);
		item(m, "UI.menu.save", this::saveWorkspace);
		item(m, "UI.menu.options", this::options);
		m = menu(bar, "UI.menu.workflow");
		item(m, "UI.menu.new_workflow", this::newWorkflow);
		item(m, "UI.menu.open_workflow", this::openWorkflow);
		item(m, "UI.menu.close_workflow", this::closeWorkflow);
		item(m, "UI.menu.inputs", this::editInputs);
		m = menu(bar, "UI.menu.server");
		item(m, "UI.menu.connect", this::connect);
		item(m, "UI.menu.run", this::run);
		item(m, "UI.menu.results", this::showResults);
		setJMenuBar(bar);
		statusBar.setMessage(I18N.s("UI.status.not_connected"));
		// Closing the window ends the whole program.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(960, 640);
	}

	private static JMenu menu(JMenuBar bar, String key) {
		JMenu m = new JMenu(I18N.s(key));
		bar.add(m);
		return m;
	}

	private void item(JMenu menu, String key, Job job) {
		JMenuItem item = new JMenuItem(I18N.s(key));
		// The item's key serves as both the log message and the error dialog's title.
		item.addActionListener(e -> attempt(key, job));
		menu.add(item);
	}

	/**
	 * Called on the Swing thread for menu items and on connect's own thread, so any job's
	 * exception ends in the log and a DetailedErrorDialog instead of escaping.
	 */
	private void attempt(String key, Job job) {
		try {
			job.run();
		} catch (Exception x) {
			Log.log.log(Level.WARNING, key, x);
			new DetailedErrorDialog(this, I18N.s(key), I18N.s("UI.dialog.failure"), x).setVisible(true);
		}
	}

	public StatusBar getStatusBar() {
		return statusBar;
	}

	public WorkspacePanel currentWorkspace() {
		// JTabbedPane returns null when no tab is selected, so callers check for null.
		return (WorkspacePanel) workspaces.getSelectedComponent();
	}

	public WorkflowPanel currentWorkflow() {
		WorkspacePanel ws = currentWorkspace();
		return ws == null ? null : (WorkflowPanel) ws.getSelectedComponent();
	}

	public WorkflowPanel panelFor(WorkflowID id) {
		// Searches every workspace's tabs in order and returns the first panel whose workflow id
		// equals the given one, or null when that workflow is not open.
		for (int i = 0; i < workspaces.getTabCount(); i++) {
			for (WorkflowPanel p : ((WorkspacePanel) workspaces.getComponentAt(i)).panels()) {
				if (p.workflow.id().equals(id)) return p;
			}
		}
		return null;
	}

	/** Brings forward the tab of a workflow, or of a result's workflow which then consults it */
	public WorkflowPanel show(Object workflowOrResult) {
		// Anything that is not a Result must be a Workflow; any other type fails the cast below.
		Result r = workflowOrResult instanceof Result ? (Result) workflowOrResult : null;
		WorkflowPanel p = panelFor(r != null ? r.workflowID() : ((Workflow) workflowOrResult).id());
		if (p == null) return null;
		workspaces.setSelectedComponent(p.workspace());
		p.workspace().setSelectedComponent(p);
		// For a workflow r is null, which returns the panel to editing; for a result the panel
		// consults that result.
		p.consult(r);
		return p;
	}

	public void newWorkspace() {
		String name = new InputDialog(this, I18N.s("UI.dialog.workspace_name"), I18N.s("UI.menu.new_workspace")).showInput();
		// A cancel (null) or a blank name adds nothing; "  Lab " becomes the tab "Lab".
		if (name != null && !name.trim().isEmpty()) addWorkspace(name.trim());
	}

	/** Adds a workspace tab and its model through the FrameController */
	public WorkspacePanel addWorkspace(String name) {
		WorkspacePanel p = new WorkspacePanel(this);
		workspaces.addTab(name, p);
		// The tab is added and selected before the controller gets the panel, so currentWorkspace
		// already returns it.
		workspaces.setSelectedComponent(p);
		ctrl.newWorkspace(name, p);
		return p;
	}

	public void closeWorkspace() {
		WorkspacePanel p = currentWorkspace();
		if (p == null) return;
		// The workflows leave the tree before the tab is removed, because panels reads the tab's
		// components.
		for (WorkflowPanel w : p.panels()) workflowsTree.removeWorkflow(w.workflow);
		ctrl.closeWorkspace(p.ctrl.getWorkspace().getName());
		workspaces.remove(p);
	}

	public void newWorkflow() {
		WorkspacePanel p = currentWorkspace();
		if (p == null) return;
		// The names already in this workspace go to the dialog; a null answer means the user
		// cancelled.
		String[] names = p.ctrl.getWorkspace().getWorkflows().stream().map(Workflow::getName).toArray(String[]::new);
		String name = ChooseWorkflowNameDialog.showDialog(this, I18N.s("UI.menu.new_workflow"), "", names);
		if (name != null) workflowsTree.addWorkflow(p.ctrl.newWorkflow(name).workflow);
	}

	public void openWorkflow() {
		WorkspacePanel p = currentWorkspace();
		if (p == null) return;
		JFileChooser chooser = JFileChooserBuilder.build(null);
		chooser.setCurrentDirectory(PraxisPreferences.workspace());
		chooser.setFileFilter(new JFileChooserBuilder.ExtensionFilter(I18N.s("UI.dialog.xml_files"), "xml"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			p.ctrl.openWorkflow(chooser.getSelectedFile().getPath());
		}
	}

	public void saveWorkspace() {
		WorkspacePanel p = currentWorkspace();
		if (p == null) return;
		p.ctrl.saveWorkspace();
		// The workspace files are written before the session, then every tab of the workspace
		// loses its change star.
		p.ctrl.saveSession();
		for (WorkflowPanel w : p.panels()) w.setChanged(false);
	}

	public void closeWorkflow() {
		WorkflowPanel w = currentWorkflow();
		if (w == null) return;
		WorkspacePanel p = w.workspace();
		p.ctrl.closeWorkflow(w.workflow);
		// The controller drops the model's workflow before the tab is removed from its workspace.
		p.remove(w);
	}

	public void editInputs() {
		WorkflowPanel w = currentWorkflow();
		if (w == null) return;
		List<WorkflowInput> inputs = w.workflow.getInputs();
		if (inputs.isEmpty()) {
			MessageDialog.showMessageDialog(this, I18N.s("UI.dialog.no_input"), MessageDialog.INFO, I18N.s("UI.menu.inputs"));
			return;
		}
		String[] names = inputs.stream().map(WorkflowInput::getName).toArray(String[]::new);
		// A single input is edited directly; with several, the user picks a name, and a cancel
		// gives null.
		Object name = names.length == 1 ? names[0] : JOptionPane.showInputDialog(this, I18N.s("UI.dialog.choose_input"),
				I18N.s("UI.menu.inputs"), JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		// indexOf maps the chosen name back to its input, so with duplicate names the first match
		// is taken.
		if (name != null) w.ctrl.editInput(inputs.get(Arrays.asList(names).indexOf(name)));
	}

	/**
	 * Connects on a thread of its own: the window stays live while the server answers, and the
	 * ConnectionDialog must be built off the Swing thread (there, filling its server field fires its
	 * caret listener before it has found its OK button).
	 */
	public void connect() {
		new Thread(() -> attempt("UI.menu.connect", this::connectNow)).start();
	}

	private void connectNow() throws Exception {
		ConnectionDialog dialog = new ConnectionDialog(this);
		// A cancelled dialog leaves the connection untouched.
		if (dialog.showDial() != JOptionPane.OK_OPTION) return;
		statusBar.setSubMessage(I18N.s("UI.status.connecting"));
		Client client = Client.uiClient;
		client.initConnection(dialog.getServer());
		// The frame subscribes once the connection is started but before the login is sent.
		client.getConnection().addListener(this);
		// Blocks this thread for up to AUTHENTIFICATION_TIMEOUT seconds; true stores the login in
		// the preferences when the server accepts it.
		String[] error = client.connectAndWaitAnswer(dialog.getLogin(), dialog.getPassword(), true);
		statusBar.setSubMessage("");
		if (error == null) {
			statusBar.setMessage(I18N.s("UI.status.connected", dialog.getLogin()));
		} else {
			// error[0] is a message key and the rest its parameters: {"client.error.no_answer"}
			// gives no parameters and the title key "client.error.no_answer_title".
			Object[] params = Arrays.copyOfRange(error, 1, error.length);
			MessageDialog.showMessageDialog(this, I18N.s(error[0], params), MessageDialog.ERROR, I18N.s(error[0] + "_title"));
		}
	}

	public void run() throws Exception {
		WorkflowPanel w = currentWorkflow();
		if (w == null) return;
		CommunicationFacade cnx = Client.uiClient.getConnection();
		// The connection is null until connect has run once.
		if (cnx == null || !cnx.isConnected()) {
			MessageDialog.showMessageDialog(this, I18N.s("UI.dialog.not_connected"), MessageDialog.WARN, I18N.s("UI.menu.run"));
			return;
		}
		w.ctrl.run();
		statusBar.setSubMessage(I18N.s("UI.status.run_requested", w.workflow.getName()));
	}

	public void showResults() {
		WorkflowPanel w = currentWorkflow();
		if (w != null) w.ctrl.showResults();
	}

	public void options() throws Exception {
		new OptionsDialog(this).setVisible(true);
	}

	/** Keeps a result the server sent, and shows it in the tree */
	private void keep(Result result) {
		Client.uiClient.keepResult(result);
		workflowsTree.addResult(result);
	}

	/**
	 * Client's own listener records the answer and releases connectAndWaitAnswer's latch.
	 */
	public void receivedAuthentificationStatus(ServerToClientEvent event) {
		// connectAndWaitAnswer reads it
	}

	@SuppressWarnings("unchecked")
	public void receivedAvailableResults(ServerToClientEvent event) {
		// Runs on the Swing thread. Each listed result is kept and shown; a closed one whose
		// folder is absent, such as one run from another session, has its files requested.
		SwingUtilities.invokeLater(() -> {
			for (Result r : (List<Result>) event.data) {
				keep(r);
				if (r.getStatus().isClosed() && !Client.resultFolder(r).exists()) Client.uiClient.requestResult(r);
			}
		});
	}

	public void receivedExecutionStatus(ServerToClientEvent event) {
		// Read here, off the Swing thread, so the lambda captures the result itself.
		Result r = (Result) event.data;
		SwingUtilities.invokeLater(() -> {
			keep(r);
			WorkflowPanel p = panelFor(r.workflowID());
			if (p != null) p.canvas.showRun(r);
			// Once the run is closed its files are asked for; they come back through
			// receivedExecutionResults.
			if (r.getStatus().isClosed()) Client.uiClient.requestResult(r);
		});
	}

	/** Unzips the result's files in its folder of the workspace */
	public void receivedExecutionResults(ServerToClientEvent event) {
		Result r = (Result) event.data;
		// Unzips on the listener's thread before the result is kept, so the folder already exists
		// when the tree shows it and a later listing will not request it again.
		Utile.unzip(event.file_conveyor, Client.resultFolder(r));
		SwingUtilities.invokeLater(() -> keep(r));
	}

	public void receivedMessage(ServerToClientEvent event) {
		// The message text is the first element of the event's Object[] data.
		String text = String.valueOf(((Object[]) event.data)[0]);
		SwingUtilities.invokeLater(() -> MessageDialog.showMessageDialog(this, text, MessageDialog.WARN, I18N.s("UI.dialog.server_message")));
	}

	public void disconnected(Exception e) {
		SwingUtilities.invokeLater(() -> statusBar.setMessage(I18N.s("UI.status.not_connected")));
	}
}
