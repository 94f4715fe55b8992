/*
 * Drives the client window with no server. It opens workflows through the file chooser, along with
 * the warning and error dialogs this brings, drags a program, saves and closes. It also creates
 * new workflows and workspaces. All tests share the one window started by Gui.start and its
 * workspace folder.
 */
package eu.pelviria.praxis.client;

import static eu.pelviria.praxis.client.Gui.*;
import static org.junit.Assert.*;

import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.client.ui.WorkflowPanel;
import eu.pelviria.praxis.client.ui.dialog.ChooseWorkflowNameDialog;
import eu.pelviria.praxis.client.ui.graphEditor.Canvas;
import eu.pelviria.praxis.client.ui.graphEditor.CanvasEntity;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.core.workflow.Program;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.Test;

/** The window opens, edits, saves and closes workflows and workspaces */
public class ClientWindowTest {

	/** Opens through the file chooser, the chooser's job for a given file */
	static void open(FrameUI f, File file) throws Exception {
		// Queued without waiting because the chooser is modal, and sync then lets the Swing thread
		// finish with the chosen file.
		menu(f::openWorkflow);
		JFileChooser chooser = find(JFileChooser.class, null);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		sync();
	}

	@Test(timeout = 60000)
	public void openDragSaveClose() throws Exception {
		FrameUI f = start();
		// wc's unknown count gives a warning: listed in a dialog, the workflow marked changed
		open(f, demo("opened", "<parameter idref=\"count\"><info name=\"Count\" value=\"?\"/><data>-z</data></parameter>"));
		// OK closes the dialog listing the warnings.
		click(OK);
		WorkflowPanel p = f.currentWorkflow();
		assertEquals("opened", p.workflow.getName());
		assertTrue(p.isChanged());
		assertEquals("Word count", p.canvas.programs.get(1).getDisplayName());
		// a first start: the tree shows it as a row
		assertTrue(f.workflowsTree.getRowForPath(new TreePath(f.workflowsTree.getModel().getPathForReadableID("opened"))) >= 0);
		int tabs = p.workspace().getTabCount();
		open(f, demo("opened", ""));
		click(OK); // already open
		// An empty file is not a workflow, so it brings an error dialog. Like the second opening
		// of the same name, it adds no tab.
		File broken = File.createTempFile("broken", ".xml");
		open(f, broken);
		click(OK); // not a workflow
		assertEquals(tabs, p.workspace().getTabCount());

		Canvas c = p.canvas;
		Program prg = c.programs.get(0).getProgram();
		edt(() -> {
			// The press at 25,35 lands on the first program, which is placed at 20,30, and the
			// drag moves it by 30,20. The program is moving during the drag, and after release its
			// x is 20 + 30 = 50.
			mouse(c, MouseEvent.MOUSE_PRESSED, 25, 35, 1);
			mouse(c, MouseEvent.MOUSE_DRAGGED, 55, 55, 0);
			assertEquals(CanvasEntity.State.IsMoving, c.programs.get(0).state);
			mouse(c, MouseEvent.MOUSE_RELEASED, 55, 55, 1);
		});
		assertEquals(50, prg.getX());
		assertEquals(CanvasEntity.State.Normal, c.programs.get(0).state);

		edt(() -> f.saveWorkspace());
		assertFalse(p.isChanged());
		assertTrue(Files.readString(new File(ws, "opened.xml").toPath()).contains("x=\"50\""));
		edt(() -> f.workflowsTree.select(p.workflow));
		assertTrue(Files.readString(new File(ws, ".workspace").toPath()).contains("last_viewed=opened"));
		for (File fd : new File("/proc/self/fd").listFiles()) // the session file is closed once saved
			assertFalse(fd.getCanonicalPath().endsWith(".workspace"));
		edt(() -> f.closeWorkflow());
		// Closing removes the workflow from both the tree and the panel lookup.
		assertNull(f.workflowsTree.getModel().getPathForReadableID("opened"));
		assertNull(f.panelFor(p.workflow.id()));
	}

	@Test(timeout = 60000)
	public void newWorkflowAndWorkspace() throws Exception {
		FrameUI f = start();
		menu(f::newWorkflow);
		JTextField name = find(JTextField.class, null);
		edt(() -> name.setText("fresh"));
		click(OK);
		assertEquals("fresh", f.currentWorkflow().workflow.getName());
		assertNotNull(f.workflowsTree.getModel().getPathForReadableID("fresh"));

		// A new workspace adds a tab and becomes current, and closing it brings the count back.
		int n = f.workspaces.getTabCount();
		menu(f::newWorkspace);
		JTextField ws = find(JTextField.class, null);
		edt(() -> ws.setText("second"));
		click(OK);
		assertEquals(n + 1, f.workspaces.getTabCount());
		assertEquals("second", f.currentWorkspace().ctrl.getWorkspace().getName());
		edt(() -> f.closeWorkspace());
		assertEquals(n, f.workspaces.getTabCount());
	}

	@Test(timeout = 60000)
	public void chooseNameDemo() throws Exception {
		// The dialog's own main runs on a separate thread because it blocks until answered. Cancel
		// must let that thread end within 10 seconds.
		Thread demo = new Thread(() -> ChooseWorkflowNameDialog.main(new String[0]));
		demo.start();
		click(I18N.s("UI.dialog.btn_cancel"));
		demo.join(10000);
		assertFalse(demo.isAlive());
	}
}
