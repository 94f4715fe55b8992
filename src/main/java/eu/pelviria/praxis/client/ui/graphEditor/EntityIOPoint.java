/*
 * A Point holding the screen position of one parameter of a canvas entity, where links end.
 * Whether it is linked and drawn follows the parameter's activation.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.core.workflow.Parameter;

import java.awt.Point;

/**
 * An input or output point of an entity, where its links end
 */
public class EntityIOPoint extends Point {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is null after deserialization until setEntity restores it.
	 */
	protected transient CanvasEntity entity;
	protected final Parameter parameter;

	public EntityIOPoint(CanvasEntity entity, Parameter parameter) {
		this.entity = entity;
		this.parameter = parameter;
	}

	public Parameter getParameter() {
		return parameter;
	}

	public boolean isActivated() {
		return parameter.isActivated();
	}

	public void setEntity(CanvasEntity entity) {
		this.entity = entity;
	}
}
