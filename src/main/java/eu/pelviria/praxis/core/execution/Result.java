/*
 * Records one workflow execution: its overall Status, its creation date, the workflow's id and XML
 * bytes, the execution id, and a status per program keyed by program id. The copy constructor
 * gives the copy its own status map but shares the XML array, the date and the data object with
 * the source. The zip file is transient and is lost when a Result is serialised;
 * AbstractPlatform.sendResults carries it beside the Result as the event's file instead.
 */
package eu.pelviria.praxis.core.execution;

import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/** The state of an execution of a workflow, and the statuses of its programs */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status {
		WAITING, RUNNING, OK, WARNING, ERROR, CANCELLED;

		public boolean isClosed() {
			// WAITING and RUNNING are the only open states; OK, WARNING, ERROR and CANCELLED all
			// count as closed.
			return this != WAITING && this != RUNNING;
		}

		/** @return the message key, result.status.<name> */
		public String getI18N() {
			// For example, CANCELLED gives result.status.cancelled.
			return "result.status." + name().toLowerCase();
		}
	}

	public Object data;
	/**
	 * A new Result starts WAITING; PlatformExecution moves it to RUNNING and then to a closed
	 * status.
	 */
	private Status status = Status.WAITING;
	private final Date date;
	private WorkflowID workflowID;
	private ExecutionID executionID;
	private byte[] workflowXML;
	private transient File zipFile;
	private final HashMap<String, ProgramResult.ProgramStatus> execStatuses = new HashMap<String, ProgramResult.ProgramStatus>();

	public Result(WorkflowID workflowID, byte[] workflowXML) {
		this.workflowID = workflowID;
		this.workflowXML = workflowXML;
		// The date is set once here; the copy constructor keeps the source's date rather than
		// taking a new one.
		date = new Date();
	}

	public Result(Result r) {
		status = r.status;
		date = r.date;
		workflowID = r.workflowID;
		executionID = r.executionID;
		workflowXML = r.workflowXML;
		zipFile = r.zipFile;
		data = r.data;
		// putAll copies the entries, so a later setExecStatus on either Result leaves the other
		// unchanged.
		execStatuses.putAll(r.execStatuses);
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getDate() {
		return date;
	}

	public WorkflowID workflowID() {
		return workflowID;
	}

	public ExecutionID executionID() {
		return executionID;
	}

	public void setExecutionID(ExecutionID executionID) {
		this.executionID = executionID;
	}

	public void setWorkflowXML(byte[] workflowXML) {
		this.workflowXML = workflowXML;
	}

	public void setWorkflowXML(WorkflowID workflowID, byte[] workflowXML) {
		this.workflowID = workflowID;
		this.workflowXML = workflowXML;
	}

	public byte[] getWorkflowXML() {
		return workflowXML;
	}

	/** @param zipFile sent as the event's file */
	public void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}

	public File getZipFile() {
		return zipFile;
	}

	/** @return the program's status, null when unset */
	public ProgramResult.ProgramStatus getExecStatus(String programID) {
		return execStatuses.get(programID);
	}

	public void setExecStatus(String programID, ProgramResult.ProgramStatus status) {
		execStatuses.put(programID, status);
	}
}
