package eu.pelviria.praxis.client;

import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of open workflows, saved in the workspace folder
 */
public class Workspace {
	private String name;
	private final List<Workflow> workflows = new ArrayList<Workflow>();

	public void set_name(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Workflow createAndAddNewWorkflow(String name) {
		Workflow wf = new Workflow(name);
		workflows.add(wf);
		return wf;
	}

	/**
	 * Loads a workflow from a file, or by its name from the workspace folder (as the saved session
	 * names them)
	 *
	 * @return the workflow, or null when a workflow of that name is already open
	 */
	public Workflow openAndAddWorkflow(String path, Workflow.XMLWarnings warnings) throws InvalidXMLException, IOException {
		File file = new File(path);
		// A path that is not an existing file is treated as a workflow name. For example,
		// "session" gives <workspace>/session.xml.
		if (!file.isFile()) file = new File(PraxisPreferences.workspace(), path + ".xml");
		Workflow wf;
		// The stream is closed even when parsing throws.
		try (InputStream in = new FileInputStream(file)) {
			wf = new Workflow(in, warnings, false);
		}
		// The duplicate check comes after parsing. The file is read either way, and the workflow
		// already open is kept.
		for (Workflow w : workflows) if (w.getName().equals(wf.getName())) return null;
		workflows.add(wf);
		return wf;
	}

	public void removeWorkflow(Workflow wf) {
		workflows.remove(wf);
	}

	/** Writes each workflow as <name>.xml in the workspace folder */
	public void save() {
		for (Workflow wf : workflows) {
			try (OutputStream out = new FileOutputStream(new File(PraxisPreferences.workspace(), wf.getName() + ".xml"))) {
				wf.save(out, true);
			} catch (IOException e) {
				// The first failure stops the loop, so the later workflows are not written.
				throw new UncheckedIOException(e);
			}
		}
	}

	public List<Workflow> getWorkflows() {
		// Returns the live list; callers see and make changes directly.
		return workflows;
	}
}
