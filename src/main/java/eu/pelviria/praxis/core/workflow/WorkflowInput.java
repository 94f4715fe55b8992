package eu.pelviria.praxis.core.workflow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The user's data files, and the input parameters they feed */
public class WorkflowInput implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private List<String> files = new ArrayList<String>();
	// Parameter.readObject registers itself again after a deserialisation
	private transient List<Parameter> outputs = new ArrayList<Parameter>();

	public WorkflowInput(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String[] filepaths() {
		return files.toArray(new String[files.size()]);
	}

	public void setContent(List<String> files) {
		// Copies the list, so later changes to the caller's list do not reach this input.
		this.files = new ArrayList<String>(files);
	}

	/** Called by Parameter.setInput, which keeps the other end */
	public void addOutput(Parameter p) {
		// Adding the same parameter twice keeps one entry.
		if (!outputs.contains(p))
			outputs.add(p);
	}

	public void removeOutput(Parameter p) {
		outputs.remove(p);
	}

	public List<Parameter> getOutputs() {
		return new ArrayList<Parameter>(outputs);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields come back null, so the list is recreated empty before parameters
		// register again.
		outputs = new ArrayList<Parameter>();
	}
}
