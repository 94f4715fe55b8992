package eu.pelviria.praxis.core.resource;

import java.io.Serializable;

/** A named data type of the files a parameter takes (text, ...) */
public class IOType implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;

	public IOType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Types are equal by name alone; isCompatibleWith depends on this through
	 * Collections.disjoint.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof IOType && ((IOType) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
