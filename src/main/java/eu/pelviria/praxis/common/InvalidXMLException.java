package eu.pelviria.praxis.common;

/**
 * An XML element (of a workflow, a program description...) that cannot be read. A fatal error
 * fails the load; the loaders may skip the element of one that is not fatal.
 */
public class InvalidXMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum ELEMENT_TYPE { WORKFLOW, INPUT, PROGRAM, PARAMETER, DESCRIPTION }

	protected final ELEMENT_TYPE type;
	protected String name;
	protected String msg;
	/**
	 * Fatal by default; only setIsFatal(false) lets a loader skip the element.
	 */
	protected boolean fatal = true;

	public InvalidXMLException(ELEMENT_TYPE type) {
		this.type = type;
	}

	/**
	 * The setters return this for chaining, e.g. new
	 * InvalidXMLException(PROGRAM).setName(n).setMsg(m).
	 */
	public InvalidXMLException setName(String name) {
		this.name = name;
		return this;
	}

	public InvalidXMLException setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	public InvalidXMLException setIsFatal(boolean fatal) {
		this.fatal = fatal;
		return this;
	}

	public boolean isFatal() {
		return fatal;
	}

	@Override
	public String getMessage() {
		// An unset name or msg shows as "null".
		return type + " " + name + ": " + msg;
	}
}
