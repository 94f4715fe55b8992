package eu.pelviria.praxis.server.execution.platform;

import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.execution.ExecutionEngine;

/**
 * The execution of a workflow: its result holds the workflow and receives the programs' statuses.
 */
public class WorkflowExecutionEngine extends ExecutionEngine {
	private static final long serialVersionUID = 1L;

	protected final Result result;
	/** The workflow id the client sent, whatever the result becomes */
	protected final WorkflowID originalWorkflowID;

	public WorkflowExecutionEngine(Result result) {
		// The execution id is read once, here. Server sets it on the result before building the
		// engine.
		super(result.executionID());
		this.result = result;
		// Captured at construction, so a later change to the result's workflow id leaves it as it
		// was.
		this.originalWorkflowID = result.workflowID();
	}

	public Result getResult() {
		return result;
	}

	public WorkflowID getOriginalWorkflowID() {
		return originalWorkflowID;
	}
}
