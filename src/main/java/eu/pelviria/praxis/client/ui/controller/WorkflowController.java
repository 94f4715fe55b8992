package eu.pelviria.praxis.client.ui.controller;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.client.ui.WorkflowPanel;
import eu.pelviria.praxis.client.ui.dialog.AnnotationDialog;
import eu.pelviria.praxis.client.ui.dialog.ConfigDialog;
import eu.pelviria.praxis.client.ui.dialog.ExecutionHistoriqueDialog;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.client.ui.dialog.ProgramAnnotationDialog;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowInput;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * The jobs of the user on one workflow
 */
public class WorkflowController {
	final WorkflowPanel panel;
	final Workflow workflow;

	public WorkflowController(WorkflowPanel panel, Workflow workflow) {
		this.panel = panel;
		this.workflow = workflow;
		// Links the panel back to this controller.
		panel.ctrl = this;
	}

	/** Lists the warnings of a load, if any */
	public static void showWarningsOnLoad(Component parent, Workflow.XMLWarnings warnings) {
		// No dialog is shown when there are no warnings.
		if (warnings.isEmpty()) return;
		new MessageDialog(parent, String.join("\n", warnings.messages()), MessageDialog.WARN,
				I18N.s("UI.dialog.wf.warnings_title")).showDial();
	}

	/** Edits the files of a workflow input */
	public void editInput(WorkflowInput input) {
		ConfigDialog dialog = new ConfigDialog(panel, input.filepaths());
		if (dialog.showConfig() != JOptionPane.OK_OPTION) return;
		input.setContent(dialog.lesFichiers);
		panel.setChanged(true);
	}

	/** Edits the annotation of a program; its first line shows in the box */
	public void annotate(Program program) {
		// A missing annotation is edited as empty text. The text is formatted for display here and
		// back for XML storage below.
		String text = program.getAnnotation() == null ? "" : AnnotationDialog.formatTextForDisplay(program.getAnnotation());
		text = new ProgramAnnotationDialog(JOptionPane.getFrameForComponent(panel), text).showDialog();
		// null means cancelled; the program is left unchanged and not marked.
		if (text == null) return;
		program.setAnnotation(AnnotationDialog.formatTextForXMLStore(text));
		panel.setChanged(true);
	}

	/**
	 * Asks the server to run the workflow: the inputs' files travel in a zip, under relative names
	 * that replace their paths in the XML sent.
	 */
	public Result run() throws Exception {
		// Works on a copy made through XML, so rewriting the input paths leaves the open workflow
		// unchanged.
		Workflow copy = new Workflow(new ByteArrayInputStream(workflow.toXMLBytes()), null, false);
		// LinkedHashMap keeps the files in the order the inputs list them.
		Map<String, File> files = new LinkedHashMap<String, File>();
		for (WorkflowInput input : copy.getInputs()) {
			List<String> names = new ArrayList<String>();
			for (String path : input.filepaths()) {
				// For example, input ID "in1" and path /data/a.fa give "inputs/in1/a.fa". Two
				// paths with the same file name in one input give one entry, holding the later
				// file.
				String name = "inputs/" + copy.getIdForInput(input) + "/" + new File(path).getName();
				files.put(name, new File(path));
				names.add(name);
			}
			input.setContent(names);
		}
		File zip = File.createTempFile("praxis", ".zip");
		// The temporary zip is deleted when the JVM exits.
		zip.deleteOnExit();
		Utile.zipFiles(files, zip);
		// The result carries the rewritten copy's XML under the open workflow's ID.
		Result result = new Result(workflow.id(), copy.toXMLBytes());
		result.setZipFile(zip);
		Client.uiClient.requestExecution(result);
		return result;
	}

	/** Lets the user pick one of the workflow's results, which is then consulted */
	public void showResults() {
		ExecutionHistoriqueDialog dialog = new ExecutionHistoriqueDialog(
				Client.uiClient.resultsOf(workflow.id()).iterator(), panel, workflow.getName());
		// Acts only when the dialog returns 0 and an execution is selected.
		if (dialog.showSDial() == 0 && dialog.getSelectedExecution() != null) {
			// Selecting the execution in the tree shows it, through the tree's selection listener.
			FrameUI.FRAME_UI.workflowsTree.select(dialog.getSelectedExecution());
		}
	}
}
