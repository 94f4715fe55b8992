/*
 * Parses one parameter element of a program description and answers three questions for the rest
 * of the code: whether a string is a valid value for the parameter's type, whether it can be
 * linked to another parameter, and what text it adds to a command line. The parse requires a known
 * type and an id, and an ENUM needs at least one item. For the command line, the workflow's
 * Parameter supplies the current value, selected item, workflow input or linked output, and this
 * class decides how they are rendered through the format attribute.
 */
package eu.pelviria.praxis.core.resource;

import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.core.workflow.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/** A parameter of a program description, read from its {@code <parameter>} element */
public class ParameterDescription implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ParameterType {
		COMMAND, CODE, INPUT, INPUT_DIRECTORY, OUTPUT, OUTPUT_DIRECTORY, ENUM, BOOLEAN, INT, FLOAT, STRING, TEXT;

		public boolean isInput() {
			return this == INPUT || this == INPUT_DIRECTORY;
		}

		public boolean isOutput() {
			return this == OUTPUT || this == OUTPUT_DIRECTORY;
		}
	}

	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String id, description;

		Item(String id, String description) {
			this.id = id;
			this.description = description;
		}

		public String getId() {
			return id;
		}

		public String getDescription() {
			return description;
		}
	}

	private final String id, name, vdef, format, condition;
	private final ParameterType type;
	private final boolean stdout;
	private final List<IOType> types = new ArrayList<IOType>();
	private final List<Item> items = new ArrayList<Item>();

	ParameterDescription(Element xml) throws InvalidXMLException {
		id = xml.getAttributeValue("id");
		InvalidXMLException exc = new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.DESCRIPTION).setName(id);
		try {
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// when the attribute is absent; both are reported as an invalid type. The type is
			// checked before the id, so a parameter lacking both reports the type.
			type = ParameterType.valueOf(xml.getAttributeValue("type"));
		} catch (RuntimeException e) {
			throw exc.setMsg("invalid type " + xml.getAttributeValue("type"));
		}
		if (id == null)
			throw exc.setMsg("parameter without id");
		name = xml.getAttributeValue("name", id);
		vdef = xml.getAttributeValue("vdef", "");
		format = xml.getAttributeValue("format");
		condition = xml.getAttributeValue("condition");
		// Only the exact string "true" sets the flag; "TRUE" or "yes" leave it false.
		stdout = "true".equals(xml.getAttributeValue("stdout"));
		// The list is comma-separated and each piece is trimmed, with empty pieces dropped: "
		// text, ,fasta" gives the types text and fasta.
		for (String t : xml.getAttributeValue("iotypes", "").split(","))
			if (!t.trim().isEmpty())
				types.add(new IOType(t.trim()));
		for (Object o : xml.getChildren("item")) {
			Element e = (Element) o;
			String item_id = e.getAttributeValue("id", "");
			// An item without an id gets ""; its description falls back to that id.
			items.add(new Item(item_id, e.getAttributeValue("description", item_id)));
		}
		if (type == ParameterType.ENUM && items.isEmpty())
			throw exc.setMsg("ENUM without item");
	}

	public String getId() {
		return id;
	}

	public ParameterType getType() {
		return type;
	}

	public List<IOType> getTypes() {
		return Collections.unmodifiableList(types);
	}

	public String getDisplayName() {
		return name;
	}

	public String getVdef() {
		return vdef;
	}

	/** @return the item whose id is vdef, else the first one */
	public Item defaultItem() {
		Item item = getItemWithID(vdef);
		// With items a and b and a vdef of "", no id matches and a is returned; the result is null
		// only when there are no items.
		return item != null || items.isEmpty() ? item : items.get(0);
	}

	public Item getItemWithID(String item_id) {
		for (Item item : items)
			if (item.id.equals(item_id))
				return item;
		return null;
	}

	public boolean hasItem(Item item) {
		return items.contains(item);
	}

	/** Activated without a condition, else while the BOOLEAN parameter it names is "1" */
	public boolean isActivated(Parameter p) {
		if (condition == null)
			return true;
		Parameter c = p.getProgram().getParameterWithId(condition);
		// The condition names a sibling parameter of the same program; when no such parameter
		// exists, this one is deactivated.
		return c != null && "1".equals(c.getData());
	}

	public boolean isaValidValue(String s) {
		// A null value passes only for types that need no parsed value; INT, FLOAT, BOOLEAN and
		// ENUM reject it.
		if (s == null)
			return !(type == ParameterType.INT || type == ParameterType.FLOAT || type == ParameterType.BOOLEAN || type == ParameterType.ENUM);
		try {
			switch (type) {
			// A value such as "1.5" for INT makes the parse throw NumberFormatException, which the
			// catch turns into false.
			case INT: Integer.parseInt(s); return true;
			case FLOAT: Double.parseDouble(s); return true;
			case BOOLEAN: return s.equals("0") || s.equals("1");
			case ENUM: return getItemWithID(s) != null;
			default: return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Strings fit everything; else an output and an input sharing an IOType */
	public boolean isCompatibleWith(ParameterDescription other) {
		if (type == ParameterType.STRING || other.type == ParameterType.STRING)
			return true;
		// Direction matters: one side must be an output and the other an input, so two inputs
		// never match, even when they share an IOType.
		boolean io = (type.isOutput() && other.type.isInput()) || (type.isInput() && other.type.isOutput());
		// A pair without a shared IOType, including one where either side lists none, is
		// incompatible unless one of them is a STRING.
		return io && !Collections.disjoint(types, other.types);
	}

	public boolean isStdout() {
		// The stdout attribute counts only on OUTPUT; an OUTPUT_DIRECTORY with it set is not
		// treated as standard output.
		return type == ParameterType.OUTPUT && stdout;
	}

	/** @return the piece p adds to the command line, "" for none */
	public String commandLine(Parameter p) {
		if (!isActivated(p))
			return "";
		List<String> values = new ArrayList<String>();
		switch (type) {
		case BOOLEAN:
			// A BOOLEAN adds its format verbatim, with no %s substitution, only when its value is
			// "1" and a format exists.
			return "1".equals(p.getData()) && format != null ? format : "";
		case ENUM:
			values.add(p.getItem() == null ? null : p.getItem().getId());
			break;
		case INPUT:
		case INPUT_DIRECTORY:
			// A workflow input contributes every one of its files; without one, the linked
			// output's id is used, and failing that the raw data.
			if (p.getInput() != null)
				values.addAll(Arrays.asList(p.getInput().filepaths()));
			else
				values.add(p.getPrgInput() != null ? p.getPrgInput().output_xml_id() : p.getData());
			break;
		case OUTPUT:
		case OUTPUT_DIRECTORY:
			// The stdout output adds nothing here, because PlatformExecution sends the process's
			// standard output to that file instead.
			if (!isStdout())
				values.add(p.output_xml_id());
			break;
		default:
			values.add(p.getData());
		}
		StringBuilder value = new StringBuilder();
		for (String v : values)
			if (v != null && !v.isEmpty())
				value.append(value.length() > 0 ? " " : "").append(v.matches("(?s).*\\s.*") ? '"' + v + '"' : v);
		if (value.length() == 0)
			return "";
		// Every %s in the format receives the joined values: with format "-i %s" and the files
		// a.txt and "b c.txt", the result is -i a.txt "b c.txt"; without a format, the bare values
		// are returned.
		return (format == null ? "%s" : format).replace("%s", value);
	}
}
