/*
 * Shows the open workflows as children of a hidden root, each with its results as children. Nodes
 * are found by a readable id: a workflow's id name or a result's dumpID. Selecting a node asks
 * FrameUI.FRAME_UI to show it and tells the workspace's controller to remember the selection.
 * Results come from Client.uiClient when a workflow is added and through addResult afterwards.
 */
package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.text.DateFormat;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The open workflows, each with the results the server has for it
 */
public class WorkflowsTree extends JTree {
	private static final long serialVersionUID = 1L;

	public static class Model extends DefaultTreeModel {
		private static final long serialVersionUID = 1L;

		public Model() {
			super(new DefaultMutableTreeNode());
		}

		/** The path to a workflow (by its id's name) or to a result (by its dumpID), null when absent */
		public Object[] getPathForReadableID(String id) {
			DefaultMutableTreeNode n = find(id);
			return n == null ? null : n.getPath();
		}

		/**
		 * Walks the whole tree in post-order (children before parents) and returns the first
		 * non-root node whose readable id equals the given one, so a result named like a workflow
		 * would be found first.
		 */
		DefaultMutableTreeNode find(String id) {
			Enumeration<TreeNode> e = ((DefaultMutableTreeNode) root).depthFirstEnumeration();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				// The root holds no user object, so it is skipped before readableID would cast
				// null.
				if (n != root && readableID(n.getUserObject()).equals(id)) return n;
			}
			return null;
		}
	}

	public WorkflowsTree() {
		super(new Model());
		setRootVisible(false);
		setShowsRootHandles(true);
		addTreeSelectionListener(e -> {
			if (getSelectionPath() == null) return;
			Object o = ((DefaultMutableTreeNode) getSelectionPath().getLastPathComponent()).getUserObject();
			// show returns null when the workflow has no open tab, and then the selection is not
			// saved.
			WorkflowPanel p = FrameUI.FRAME_UI.show(o);
			if (p != null) p.workspace().ctrl.saveLastSelected(o);
		});
	}

	static String readableID(Object o) {
		// Anything not a Workflow is taken as a Result.
		return o instanceof Workflow ? ((Workflow) o).id().name() : ((Result) o).executionID().dumpID();
	}

	public Model getModel() {
		return (Model) super.getModel();
	}

	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus) {
		Object o = ((DefaultMutableTreeNode) value).getUserObject();
		if (o instanceof Workflow) return ((Workflow) o).getName();
		if (!(o instanceof Result)) return "";
		Result r = (Result) o;
		// A result reads as its localized date and time, a dash and its translated status.
		return DateFormat.getDateTimeInstance().format(r.getDate()) + " - " + I18N.s(r.getStatus().getI18N());
	}

	/** Adds a workflow with the results kept for it */
	public void addWorkflow(Workflow workflow) {
		DefaultMutableTreeNode n = new DefaultMutableTreeNode(workflow);
		// The results already kept for this workflow appear at once.
		for (Result r : Client.uiClient.resultsOf(workflow.id())) n.add(new DefaultMutableTreeNode(r));
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
		// insertNodeInto notifies the tree; the node goes last under the root.
		getModel().insertNodeInto(n, root, root.getChildCount());
		makeVisible(new TreePath(n.getPath()));
	}

	public void removeWorkflow(Workflow workflow) {
		DefaultMutableTreeNode n = getModel().find(workflow.id().name());
		if (n != null) getModel().removeNodeFromParent(n);
	}

	/** Adds a result under its workflow, or updates it when already there */
	public void addResult(Result result) {
		DefaultMutableTreeNode n = getModel().find(readableID(result));
		if (n != null) {
			n.setUserObject(result);
			getModel().nodeChanged(n);
			// When the updated result is selected it is shown again, so the panel consults the new
			// status.
			if (isPathSelected(new TreePath(n.getPath()))) FrameUI.FRAME_UI.show(result);
			return;
		}
		n = getModel().find(result.workflowID().name());
		// A result whose workflow has no node is not added.
		if (n != null) getModel().insertNodeInto(new DefaultMutableTreeNode(result), n, n.getChildCount());
	}

	/** Selects a workflow or a result, which shows it */
	public void select(Object o) {
		Object[] path = getModel().getPathForReadableID(readableID(o));
		// Setting the selection fires the selection listener, which shows the workflow or result.
		if (path != null) setSelectionPath(new TreePath(path));
	}
}
