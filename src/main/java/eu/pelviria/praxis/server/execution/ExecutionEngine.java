package eu.pelviria.praxis.server.execution;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.core.execution.ExecutionID;

import java.io.File;
import java.io.Serializable;

/**
 * What a server hands to a platform to run one execution.
 */
public class ExecutionEngine implements Serializable {
	/**
	 * Sent to the platform with the execution request.
	 */
	private static final long serialVersionUID = 1L;

	protected final ExecutionID executionID;

	public ExecutionEngine(ExecutionID executionID) {
		this.executionID = executionID;
	}

	/**
	 * @return the folder of the execution, named after its id under the executions folder of the
	 *         process that asks (made when missing)
	 */
	public File getExecutionDirectory() {
		// The same id always gives the same folder, under the executions folder configured for the
		// calling process.
		File dir = new File(Configuration.get("platform.executions"), executionID.dumpID());
		dir.mkdirs();
		return dir;
	}
}
