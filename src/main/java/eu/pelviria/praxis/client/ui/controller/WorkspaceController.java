package eu.pelviria.praxis.client.ui.controller;

import eu.pelviria.praxis.client.Workspace;
import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.client.ui.WorkflowPanel;
import eu.pelviria.praxis.client.ui.WorkflowsTree;
import eu.pelviria.praxis.client.ui.WorkspacePanel;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.common.DetailedErrorDialog;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 *
 * @brief Couche applicative pour l'interface
 *
 *        Elle contient toutes les requêtes possible sur les workspaces par
 *        l'utilisateur
 */
public class WorkspaceController {
	private static final String WORKSPACE_CONFIGURATION_FILE = ".workspace";
	private static final String SESSION_LAST_ELEMENT_VIEWED = "last_viewed";
	private static final String SESSION_OPENED_WORKFLOWS = "workflows";
	/**
	 * Workflow names are joined with this control character, so a name containing it would come
	 * back as two names on restore.
	 */
	private static final String SEPARATOR = "\u001d";
	/**
	 * The view this controller drives
	 */
	WorkspacePanel panel;
	/**
	 * The model this controller drives
	 */
	Workspace modele;

	/**
	 * @param w  Un espace de travail, la base du modèle
	 * @param ws Un panel qui contiendra une vue de ce workspace
	 */
	public WorkspaceController(Workspace w, WorkspacePanel ws) {
		modele = w;
		panel = ws;
		ws.setCtrl(this);
	}

	/**
	 * Creates a new workflow in the workspace and its panel
	 *
	 * @param workflowName the name of the new workflow
	 * @return The WorkflowPanel which represents the new workflow.
	 */
	public WorkflowPanel newWorkflow(String workflowName) {
		Workflow workflow = modele.createAndAddNewWorkflow(workflowName);
		WorkflowPanel wf_panel = panel.addWorkflowToWorkspace(workflow);
		new WorkflowController(wf_panel, workflow);
		return wf_panel;
	}

	/**
	 * Open a workflow from an XML file
	 *
	 * @param path the fully qualified name of the file the file to open
	 * @return The WorkflowPanel which represents the opened workflow.
	 */
	public WorkflowPanel openWorkflow(String path) {
		// This is the user-facing variant. Failures are shown in dialogs, and the session file is
		// rewritten whether or not the open succeeded.
		WorkflowPanel wfPanel = openWorkflow(path, true);
		saveSession();
		return wfPanel;
	}

	/**
	 * Open a workflow from an XML file
	 *
	 * @param path                 the fully qualified name of the file to open
	 * @param notifyUserOnfailure true if the user has to be informed on failure
	 * @return The WorkflowPanel which represents the opened workflow.
	 */
	protected WorkflowPanel openWorkflow(String path,
			boolean notifyUserOnfailure) {
		Workflow workflow = null;
		Workflow.XMLWarnings warnings = new Workflow.XMLWarnings();
		try {
			workflow = modele.openAndAddWorkflow(path, warnings);
		} catch (InvalidXMLException exc) {
			Log.log.log(Level.INFO, "Unable to load a workflow at ("+path+")", exc);
			if (notifyUserOnfailure) {
				new MessageDialog(panel,
						I18N.s("UI.dialog.wf.open_failed_xml_not_conform_to_DTD"),
						JOptionPane.ERROR_MESSAGE,
						I18N.s("UI.dialog.wf.open_failure_title")).showDial();
			}
			return null;
		} catch (Exception exc) {
			if (notifyUserOnfailure) {
				new DetailedErrorDialog(
						panel.parent,
						I18N.s("UI.dialog.wf.open_failure_title"),
						I18N.s("UI.dialog.wf.open_failure"),
						exc).setVisible(true);
			} else {
				Log.log.log(Level.INFO, "Unable to load a workflow at ("+path+")", exc);
			}
			return null;
		}

		// A null workflow with no exception is treated as "already opened", not as an error.
		if (workflow == null) {
			if (notifyUserOnfailure) {
				new MessageDialog(panel,
						I18N.s("UI.dialog.wf.already_opened"),
						JOptionPane.INFORMATION_MESSAGE,
						I18N.s("UI.dialog.wf.open_failure_title")).showDial();
			} else {
				Log.log.log(Level.INFO, "Unable to load a workflow ("+path+")");
			}
			return null;
		}

		WorkflowPanel workflow_panel = this.panel.addWorkflowToWorkspace(workflow);
		new WorkflowController(workflow_panel, workflow);

		FrameUI.FRAME_UI.workflowsTree.addWorkflow(workflow);

		// A workflow that loaded with warnings is marked as changed. A clean load starts as
		// unchanged.
		if (warnings.isEmpty()) {
			// No warning to show! So, let's say the workflow is unchanged
			// since it has just been loaded
			workflow_panel.setChanged(false);
		} else {
			// Display warnings that have been found while loading
			workflow_panel.setChanged(true);
		}
		WorkflowController.showWarningsOnLoad(panel.parent, warnings);
		return workflow_panel;
	}

	/**
	 * The model and tree are updated before saveSession, so the stored list no longer contains wf.
	 */
	public void closeWorkflow(Workflow wf) {
		this.modele.removeWorkflow(wf);
		FrameUI.FRAME_UI.workflowsTree.removeWorkflow(wf);
		saveSession();
	}

	public void saveWorkspace() {
		this.modele.save();
	}

	public void saveWorkspaceAs(String newName) {
		Utile.unimplemented();
	}

	/**
	 * Renvoie le workspace dont ce workspacepanel est supposé être une vue
	 *
	 * @return Le workspace
	 */
	public Workspace getWorkspace() {
		return this.modele;
	}

	/**
	 * Holds both the opened-workflows key and the last-viewed key. Every save rewrites the whole
	 * file, so each key survives updates to the other.
	 */
	private Properties sessionProperties = new Properties();
	/**
	 * True while a restore is pending or running. saveSession and saveLastSelected do nothing
	 * then, so reopening workflows one by one and tree selection changes cannot overwrite the
	 * stored session.
	 */
	private boolean restoringSession  = false;

	/**
	 * Reopens the workflows of the last session and selects the last viewed element
	 *
	 * @return false if the workspace configuration file could not be read
	 */
	public synchronized boolean restoreLastSession() {
		File workspace = new File(PraxisPreferences.workspace(),
				WORKSPACE_CONFIGURATION_FILE);
		// A missing file means there is nothing to restore, which counts as success.
		if(!workspace.exists()) return true;
		try (FileInputStream in = new FileInputStream(workspace)) {
			sessionProperties.load(in);
		} catch (IOException e) {
			Log.log.log(Level.WARNING,
					"Unable to load the workspace configuration file", e);
			return false;
		} catch(IllegalArgumentException e) {
			Log.log.log(Level.WARNING,
					"Unable to load the workspace configuration file", e);
			return false;
		}
		restoringSession = true;
		// split drops the trailing empty entry left by saveSession. An empty or missing value
		// still yields one empty name, which is passed to openWorkflow.
		final String[] workflows = sessionProperties.getProperty(
				SESSION_OPENED_WORKFLOWS, "").split(SEPARATOR);
		// The workflows loading is done in the GUI event dispatch thread to avoid
		// problems with Java Swing NON-thread safe policy...
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Any workflow that fails to reopen forces a save at the end, which drops it from
				// the stored list.
				boolean saveAtEnd = false;
				for(String workflow : workflows) {
					if(openWorkflow(workflow, false) == null) {
						saveAtEnd = true;
					}
				}
				/*
				 * Select the last workflow or workflow execution seen by the user
				 * (this must be done after workflows loading: the tree must be
				 * initialized before the selection).
				 */
				String last_element_viewed = sessionProperties
						.getProperty(SESSION_LAST_ELEMENT_VIEWED);
				WorkflowsTree wfTree = FrameUI.FRAME_UI.workflowsTree;
				Object[] path = wfTree.getModel()
						.getPathForReadableID(last_element_viewed);
				// If the last viewed element cannot be found, the first child of the root is
				// selected. If the tree is empty, nothing is selected.
				if(path == null) {
					Object root = wfTree.getModel().getRoot();
					if(wfTree.getModel().getChildCount(root) > 0) {
						path = new Object[] {
								root,
								wfTree.getModel().getChild(root, 0)
						};
					}
				}
				if(path != null) {
					// path is reassigned above, so the inner class needs a
					// final copy
					final Object[] pathCopy = path;
					// Posted as a separate event, so it runs after this restore task and after any
					// events the task queued.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							TreePath treePath = new TreePath(pathCopy);
							wfTree.makeVisible(treePath);
							wfTree.setSelectionPath(treePath);
						}
					});
				}
				// Must be cleared before saveSession below, otherwise that save would be skipped.
				restoringSession = false;
				if(saveAtEnd) {
					saveSession();
				}
			}
		});
		// True only means the file was read and the reopen task was queued. The workflows open
		// later, on the event dispatch thread.
		return true;

	}

	/**
	 * Stores the names of the opened workflows in the session file
	 *
	 * @return false if the session could not be saved
	 */
	public synchronized boolean saveSession() {
		// Reports success without writing while a restore is in progress.
		if(restoringSession) return true;
		StringBuffer sb = new StringBuffer();
		for(Workflow w : modele.getWorkflows()) {
			// Every name is followed by the separator, e.g. "a" and "b" give "a" + SEPARATOR + "b"
			// + SEPARATOR.
			sb.append(w.getName()).append(SEPARATOR);
		}
		sessionProperties.setProperty(SESSION_OPENED_WORKFLOWS,
				sb.toString());
		return saveSessionProperties();
	}

	private synchronized boolean saveSessionProperties() {
		boolean retStatus = true;
		File workspace = new File(PraxisPreferences.workspace(),
				WORKSPACE_CONFIGURATION_FILE);
		try (FileOutputStream out = new FileOutputStream(workspace)) {
			sessionProperties.store(out, "Workspace properties");
		} catch (IOException e) {
			Log.log.log(Level.WARNING, "Unable to save the current session", e);
			retStatus = false;
		}
		return retStatus;
	}

	/**
	 * Only Workflow and Result selections are recorded. Anything else, including null, returns
	 * true without writing. A recorded selection also rewrites the opened-workflows list.
	 */
	public synchronized boolean saveLastSelected(Object selectedObject) {
		if(restoringSession) return true;
		// Which kind of object is selected ?
		String last_opened = null;
		// Is that a workflow ?
		if(selectedObject instanceof Workflow) {
			last_opened = ((Workflow) selectedObject).id().name();
		// Is that a workflow execution ?
		} else if(selectedObject instanceof Result) {
			last_opened = ((Result) selectedObject).executionID().dumpID();
		}
		// The last selected object is not relevant to store (actually, I am
		// only interested in workflows and workflow executions)
		if(last_opened == null) return true;
		sessionProperties.setProperty(SESSION_LAST_ELEMENT_VIEWED, last_opened);
		return saveSession();
	}
}
