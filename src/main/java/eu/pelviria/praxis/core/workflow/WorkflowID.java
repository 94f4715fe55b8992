/*
 * Wraps a workflow's name as its identity: two ids are equal, and hash alike, exactly when their
 * names are equal strings, so equals and hashCode need a non-null name.
 */
package eu.pelviria.praxis.core.workflow;

import java.io.Serializable;

/** The identity of a workflow: its name */
public final class WorkflowID implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;

	public WorkflowID(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WorkflowID && ((WorkflowID) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
