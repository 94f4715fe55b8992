/*
 * Loads, holds and saves a workflow document: a name, workflow inputs keyed by numeric id and
 * programs keyed by string id, both kept in document order by LinkedHashMap. The stream
 * constructor reads the inputs, then the programs, each of which builds its own parameters, and
 * then resolves links between them. JDOM, I/O and runtime failures are rethrown as a workflow
 * InvalidXMLException carrying the exception's text. save writes the same structure back, and
 * toXMLBytes returns its compact form.
 */
package eu.pelviria.praxis.core.workflow;

import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.InvalidXMLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** Programs chained by their files, and the workflow inputs that hold the user's files */
public class Workflow implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The warnings of a load, I18N-formatted */
	public static class XMLWarnings implements Serializable {
		private static final long serialVersionUID = 1L;
		private final List<String> messages = new ArrayList<String>();

		public void add(String key, String[] args) {
			messages.add(I18N.s(key, (Object[]) args));
		}

		public boolean isEmpty() {
			return messages.isEmpty();
		}

		public List<String> messages() {
			return new ArrayList<String>(messages);
		}
	}

	private final String name;
	private final LinkedHashMap<Long, WorkflowInput> inputs = new LinkedHashMap<Long, WorkflowInput>();
	private final LinkedHashMap<String, Program> programs = new LinkedHashMap<String, Program>();

	public Workflow(String name) {
		this.name = name;
	}

	/**
	 * @param warnings receives the warnings (may be null)
	 * @param strict a non-fatal error fails the load; else the element is skipped with its warning
	 */
	public Workflow(InputStream in, XMLWarnings warnings, boolean strict) throws InvalidXMLException {
		// A throwaway collector stands in for a null argument, so Program and Parameter can add
		// warnings without checking for null.
		if (warnings == null)
			warnings = new XMLWarnings();
		try {
			Element root = new SAXBuilder().build(in).getRootElement();
			name = root.getAttributeValue("name");
			// The root element must be named workflow and carry a name attribute.
			if (!root.getName().equals("workflow") || name == null)
				throw new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.WORKFLOW).setMsg("not a workflow");
			Element e = root.getChild("inputs");
			// A missing inputs element means no inputs; the programs element below is treated the
			// same way.
			for (Object o : e == null ? new ArrayList<Object>() : e.getChildren("input")) {
				Element xml = (Element) o;
				WorkflowInput input = new WorkflowInput(xml.getAttributeValue("name", ""));
				List<String> files = new ArrayList<String>();
				for (Object f : xml.getChildren("file"))
					files.add(((Element) f).getText());
				input.setContent(files);
				// A missing or non-numeric id makes Long.valueOf throw NumberFormatException,
				// which is rethrown as an InvalidXMLException. A duplicate input id replaces the
				// earlier input but keeps its position in the map.
				inputs.put(Long.valueOf(xml.getAttributeValue("id")), input);
			}
			e = root.getChild("programs");
			for (Object o : e == null ? new ArrayList<Object>() : e.getChildren("program")) {
				Element xml = (Element) o;
				String id = xml.getAttributeValue("id");
				// Unlike input ids, a repeated program id fails the whole load.
				if (id == null || programs.containsKey(id))
					throw new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.PROGRAM).setName(id).setMsg("missing or duplicate id");
				programs.put(id, new Program(xml, this, warnings, strict));
			}
			// an input whose data reads "programId.paramId" is fed by that output
			for (Program p : programs.values())
				for (Parameter i : p.getInputParameters()) {
					String d = i.getData();
					// The data is split at its first dot: "p1.out.txt" names program p1 and
					// parameter out.txt.
					int dot = d == null ? -1 : d.indexOf('.');
					Program src = dot < 0 ? null : programs.get(d.substring(0, dot));
					Parameter out = src == null ? null : src.getParameterWithId(d.substring(dot + 1));
					// Data that names no program, no parameter, or a parameter that is not an
					// output is left as a plain value.
					if (out != null && out.isOutput()) {
						// The literal data is cleared so that the parameter holds only the link.
						i.data = null;
						i.setPrgInput(out);
					}
				}
		} catch (JDOMException | IOException | RuntimeException e) {
			throw new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.WORKFLOW).setMsg(e.toString());
		}
	}

	public String getName() {
		return name;
	}

	public WorkflowID id() {
		// Each call makes a new WorkflowID, which equals any other built from the same name.
		return new WorkflowID(name);
	}

	public List<WorkflowInput> getInputs() {
		return new ArrayList<WorkflowInput>(inputs.values());
	}

	public WorkflowInput getInputWithId(long id) {
		return inputs.get(id);
	}

	/** @return the input's id, -1 when it is not in this workflow */
	public long getIdForInput(WorkflowInput input) {
		// Matching is by identity rather than equals, and an input is found only if this same
		// object is in the map.
		for (Map.Entry<Long, WorkflowInput> e : inputs.entrySet())
			if (e.getValue() == input)
				return e.getKey();
		return -1;
	}

	/** @return the program's id, null when it is not in this workflow */
	public String getIdForProgram(Program program) {
		for (Map.Entry<String, Program> e : programs.entrySet())
			if (e.getValue() == program)
				return e.getKey();
		return null;
	}

	public List<Program> getPrograms() {
		return new ArrayList<Program>(programs.values());
	}

	public Program getProgramWithId(String id) {
		return programs.get(id);
	}

	public void save(OutputStream out, boolean pretty) throws IOException {
		Element ins = new Element("inputs");
		for (Map.Entry<Long, WorkflowInput> e : inputs.entrySet()) {
			// Inputs are written in map order with their original ids, so a reload rebuilds the
			// same keys.
			Element xml = new Element("input").setAttribute("id", e.getKey().toString()).setAttribute("name", e.getValue().getName());
			for (String f : e.getValue().filepaths())
				xml.addContent(new Element("file").setText(f));
			ins.addContent(xml);
		}
		Element prgs = new Element("programs");
		for (Program p : programs.values())
			prgs.addContent(p.toXML());
		Element root = new Element("workflow").setAttribute("name", name).addContent(ins).addContent(prgs);
		// file names keep their blanks
		Format format = pretty ? Format.getPrettyFormat().setTextMode(Format.TextMode.TRIM_FULL_WHITE) : Format.getRawFormat();
		new XMLOutputter(format).output(new Document(root), out);
	}

	/** @return the compact save */
	public byte[] toXMLBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			save(out, false);
		} catch (IOException e) {
			// A ByteArrayOutputStream never fails on write, so this only meets save's checked
			// signature.
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
