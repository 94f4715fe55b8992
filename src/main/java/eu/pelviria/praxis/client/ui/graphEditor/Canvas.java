/*
 * Shows a workflow as one box per program, placed at the position stored in the program, with grey
 * lines from each output point to the inputs it feeds. A mouse press selects a box. Dragging it
 * moves it only while editing, and the release writes the new position back to the Program and
 * marks the workflow panel changed. showRun recolours the boxes from a run's statuses. Links are
 * painted before boxes so the boxes cover the line ends.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.ui.WorkflowPanel;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Shows the programs of a workflow as boxes linked output to input; a box can be moved, and a
 * double click edits its annotation.
 */
public class Canvas extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * EDITING_WORKFLOW allows moving and annotating; in CONSULTING_RESULTS a box can still be
	 * selected but not changed.
	 */
	public enum State {EDITING_WORKFLOW, CONSULTING_RESULTS}

	public static final Stroke STANDARD_STROKE = new BasicStroke(1f);
	/** Measures text while the canvas is not on screen yet */
	private static final BufferedImage SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	public State state = State.EDITING_WORKFLOW;
	public final List<CanvasProgram> programs = new ArrayList<CanvasProgram>();
	protected final WorkflowPanel panel;
	/**
	 * Package-private so CanvasEntity.drawFocus can tell whether it is the selected entity.
	 */
	CanvasProgram selected;
	/**
	 * Last mouse position seen; each drag moves the box by the distance from it.
	 */
	private Point grab;

	public static int getSizeUnit() {
		return 10;
	}

	public Canvas(WorkflowPanel panel, Workflow workflow) {
		this.panel = panel;
		setBackground(Color.WHITE);
		for (Program p : workflow.getPrograms()) {
			CanvasProgram c = new CanvasProgram(this, p.getX(), p.getY(), p.getDescription().getPrgName());
			c.setProgram(p);
			c.updateIO();
			programs.add(c);
		}
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				selected = null;
				// The loop does not stop at the first hit, so with overlapping boxes the last one
				// in the list is selected, which is the one painted on top.
				for (CanvasProgram c : programs) if (c.contains(e.getPoint())) selected = c;
				grab = e.getPoint();
				repaint();
			}

			public void mouseDragged(MouseEvent e) {
				if (selected == null || state != State.EDITING_WORKFLOW) return;
				selected.state = CanvasEntity.State.IsMoving;
				Rectangle r = selected.rectangle;
				// Moves by the mouse delta and clamps at 0. For example, a box at x=5 dragged 20
				// pixels left gives -15, which is clamped to 0.
				r.setLocation(Math.max(0, r.x + e.getX() - grab.x), Math.max(0, r.y + e.getY() - grab.y));
				// Resets the reference point so the next drag event moves by its own delta only.
				grab = e.getPoint();
				// Recomputes the box height and its IO point positions so the links follow the
				// box.
				selected.validate();
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				// A click without a drag leaves the state Normal, so only real moves are saved and
				// mark the workflow changed.
				if (selected == null || selected.state != CanvasEntity.State.IsMoving) return;
				selected.state = CanvasEntity.State.Normal;
				selected.getProgram().setLocation(selected.rectangle.x, selected.rectangle.y);
				panel.setChanged(true);
				// Lets an enclosing scroll pane pick up the new preferred size after a box has
				// moved.
				revalidate();
			}

			public void mouseClicked(MouseEvent e) {
				// selected was set by the mousePressed of this same click.
				if (e.getClickCount() == 2 && selected != null && state == State.EDITING_WORKFLOW) {
					panel.ctrl.annotate(selected.getProgram());
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public WorkflowPanel getWorkflowPanel() {
		return panel;
	}

	/** Shows the progress of a run: ExecInProgress until a program has a status, then Executed */
	public void showRun(Result result) {
		for (CanvasProgram c : programs) {
			ProgramStatus s = result.getExecStatus(c.getProgram().getProgramID());
			// Once the whole result is closed every box returns to Normal. Otherwise a null or
			// UNSET program status counts as still running.
			if (result.getStatus().isClosed()) c.state = CanvasEntity.State.Normal;
			else if (s == null || s == ProgramStatus.UNSET) c.state = CanvasEntity.State.ExecInProgress;
			else c.state = CanvasEntity.State.Executed;
		}
		repaint();
	}

	public Graphics getGraphics() {
		Graphics g = super.getGraphics();
		// Before the canvas is on screen super.getGraphics() is null, so callers that measure text
		// still get a usable Graphics from the scratch image.
		return g != null ? g : SCRATCH.createGraphics();
	}

	public Dimension getPreferredSize() {
		Rectangle r = new Rectangle(0, 0, 400, 300);
		// The canvas is at least 400x300 and reaches 20 pixels past each box's far corner. A box
		// at x=500 with width 80 widens it to 600.
		for (CanvasProgram c : programs) r.add(c.rectangle.x + c.rectangle.width + 20, c.rectangle.y + c.rectangle.height + 20);
		return r.getSize();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Links first: each goes from an output point to the input points it feeds
		Map<Parameter, EntityIOPoint> outputs = new HashMap<Parameter, EntityIOPoint>();
		// Keyed by parameter; if two output points share one, the later program's point wins.
		for (CanvasProgram c : programs) for (EntityIOPoint p : c.activatedOutputs()) outputs.put(p.getParameter(), p);
		g.setColor(Color.GRAY);
		for (CanvasProgram c : programs) for (EntityIOPoint p : c.activatedInputs()) {
			// getPrgInput gives the output parameter this input is fed from. The line is drawn
			// only when that output is activated too.
			EntityIOPoint o = outputs.get(p.getParameter().getPrgInput());
			if (o != null) g.drawLine(o.x, o.y, p.x, p.y);
		}
		for (CanvasProgram c : programs) c.draw(g);
	}
}
