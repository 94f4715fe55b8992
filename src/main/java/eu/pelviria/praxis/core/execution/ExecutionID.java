/*
 * Builds an execution id from the local time, to the millisecond, followed by eight hex digits
 * from a SecureRandom int, so two ids made in the same millisecond differ unless their random
 * parts collide; equals and hashCode compare only that string.
 */
package eu.pelviria.praxis.core.execution;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A unique id of an execution, readable and usable as a file name */
public final class ExecutionID implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final SecureRandom RANDOM = new SecureRandom();
	private final String id;

	public ExecutionID() {
		// %08x prints a negative int as its unsigned hex form, so the suffix is always exactly
		// eight digits, and -1 gives ffffffff.
		id = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + String.format("%08x", RANDOM.nextInt());
	}

	public String dumpID() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ExecutionID && ((ExecutionID) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
