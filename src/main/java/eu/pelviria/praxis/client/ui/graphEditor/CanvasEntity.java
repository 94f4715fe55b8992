package eu.pelviria.praxis.client.ui.graphEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;

import eu.pelviria.praxis.common.Utile;

/**
 * A box of the canvas with its input points on the left and its output points on the right
 */
public abstract class CanvasEntity implements Cloneable {
	public enum State {Normal, IsMoving, Executed, ExecInProgress}

	protected Canvas canvas;
	protected Font font = Font.decode("Dialog-BOLD-12");
	/** The short name (e.g. the program's id in its workflow) */
	protected String name;
	/** The label given at creation, drawn as the name when set */
	protected String label;
	protected LinkedList<EntityIOPoint> inputs = new LinkedList<EntityIOPoint>();
	protected LinkedList<EntityIOPoint> outputs = new LinkedList<EntityIOPoint>();
	/**
	 * Created with zero size; validate sets the height.
	 */
	protected Rectangle rectangle;
	public State state = State.Normal;
	protected int depth;

	public CanvasEntity(Canvas canvas, int x, int y, String label) {
		this.canvas = canvas;
		this.label = label;
		// name starts as the label. setName changes it, but getDisplayName still shows the label
		// while it is non-empty.
		name = label;
		rectangle = new Rectangle(x, y, 0, 0);
	}

	public abstract void draw(Graphics g);

	protected abstract int getHeight();

	/** Places the IO points along the box */
	protected abstract void updateLocations();

	public boolean contains(Point p) {
		return rectangle.contains(p);
	}

	public void setStroke(Graphics g) {
		((Graphics2D) g).setStroke(Canvas.STANDARD_STROKE);
	}

	public void drawName(Graphics g) {
		String text = getDisplayName();
		g.setColor(Color.BLACK);
		g.setFont(font);
		// Centred using the text width measured on the canvas, with the baseline 20 px below the
		// top. For example, a 120 px box with 60 px of text starts the text 30 px in.
		g.drawString(text, rectangle.x + (rectangle.width - Utile.textDimension(canvas, font, text).width) / 2, rectangle.y + 20);
	}

	/** Frames the entity selected in the canvas */
	public void drawFocus(Graphics g) {
		// Only the canvas's selected entity gets a frame.
		if (canvas.selected != this) return;
		g.setColor(Color.BLUE);
		// The frame lies 3 px outside the box on every side, hence +6 on the width and height.
		g.drawRoundRect(rectangle.x - 3, rectangle.y - 3, rectangle.width + 6, rectangle.height + 6, 24, 24);
	}

	/** Draws the point and a stub from the box's edge at x to it */
	public void drawIOPoint(Graphics g, EntityIOPoint p, int x) {
		g.setColor(Color.BLACK);
		g.drawLine(x, p.y, p.x, p.y);
		// A 6 px disk centred on the point.
		g.fillOval(p.x - 3, p.y - 3, 6, 6);
	}

	public LinkedList<EntityIOPoint> activatedInputs() {
		return activated(inputs);
	}

	public LinkedList<EntityIOPoint> activatedOutputs() {
		return activated(outputs);
	}

	/**
	 * Returns a new list without the points whose parameter is deactivated. Changing the list
	 * leaves the entity's points alone.
	 */
	private static LinkedList<EntityIOPoint> activated(LinkedList<EntityIOPoint> points) {
		LinkedList<EntityIOPoint> l = new LinkedList<EntityIOPoint>();
		for (EntityIOPoint p : points) if (p.isActivated()) l.add(p);
		return l;
	}

	public void setIO(LinkedList<EntityIOPoint> inputs, LinkedList<EntityIOPoint> outputs) {
		// The lists are kept, not copied, so later changes by the caller show up here.
		this.inputs = inputs;
		this.outputs = outputs;
	}

	/** Fits the height to the IO points, then places them */
	public void validate() {
		rectangle.height = getHeight();
		updateLocations();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return label == null || label.isEmpty() ? name : label;
	}

	public Object clone() {
		try {
			CanvasEntity e = (CanvasEntity) super.clone();
			// Only the rectangle is new. The IO lists, font and canvas are shared, and the points
			// still refer to the original entity.
			e.rectangle = new Rectangle(rectangle);
			return e;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
