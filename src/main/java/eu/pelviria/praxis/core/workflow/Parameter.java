package eu.pelviria.praxis.core.workflow;

import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.resource.IOType;
import eu.pelviria.praxis.core.resource.ParameterDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jdom.Element;

public class Parameter implements Cloneable, PropertyChangeListener, Serializable {
	private static final long serialVersionUID = -7236633502138745978L;
	
	public static final String INPUT_PROPERTY = "input";
    public static final String OUTPUT_PROPERTY = "outputs";
    public static final String PRG_INPUT_PROPERTY = "prgInput";
    protected static final String PARAM_ID = "idref";
    public static final String INFO = "info";
    public static final String INFO_NAME = "name";
    public static final String INFO_VALUE = "value";
        
    /**
     *  XML elements parameters properties
     */
    protected String ref_id;	// value to the attribute PARAM_ID
    protected Program program;
    
    /* type dependent parameters */
    
    /**
     * the value for string/int/float parameters, "0" or "1" for boolean parameters
     * (1 == true, 0 == false), filename for input/output
     */
    String data = null;
    ParameterDescription.Item item;
    WorkflowInput input;

    protected Parameter prg_input;		// the parameter providing the input for this parameter
    protected List<Parameter> outputs = new ArrayList<Parameter>();	// input parameters fed by this output
    
    /**
     * Event support for the parameter
     */
    protected PropertyChangeSupport propChgSupport = new PropertyChangeSupport(this);
    
    /**
     * Getter on the {@link IOType}
     * @return {@code this.getDescription().getType().isInput()}
     */
    public boolean isInput() {
    	return getDescription().getType().isInput();
    }
    /**
     * Getter on the {@link IOType}
     * @return {@code this.getDescription().getType().isOutput()}
     */
    public boolean isOutput() {
    	return getDescription().getType().isOutput();
    }
    /**
     * delegate to the getDescription's types
     * @return the types of the parameter's description
     */
    public List<IOType> types() {
    	return getDescription().getTypes();
    }

    /**
     * Used when reading from an XML file (load)
     */
    public Parameter(Element xml, Program parent_prg, Workflow.XMLWarnings warnings) throws InvalidXMLException {
    	InvalidXMLException xml_exc = new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.PARAMETER);
    	ref_id = xml.getAttributeValue(PARAM_ID);
    	
    	if (ref_id == null)
    		throw xml_exc;
    	xml_exc.setName(ref_id);
       	program = parent_prg;
    	
       	Element info = xml.getChild(INFO);
       	
    	// getDescription needs program, which was set just above. A null description means the
    	// program's description does not declare this idref. That failure is non-fatal, so the
    	// caller can decide to skip the parameter.
    	if (getDescription() == null) {
    		if (info != null)
        		warnings.add("wf.xmlwarnings.prg_declares_invalid_param", new String[] {
	    				parent_prg.getDescription().fullName(),
	    				info.getAttributeValue(INFO_NAME),
	    				info.getAttributeValue(INFO_VALUE)
	    		});
    		throw xml_exc.setMsg("Unable to find a valid description for parameter").setIsFatal(false);
    	}
    	    	    	
        switch (getDescription().getType()) {
        case INPUT:
        case INPUT_DIRECTORY:
        	{
	        	// This throws a NullPointerException when the element has no data child.
	        	String input_id_str = xml.getChild("data").getAttributeValue("input_id");
	        	// With an input_id, the value comes from a registered workflow input and the text
	        	// content is not read. Without one, execution falls through to read the text as
	        	// the file name.
	        	if (input_id_str != null) {
	        		try {
	        			// setInput assigns the field, so the null check below detects an id the
	        			// workflow does not know.
	        			setInput(parent_prg.workflow.getInputWithId(Long.valueOf(input_id_str)));
	        		} catch (NumberFormatException e) {
	        			throw xml_exc.setMsg("Invalid id for input (not a number): " + input_id_str);
	        		}
	        		if (input == null) {
	        			throw xml_exc.setMsg("Invalid input_id: " + input_id_str + ": not registered within the workflow ");
	        		}
	        		break;
	        	}
        	}
        	data = xml.getChildText("data");
        	break;
        case OUTPUT:
        case OUTPUT_DIRECTORY:
        	data = xml.getChildText("data");
        	break;
        case ENUM:
	        // ENUM values are stored as item ids, not as display text. An id the description
	        // doesn't know is a non-fatal error, and the warning reports the default item's
	        // description.
	        item = getDescription().getItemWithID(xml.getChildText("data"));
	        if (item == null) { // ids mismatch
	        	if (info != null)
	        		warnings.add("wf.xmlwarnings.prg_param_has_invalid_value", new String[] {
		    				parent_prg.getDescription().getPrgName(), 
		    				info.getAttributeValue(INFO_NAME),
		    				info.getAttributeValue(INFO_VALUE), 
	        				getDescription().defaultItem().getDescription()
		    			});
	        	throw xml_exc.setMsg("default selection not found in vlist").setIsFatal(false);
	        }
        	break;
        case BOOLEAN:
        	data = xml.getChildText("data");
        	// A missing data child makes data null, and this line then throws a
        	// NullPointerException.
        	if ( !(data.equals("0") || data.equals("1")) ) {
        		throw xml_exc.setMsg("Invalid value for boolean parameter: " + data);
        	}
        	break;
        case INT:
        case FLOAT:
        case STRING:
        case TEXT:
        	data = xml.getChildText("data");
        	break;
        default:
	        break;
        }
    }
    
    /**
     * Used when creating a new program in the Workflow.
     * **/
    public Parameter(ParameterDescription description, Program parent_prg) {
    	program = parent_prg;
    	init(description);
    }
    
    protected void init(ParameterDescription description) {
        ref_id = description.getId();

        switch (description.getType()) {
        case COMMAND:
        	throw new IllegalArgumentException("ParameterDescription cant be a COMMAND");
        case CODE:
        case INPUT:
        case INPUT_DIRECTORY:
        case OUTPUT:
        case OUTPUT_DIRECTORY:
        	break;
        // Each description type gets its initial value here: ENUM takes the default item, BOOLEAN
        // takes "0" or "1", INT, FLOAT, STRING and TEXT take the raw vdef, and the file types
        // start with no data.
        case ENUM:
	        item = description.defaultItem();
	        break;
        case BOOLEAN:
  	        // An empty vdef becomes "0", so a boolean parameter always holds "0" or "1". This
  	        // matches the check made when loading from XML.
  	        data = description.getVdef().equals("") ? "0" : description.getVdef();	// empty vdef means "disabled"
	        break;
        case INT:
        case FLOAT:
        	data = description.getVdef();
        	break;
        case STRING:
        case TEXT:
        	data = description.getVdef();
        	break;
        default:
        	Utile.unimplemented();
        }
    }
 
    public Element toXML() {
        Element param_xml = new Element("parameter");
        param_xml.setAttribute(PARAM_ID, ref_id);

	    Element data_xml = new Element("data");
    	ParameterDescription param_desc = getDescription();
    	String param_desc_displayName = param_desc.getDisplayName();
    	param_desc_displayName = (param_desc_displayName == null) ? "" : param_desc_displayName;
    
    	// Inputs are written in three ways. A workflow input is written as an input_id attribute.
    	// A link to another program is written as text holding "programId.paramId". An unlinked
    	// input is written as empty text.
    	if (isInput() && input != null) {
    		data_xml.setAttribute("input_id", program.workflow.getIdForInput(input) + "");
    	} else if (isInput()) {
    		data_xml.setText((prg_input != null) ? prg_input.output_xml_id() : "");
    	} else if (isOutput()) {
    		// An output is written under its own workflow id and not under data. For program 3
    		// with ref_id "out", the text is "3.out".
    		data_xml.setText(output_xml_id());
    	} else if (param_desc.getType().equals(ParameterDescription.ParameterType.ENUM)) {
    		data_xml.setText(item.getId());
            // The info element is written only for activated parameters. It lets a later load
            // report the name and value when the description no longer matches.
            if (isActivated()) {
		    	Element info_xml = new Element(INFO);
	        	info_xml.setAttribute(INFO_NAME, param_desc_displayName);
	        	info_xml.setAttribute(INFO_VALUE, (item.getDescription() != null) ? item.getDescription() : "");
        		param_xml.addContent(info_xml);
            }
    	} else {
	        data_xml.setText(data);
	        if (isActivated()) {
	        	Element info_xml = new Element(INFO);
	        	info_xml.setAttribute(INFO_NAME, param_desc_displayName);
	        	info_xml.setAttribute(INFO_VALUE, (data != null) ? data : "");
        		param_xml.addContent(info_xml);
	        }
	    }
        param_xml.addContent(data_xml);
    	return param_xml;
    }
    
    /**
     * Get the workflow's XML compatible (program_id.parameter_id) id of the parameter (output only)
     * WARNING: program cannot be null.
     * @return the unique given parameter id (program's id, parameter id)
     */
    public String output_xml_id() {
    	// The id depends on the program's id within the workflow, so it changes if the program is
    	// renumbered.
    	if (!isOutput())
    		throw new IllegalStateException("receiver is not an output");
    	return program.workflow.getIdForProgram(program) + "." + ref_id;
    }

    /**
     * Returns the description of the parameter, as declared by the program's description
     * @throws IllegalStateException if getProgram returns null
     */
    public ParameterDescription getDescription() throws IllegalStateException {
    	if (program == null)
    		throw new IllegalStateException("");
    	return program.getDescription().getParameterWithId(ref_id);
    }

    /**
     * Tells whether the parameter is activated, according to its description
     * @throws UnsupportedOperationException if the description fails to evaluate it
     */
    public boolean isActivated() throws UnsupportedOperationException {
    	try {
    		// Any failure of the description's evaluation is logged and rethrown as unchecked, so
    		// callers see a single exception type.
    		return getDescription().isActivated(this);
    	} catch (Exception e) {
    		String prg_param = getProgram().getDescription().id() + ":" + getDescription().getId();
    		Log.log.log(Level.SEVERE, "Serious: isActivated failed for prg:param " + prg_param, e);
    		throw new UnsupportedOperationException("isActivated() raised on " + prg_param, e);
    	}
    }
    
    /** Verifies that the parameter's value is valid. */
    public boolean hasaValidValue() {
		return getDescription().isaValidValue(getData());
    }
    
    /* getters/setters */
    public String getData() {
		return data;
	}
    public void setData(String data) {
    	// The new value is assigned inside the argument list, after the old value has already been
    	// read. Listeners therefore get the previous and new values without a temporary variable.
    	propChgSupport.firePropertyChange(
    			"data",
    			this.data,
    			this.data = data
    	);
	}
	public ParameterDescription.Item getItem() {
		return item;
	}
	public void setItem(ParameterDescription.Item item) {
		if (getDescription().hasItem(item)) {
			propChgSupport.firePropertyChange(
					"item",
					this.item,
					this.item = item
			);
		} else {
			throw new IllegalArgumentException("parameter item is not valid");
		}
	}
 	public Program getProgram() {
		return program;
	}

	/**
     * Verify if 2 parameters are compatible
     * @param parameter the parameter to compare with
     * @return true if the parameters are compatible (Strings are always compatible)
     */
    public boolean isCompatibleWith(Parameter parameter) {
    	return getDescription().isCompatibleWith(parameter.getDescription());
    }
    
	/**
	 * @return the {@link WorkflowInput} or {@code null}
	 */
	public WorkflowInput getInput() {
		return input;
	}
	/**
	 * Set the {@link WorkflowInput}
	 */
	public void setInput(WorkflowInput input) {
        // The link to the WorkflowInput is kept on both sides. The parameter leaves the old
        // input's output list and joins the new one before the field changes.
        if (this.input != null) this.input.removeOutput(this);
        if (input != null)      input.addOutput(this);	// registered Input
    	propChgSupport.firePropertyChange(
    			INPUT_PROPERTY,
    			this.input,
    			this.input = input
    	);
	}
	public Parameter getPrgInput() {
		return prg_input;
	}
	public Parameter [] getOutputs() {
		return outputs.toArray(new Parameter [outputs.size()]);
	}
    public void setPrgInput(Parameter output_parameter) {
    	if (!isInput()) {
    		throw new IllegalArgumentException("setPrgInput() only for input parameters");
    	} else if (output_parameter != null && !output_parameter.isOutput()) {
    		throw new IllegalArgumentException("setPrgInput() param must be an output parameter");
    	}
    	// The old value is kept because prg_input is overwritten below, and the event needs both
    	// values.
    	Parameter old_input = prg_input;
    	// Only this method edits the output lists in both directions. addOutput and removeOutput
    	// go through here, so the two ends of a link always agree.
    	if (prg_input != null)
    		prg_input.removeOutput_internal(this);
    	prg_input = output_parameter;
    	if (output_parameter != null)
    		output_parameter.addOutput_internal(this);
    	propChgSupport.firePropertyChange(PRG_INPUT_PROPERTY, old_input, prg_input);
    }
    public void addOutput(Parameter input_parameter) {
    	if (!isOutput()) {
    		throw new IllegalArgumentException("addOutput() only for output parameters");
    	} else if (!input_parameter.isInput()) {
    		throw new IllegalArgumentException("addOutput() param must be an input parameter");
    	}
    	// Delegating here keeps a single path that updates both endpoints and fires the events. An
    	// input that was already linked elsewhere is detached from its old output first.
    	input_parameter.setPrgInput(this);
    }
    protected void addOutput_internal(Parameter input_parameter) {
    	// Duplicates are ignored, so linking the same input twice fires no second event.
    	if (!outputs.contains(input_parameter)) {
	    	outputs.add(input_parameter);
	    	// The old value is null, so PropertyChangeSupport always fires even when the arrays
	    	// would compare equal. The new value is a copy of the list.
	    	propChgSupport.firePropertyChange(OUTPUT_PROPERTY,
	    			null, getOutputs());
    	}
    }
    public void removeOutput(Parameter input_parameter) {
    	if (!isOutput()) {
    		throw new IllegalArgumentException("removeOutput() only for output parameters");
    	} else if (!input_parameter.isInput()) {
    		throw new IllegalArgumentException("removeOutput() param must be an input parameter");
    	}
    	input_parameter.setPrgInput(null);
    }
    protected void removeOutput_internal(Parameter input_parameter) {
    	// No event is fired when the parameter was not in the list.
    	if (outputs.remove(input_parameter)) {
	    	propChgSupport.firePropertyChange(OUTPUT_PROPERTY,
	    			null, getOutputs());
    	}
    }
    
	/**
	 * Sets to null all the dependencies (input) and outputs of the parameter
	 */
	public void invalidate() {
		// All three kinds of link are cut: the workflow input, the upstream program output, and
		// every downstream input fed by this parameter.
		setInput(null);
		if (prg_input != null)
			prg_input.removeOutput(this);
		
		// The list is copied because setPrgInput(null) calls removeOutput_internal on this object,
		// which changes outputs while the loop runs.
		List<Parameter> outputs_copy = new ArrayList<Parameter>(outputs);
		for (Parameter p : outputs_copy)
			p.setPrgInput(null);
	}
	/**
	 * Creates a clone for {@code prg}
	 * @return a shallow copy of the current parameter (the only diff is the parent program)
	 */
	public Parameter shallowCopyFor(Program prg) {
		Parameter p = null;
		try {
			// The clone shares data, item, input, prg_input, the outputs list and propChgSupport
			// with the original. Only program differs, and the copy is not registered with its
			// input.
			p = (Parameter) clone();
		} catch (CloneNotSupportedException e) {
		}
		// If clone fails, p stays null and this line throws a NullPointerException.
		p.program = prg;
		return p;
	}
    /* Event methods */
    /**
     * Add to change listener
     * @param listener the new listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
	    propChgSupport.addPropertyChangeListener(listener);
    }
    /**
	 * get the 'PropertyChangeSupport' of the parameter
	 * @return the propChgSupport instance
	 */
    public PropertyChangeSupport getListeners() {
		return propChgSupport;
	}
  	/**
     * Remove a change listener
     * @param listener the listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
	    propChgSupport.removePropertyChangeListener(listener);
    }
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		evt.getPropertyName();
	}
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The input's list of outputs is not restored by default deserialisation here.
		// Re-registering puts the link back on the input's side.
		if (input != null) input.addOutput(this);
    }
}
