/*
 * Runs one execution on its own thread. It unzips the received inputs into the engine's execution
 * directory, rebuilds the Workflow from the Result's XML, orders the programs so each follows the
 * programs it reads from, and runs them one at a time as system commands. After each program it
 * records that program's status in the Result and sends progress through the Platform; once a
 * program fails or a cancel arrives, the remaining programs are marked NOT_EXECUTED. Finally it
 * zips the directory beside itself and sends the closed Result with that zip. cancel may be called
 * from another thread, and the volatile fields carry the flag and the running process across.
 */
package eu.pelviria.praxis.platform.execution;

import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.SystemExecution;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.resource.ParameterDescription;
import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.platform.Platform;
import eu.pelviria.praxis.server.execution.ExecutionEngine;
import eu.pelviria.praxis.server.execution.platform.WorkflowExecutionEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * Runs the programs of a workflow, in the order their links need, in the execution's folder.
 */
public class PlatformExecution extends Thread {
	protected final Platform platform;
	protected final ExecutionEngine engine;
	protected final File zip;
	protected volatile boolean cancelled = false;
	protected volatile SystemExecution current;

	public PlatformExecution(Platform platform, ExecutionEngine engine, File zip) {
		super("PlatformExecution");
		this.platform = platform;
		this.engine = engine;
		this.zip = zip;
	}

	public void cancel() {
		cancelled = true;
		// Reading the volatile field once means a concurrent reassignment cannot slip between the
		// null check and the call.
		SystemExecution execution = current;
		if (execution != null)
			execution.cancel();
	}

	/** @return the programs, each after those whose outputs it reads */
	protected static List<Program> order(Workflow workflow) {
		// Each pass takes the first remaining program whose linked inputs all come from programs
		// already ordered. With the list [B, A], where B reads A's output, the first pass skips B
		// and takes A, and the second takes B, giving [A, B]. When a pass finds no candidate, the
		// links form a cycle.
		List<Program> left = new ArrayList<Program>(workflow.getPrograms());
		List<Program> ordered = new ArrayList<Program>();
		while (!left.isEmpty()) {
			Program next = null;
			for (Program candidate : left) {
				boolean ready = true;
				for (Parameter input : candidate.getInputParameters())
					if (input.getPrgInput() != null && !ordered.contains(input.getPrgInput().getProgram()))
						ready = false;
				if (ready) {
					next = candidate;
					break;
				}
			}
			if (next == null)
				throw new IllegalStateException("The programs' links make a cycle");
			left.remove(next);
			ordered.add(next);
		}
		return ordered;
	}

	/** Runs one program; its standard output goes to its stdout output's file, if it has one */
	protected int execute(Program program, File dir) throws IOException, InterruptedException {
		// The line is the description's command, followed by each activated parameter's piece in
		// parameter order, one space apart; empty pieces add nothing.
		StringBuilder line = new StringBuilder(program.getDescription().getCommand());
		File stdout = null;
		for (Parameter parameter : program.getParameters()) {
			if (!parameter.isActivated())
				continue;
			ParameterDescription description = parameter.getDescription();
			if (description.isStdout())
				stdout = new File(dir, parameter.output_xml_id());
			String piece = description.commandLine(parameter);
			if (!piece.equals(""))
				line.append(' ').append(piece);
		}
		String[] command = Utile.splitCommandLine(line.toString());
		Log.log.info("Running " + Arrays.toString(command) + " in " + dir);
		current = new SystemExecution(command, null, dir);
		// cancel sets its flag before it reads current, so a cancel that ran before current was
		// assigned is caught by this check.
		if (cancelled)
			current.cancel();
		StringWriter stderr = new StringWriter();
		// A null resource is allowed in try-with-resources and is simply not closed.
		try (Writer out = stdout == null ? null : new FileWriter(stdout)) {
			int code = current.execute(out, -1, stderr, 10000);
			// Any non-zero exit code is logged with the captured error output, and run treats it
			// as a failure.
			if (code != 0)
				Log.log.warning(program.getProgramID() + " exited with " + code + ": " + stderr);
			return code;
		}
	}

	@Override
	public void run() {
		File dir = engine.getExecutionDirectory();
		// The engine must be a WorkflowExecutionEngine, since the Result is taken from it.
		Result result = ((WorkflowExecutionEngine) engine).getResult();
		// The inputs are unzipped before any program runs, because the programs read their files
		// from this directory.
		Utile.unzip(zip, dir);
		boolean failed = false;
		try {
			// The load is not strict, so non-fatal parameter errors are skipped and replaced by
			// description defaults.
			Workflow workflow = new Workflow(new ByteArrayInputStream(result.getWorkflowXML()), null, false);
			List<Program> programs = order(workflow);
			result.setStatus(Result.Status.RUNNING);
			// Every program is set to UNSET before the first progress event, so the receiver sees
			// the full list from the start.
			for (Program program : programs)
				result.setExecStatus(program.getProgramID(), ProgramStatus.UNSET);
			platform.sendProgress(result);
			for (Program program : programs) {
				// Once failed is set it stays set, so one error stops every later program.
				if (failed || cancelled) {
					result.setExecStatus(program.getProgramID(), ProgramStatus.NOT_EXECUTED);
					continue;
				}
				try {
					failed = execute(program, dir) != 0;
				} catch (IOException | RuntimeException e) {
					Log.log.log(Level.WARNING, "Unable to run " + program.getProgramID(), e);
					failed = true;
				}
				result.setExecStatus(program.getProgramID(), failed ? ProgramStatus.ERROR : ProgramStatus.OK);
				platform.sendProgress(result);
			}
		} catch (InvalidXMLException | RuntimeException | InterruptedException e) {
			Log.log.log(Level.WARNING, "Execution failed in " + dir, e);
			failed = true;
		}
		// Cancelled wins over failed: a program that exits non-zero after a cancel still leaves
		// the result CANCELLED.
		result.setStatus(cancelled ? Result.Status.CANCELLED : failed ? Result.Status.ERROR : Result.Status.OK);
		// The zip sits in the parent directory, named after this one (exec1 gives exec1.zip), so
		// it is not inside the folder being zipped.
		File results = new File(dir.getParentFile(), dir.getName() + ".zip");
		Utile.zipDirectory(dir, results, null);
		result.setZipFile(results);
		// The results are sent on every path that reaches this line, failed and cancelled ones
		// included.
		platform.sendResults(result);
	}
}
