/*
 * Checks a Result's status lifecycle, and that a Result copied by its copy constructor and then
 * serialized keeps its workflow, XML bytes, execution id, date and per-program statuses. It also
 * checks which statuses count as closed and the form of execution ids.
 */
package eu.pelviria.praxis.core.execution;

import static eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus.*;
import static org.junit.Assert.*;

import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.util.EnumSet;

import org.junit.Test;

public class ResultTest {
	@Test
	public void copyAndStatuses() throws Exception {
		Result r = new Result(new WorkflowID("demo"), new byte[] {1, 2});
		assertEquals(Result.Status.WAITING, r.getStatus());
		r.setStatus(Result.Status.RUNNING);
		r.setExecutionID(new ExecutionID());
		r.setExecStatus("1", OK);
		r.setExecStatus("2", NOT_EXECUTED);
		// The copy constructor and then a serialize/deserialize round trip, so a field lost by
		// either step fails one of the asserts below.
		Result copy = (Result) Utile.deserializeObject(Utile.serializeObject(new Result(r)));
		assertEquals(Result.Status.RUNNING, copy.getStatus());
		assertArrayEquals(new byte[] {1, 2}, copy.getWorkflowXML());
		assertEquals(new WorkflowID("demo"), copy.workflowID());
		assertEquals(r.executionID(), copy.executionID());
		assertEquals(r.getDate(), copy.getDate());
		assertEquals(OK, copy.getExecStatus("1"));
		assertEquals(NOT_EXECUTED, copy.getExecStatus("2"));
		assertNull(copy.getExecStatus("3"));

		// isClosed must be true for exactly these four statuses and false for WAITING, RUNNING and
		// every other value the loop visits.
		EnumSet<Result.Status> closed = EnumSet.of(Result.Status.OK, Result.Status.WARNING, Result.Status.ERROR, Result.Status.CANCELLED);
		for (Result.Status s : Result.Status.values())
			assertEquals(closed.contains(s), s.isClosed());
		assertEquals("Cancelled", I18N.s(Result.Status.CANCELLED.getI18N()));

		assertTrue(r.executionID().dumpID().matches("[0-9a-f-]+"));
		assertNotEquals(r.executionID(), new ExecutionID());
	}
}
