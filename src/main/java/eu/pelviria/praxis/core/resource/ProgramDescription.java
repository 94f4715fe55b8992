/*
 * Reads a program description's root element: its name, which defaults to the id, its provider,
 * and one ParameterDescription for each parameter child, kept in file order. A COMMAND parameter
 * is kept out of the list, and its vdef becomes the command; a later COMMAND replaces an earlier
 * one. Construction fails when no non-empty command remains.
 */
package eu.pelviria.praxis.core.resource;

import eu.pelviria.praxis.common.InvalidXMLException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/** How to run one command-line tool, read from a description file of the resource folder */
public class ProgramDescription implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id, name, provider;
	private String command;
	private final List<ParameterDescription> parameters = new ArrayList<ParameterDescription>();

	ProgramDescription(String id, Element xml) throws InvalidXMLException {
		this.id = id;
		name = xml.getAttributeValue("name", id);
		provider = xml.getAttributeValue("provider", "");
		for (Object o : xml.getChildren("parameter")) {
			// A malformed parameter element throws and fails the whole description, which
			// ResourceRepository then logs and skips.
			ParameterDescription p = new ParameterDescription((Element) o);
			if (p.getType() == ParameterDescription.ParameterType.COMMAND)
				command = p.getVdef();
			else
				parameters.add(p);
		}
		if (command == null || command.isEmpty())
			throw new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.DESCRIPTION).setName(id).setMsg("no command");
	}

	public String id() {
		return id;
	}

	public String getPrgName() {
		return name;
	}

	public String getPrgProvider() {
		return provider;
	}

	public String fullName() {
		// For example, provider "P" and name "sort" give "P sort"; an empty provider gives just
		// "sort".
		return provider.isEmpty() ? name : provider + " " + name;
	}

	public ParameterDescription getParameterWithId(String param_id) {
		for (ParameterDescription p : parameters)
			if (p.getId().equals(param_id))
				return p;
		return null;
	}

	/** @return the parameters in file order, the COMMAND excluded */
	public List<ParameterDescription> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

	public String getCommand() {
		return command;
	}
}
