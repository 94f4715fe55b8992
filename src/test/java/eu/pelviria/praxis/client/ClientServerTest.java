/*
 * Drives the Swing client end to end against a server and a platform started in this process on a
 * free port, with a temporary configuration and users file. The tests run in name order and share
 * state. a_connect logs in and b_inputFiles opens the workflow into p. c_annotate edits that
 * workflow, d_run executes it, and e_results displays the result it produced, so each test depends
 * on the ones before it.
 */
package eu.pelviria.praxis.client;

import static eu.pelviria.praxis.client.Gui.*;
import static org.junit.Assert.*;

import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.client.ui.WorkflowPanel;
import eu.pelviria.praxis.client.ui.dialog.AnnotationDialog;
import eu.pelviria.praxis.client.ui.graphEditor.Canvas;
import eu.pelviria.praxis.client.ui.graphEditor.CanvasEntity.State;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.platform.Platform;
import eu.pelviria.praxis.server.Server;
import eu.pelviria.praxis.server.ServerRunTest;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The window against a server and a platform of this process (conf/praxis.properties) */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientServerTest {
	/**
	 * The window and the workflow panel opened by b_inputFiles, both shared by every later test.
	 */
	static FrameUI f;
	static WorkflowPanel p;

	@BeforeClass
	public static void servers() throws Exception {
		// Everything the server and the platform write, that is users, results and executions,
		// goes under this temporary folder.
		File dir = Files.createTempDirectory("praxis-server").toFile();
		int port = ServerRunTest.freePort();
		// A users file with the single demo user that a_connect logs in as.
		Files.writeString(new File(dir, "users").toPath(), "demo=demo\n");
		Files.writeString(new File(dir, "conf").toPath(), "client=RMI\nserver.rmi.registry.host=localhost\nserver.rmi.registry.port=" + port
				+ "\nresources=conf/resources\nusers=" + dir + "/users\nserver.results=" + dir + "/results\nplatforms=p\nplatform.p=conf/platform.xml\n"
				+ "platform.connection=RMI:localhost:" + port + "\nplatform.executions=" + dir + "/executions\n");
		// Points to the configuration written above, and is set before the server, the platform
		// and the window start.
		System.setProperty("praxis.configuration", dir + "/conf");
		// The server starts first, and platform.connection gives the platform the server's
		// registry host and port.
		Server.main(new String[0]);
		Platform.launch();
		f = start();
	}

	static void connect(String password) throws Exception {
		// The connect dialog is modal, so the job is queued without waiting and the fields are
		// then looked up in the showing dialog.
		menu(f::connect);
		JTextField login = find(JTextField.class, null);
		JPasswordField pwd = find(JPasswordField.class, null);
		edt(() -> {
			login.setText("demo");
			pwd.setText(password);
		});
		click(OK);
	}

	/** The last closed result of the workflow */
	static Result last() {
		List<Result> l = Client.uiClient.resultsOf(p.workflow.id());
		// Takes the newest result of the panel's workflow, but only when its status counts as
		// closed. A result still running gives null.
		Result r = l.isEmpty() ? null : l.get(l.size() - 1);
		return r != null && r.getStatus().isClosed() ? r : null;
	}

	@Test(timeout = 60000)
	public void a_connect() throws Exception {
		// A wrong password must bring the authentication message, with the login as its argument,
		// before the correct retry.
		connect("wrong");
		assertEquals(I18N.s("server.error.authentication", "demo"), find(JOptionPane.class, null).getMessage());
		click(OK);
		connect("demo");
		// The client stores the login in the preferences once it is accepted, which is what this
		// waits for.
		waitFor(() -> "demo".equals(PraxisPreferences.get("client", "login")));
		assertTrue(Client.uiClient.getConnection().isConnected());
	}

	@Test(timeout = 60000)
	public void b_inputFiles() throws Exception {
		// demo() gives sort, then wc, with one input that has no files, and the chooser adds
		// fruits.txt to it.
		File wf = demo("run", "");
		File data = new File(wf.getParent(), "fruits.txt");
		Files.writeString(data.toPath(), "pear\napple\nfig\n");
		edt(() -> p = f.currentWorkspace().ctrl.openWorkflow(wf.getPath()));
		menu(f::editInputs);
		click(I18N.s("UI.dialog.datasource_inputs.add"));
		JFileChooser chooser = find(JFileChooser.class, null);
		edt(() -> {
			chooser.setSelectedFile(data);
			chooser.approveSelection();
		});
		click(OK);
		// The input now lists exactly the chosen path, and the workflow counts as changed.
		assertArrayEquals(new String[] {data.getPath()}, p.workflow.getInputs().get(0).filepaths());
		assertTrue(p.isChanged());
	}

	@Test(timeout = 60000)
	public void c_annotate() throws Exception {
		Canvas c = p.canvas;
		// A double click at 25,35 falls on the first program, which is placed at 20,30. The press
		// is waited for, but the click is queued without waiting because it opens the modal
		// annotation dialog.
		edt(() -> mouse(c, MouseEvent.MOUSE_PRESSED, 25, 35, 2));
		SwingUtilities.invokeLater(() -> mouse(c, MouseEvent.MOUSE_CLICKED, 25, 35, 2));
		JTextArea text = find(JTextArea.class, null);
		edt(() -> text.setText("Sorted fruits\nby name"));
		click(I18N.s("UI.dialog.btn_ok"));
		// The annotation is kept in its XML-store form, and that form must also appear in the
		// saved file.
		String stored = AnnotationDialog.formatTextForXMLStore("Sorted fruits\nby name");
		assertEquals(stored, c.programs.get(0).getProgram().getAnnotation());
		edt(f::saveWorkspace);
		assertTrue(Files.readString(new File(ws, "run.xml").toPath()).contains(stored));
	}

	@Test(timeout = 120000)
	public void d_run() throws Exception {
		// progress: a program runs until it has a status, then it is executed
		Result progress = new Result(p.workflow.id(), new byte[0]);
		progress.setExecutionID(new ExecutionID());
		progress.setStatus(Result.Status.RUNNING);
		progress.setExecStatus("1", ProgramStatus.OK);
		f.receivedExecutionStatus(new ServerToClientEvent(ServerToClientEvent.Type.EXECUTION_STATUS, progress));
		sync();
		assertEquals(State.Executed, p.canvas.programs.get(0).state);
		assertEquals(State.ExecInProgress, p.canvas.programs.get(1).state);

		menu(f::run);
		// The real run. This waits until a closed result exists and the client has made its result
		// folder.
		waitFor(() -> last() != null && Client.resultFolder(last()).isDirectory());
		sync();
		assertEquals(Result.Status.OK, last().getStatus());
		// Once the run has finished, the second program is back to Normal.
		assertEquals(State.Normal, p.canvas.programs.get(1).state);
		assertNotNull(f.workflowsTree.getModel().getPathForReadableID(last().executionID().dumpID()));
		String[] files = Client.resultFolder(last()).list();
		// The file names make up the failure message.
		assertTrue(String.join(",", files), files.length > 0);
	}

	@Test(timeout = 60000)
	public void e_results() throws Exception {
		menu(f::showResults);
		// Displaying puts the canvas into result-consulting mode and records the execution id in
		// the workspace session file.
		click(I18N.s("UI.dialog.select_results.btn_display"));
		assertSame(last(), p.getCurrentResult());
		assertEquals(Canvas.State.CONSULTING_RESULTS, p.canvas.state);
		assertTrue(Files.readString(new File(ws, ".workspace").toPath()).contains(last().executionID().dumpID()));
	}

	@Test(timeout = 60000)
	public void f_options() throws Exception {
		menu(f::options);
		JTextField login = find(JTextField.class, null);
		// Applying the options stores the login field, while the workspace preference stays as
		// Gui.start set it.
		edt(() -> login.setText("zed"));
		click(I18N.s("UI.options.apply"));
		edt(() -> SwingUtilities.getWindowAncestor(login).setVisible(false));
		assertEquals("zed", PraxisPreferences.get("client", "login"));
		assertEquals(ws.getPath(), PraxisPreferences.get("client", "workspace"));
	}
}
