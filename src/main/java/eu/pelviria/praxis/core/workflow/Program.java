/*
 * Binds one workflow node to the ProgramDescription that its idref names in the default
 * ResourceRepository, and holds its canvas position, its annotation and one Parameter for each
 * described parameter. Loading first reads the XML's parameter elements into a map by ref_id, then
 * walks the description's parameters in order, reusing a Parameter that was read or building one
 * from the description. The list therefore always follows the description: parameters in the XML
 * that the description lacks are dropped. The program's id is not stored here but looked up in the
 * owning Workflow's map, so it is null until the Workflow has put the program there.
 */
package eu.pelviria.praxis.core.workflow;

import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.core.resource.ParameterDescription;
import eu.pelviria.praxis.core.resource.ProgramDescription;
import eu.pelviria.praxis.core.resource.ResourceRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/** A program of a workflow: its description, its place on the canvas and its parameters */
public class Program implements Serializable {
	private static final long serialVersionUID = 1L;

	Workflow workflow;
	private final ProgramDescription description;
	private String annotation;
	private int x, y;
	private final List<Parameter> parameters = new ArrayList<Parameter>();

	/** Reads a {@code <program>}; the parameters the XML lacks come from the description */
	Program(Element xml, Workflow workflow, Workflow.XMLWarnings warnings, boolean strict) throws InvalidXMLException {
		this.workflow = workflow;
		String idref = xml.getAttributeValue("idref");
		// A missing idref and an unknown one fail the same way.
		description = idref == null ? null : ResourceRepository.getDefault().getProgramDescription(idref);
		if (description == null)
			throw new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.PROGRAM).setName(idref).setMsg("no such program description");
		// A non-numeric coordinate throws NumberFormatException, which the Workflow constructor
		// catches as a RuntimeException and rethrows as an InvalidXMLException.
		x = Integer.parseInt(xml.getAttributeValue("x", "0"));
		y = Integer.parseInt(xml.getAttributeValue("y", "0"));
		annotation = xml.getChildText("annotation");
		Map<String, Parameter> read = new HashMap<String, Parameter>();
		for (Object o : xml.getChildren("parameter")) {
			try {
				Parameter p = new Parameter((Element) o, this, warnings);
				// If two elements share a ref_id, the later one replaces the earlier.
				read.put(p.ref_id, p);
			} catch (InvalidXMLException e) {
				// When loading is not strict, a skipped parameter is absent from the map and so
				// gets the description's default below.
				if (e.isFatal() || strict)
					throw e;
				Log.log.info("Skipped: " + e.getMessage());
			}
		}
		for (ParameterDescription d : description.getParameters())
			parameters.add(read.containsKey(d.getId()) ? read.get(d.getId()) : new Parameter(d, this));
	}

	Element toXML() {
		Element xml = new Element("program").setAttribute("id", getProgramID()).setAttribute("idref", description.id())
				.setAttribute("x", "" + x).setAttribute("y", "" + y);
		if (annotation != null && !annotation.isEmpty())
			xml.addContent(new Element("annotation").setText(annotation));
		for (Parameter p : parameters)
			xml.addContent(p.toXML());
		return xml;
	}

	public ProgramDescription getDescription() {
		return description;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public String getProgramID() {
		return workflow.getIdForProgram(this);
	}

	public String getAnnotation() {
		return annotation;
	}

	/** @param annotation as AnnotationDialog.formatTextForXMLStore makes it */
	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public List<Parameter> getParameters() {
		// The copy keeps the description's order, so callers cannot reorder or drop parameters.
		return new ArrayList<Parameter>(parameters);
	}

	public Parameter getParameterWithId(String id) {
		for (Parameter p : parameters)
			if (p.ref_id.equals(id))
				return p;
		return null;
	}

	public List<Parameter> getInputParameters() {
		List<Parameter> l = new ArrayList<Parameter>();
		for (Parameter p : parameters)
			if (p.isInput())
				l.add(p);
		return l;
	}

	public List<Parameter> getOutputParameters() {
		List<Parameter> l = new ArrayList<Parameter>();
		for (Parameter p : parameters)
			if (p.isOutput())
				l.add(p);
		return l;
	}

	/** Every activated input fed, every activated value valid */
	public boolean isReadyForExecution() {
		for (Parameter p : parameters) {
			// A deactivated parameter is never checked, whatever its value.
			if (!p.isActivated())
				continue;
			ParameterDescription.ParameterType t = p.getDescription().getType();
			if (t.isInput()) {
				// An input counts as fed when a program output is linked to it, or when it has a
				// workflow input with at least one file; an input with no files counts as unfed.
				if (p.getPrgInput() == null && (p.getInput() == null || p.getInput().filepaths().length == 0))
					return false;
			} else if (t == ParameterDescription.ParameterType.ENUM) {
				if (p.getItem() == null)
					return false;
			} else if (!t.isOutput() && !p.hasaValidValue()) {
				return false;
			}
		}
		return true;
	}
}
