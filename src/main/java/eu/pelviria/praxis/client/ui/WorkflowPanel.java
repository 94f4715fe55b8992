package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.ui.controller.WorkflowController;
import eu.pelviria.praxis.client.ui.graphEditor.Canvas;
import eu.pelviria.praxis.client.ui.graphEditor.CanvasEntity;
import eu.pelviria.praxis.client.ui.graphEditor.CanvasProgram;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;

import javax.swing.JScrollPane;

/**
 * The tab of a workflow: its canvas, in editing or consulting a result
 */
public class WorkflowPanel extends JScrollPane {
	private static final long serialVersionUID = 1L;
	public final Workflow workflow;
	public final Canvas canvas;
	/** Set by the WorkflowController of this panel */
	public WorkflowController ctrl;
	private boolean changed;
	private Result currentResult;

	public WorkflowPanel(Workflow workflow) {
		this.workflow = workflow;
		canvas = new Canvas(this, workflow);
		setViewportView(canvas);
	}

	/** Marks the workflow as changed since it was loaded or saved; the tab title shows it with a star */
	public void setChanged(boolean changed) {
		this.changed = changed;
		WorkspacePanel ws = workspace();
		// The panel must already be in a tab. For example, "align" becomes "*align" while changed.
		ws.setTitleAt(ws.indexOfComponent(this), (changed ? "*" : "") + workflow.getName());
		canvas.repaint();
	}

	public boolean isChanged() {
		return changed;
	}

	/** The result being consulted, null while editing */
	public Result getCurrentResult() {
		return currentResult;
	}

	/** Consults a result (the programs coloured by their status), or goes back to editing with null */
	public void consult(Result result) {
		currentResult = result;
		canvas.state = result == null ? Canvas.State.EDITING_WORKFLOW : Canvas.State.CONSULTING_RESULTS;
		// Resets every program to Normal, so no state carries over from the previous mode.
		for (CanvasProgram c : canvas.programs) c.state = CanvasEntity.State.Normal;
		canvas.repaint();
	}

	public WorkspacePanel workspace() {
		// The parent is the WorkspacePanel once the panel has been added as a tab, and null before
		// that.
		return (WorkspacePanel) getParent();
	}
}
