/*
 * Holds one tab per workflow of a workspace; the tab title starts as the workflow's name, and the
 * controller is linked after construction.
 */
package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.ui.controller.WorkspaceController;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * The view of a workspace: one tab per workflow
 */
public class WorkspacePanel extends JTabbedPane {
	private static final long serialVersionUID = 1L;
	/** The frame, owner of the dialogs */
	public final Frame parent;
	public WorkspaceController ctrl;

	public WorkspacePanel(Frame parent) {
		this.parent = parent;
	}

	public void setCtrl(WorkspaceController ctrl) {
		this.ctrl = ctrl;
	}

	public WorkflowPanel addWorkflowToWorkspace(Workflow workflow) {
		// Each added workflow gets a new panel, which becomes the selected tab.
		WorkflowPanel p = new WorkflowPanel(workflow);
		addTab(workflow.getName(), p);
		setSelectedComponent(p);
		return p;
	}

	public List<WorkflowPanel> panels() {
		List<WorkflowPanel> l = new ArrayList<WorkflowPanel>();
		// Every tab is assumed to be a WorkflowPanel; the list is a new copy in tab order.
		for (int i = 0; i < getTabCount(); i++) l.add((WorkflowPanel) getComponentAt(i));
		return l;
	}
}
