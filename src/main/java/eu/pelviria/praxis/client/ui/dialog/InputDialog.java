/*
 * Shows a text-entry prompt through JOptionPane's static input dialogs, using the parent, message,
 * title and default value stored at construction.
 */
package eu.pelviria.praxis.client.ui.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * This class represents a dialog to enter a text.
 * 
 */
public class InputDialog extends JOptionPane {
    private static final long serialVersionUID = 1L;
    private String message;
    private String titre;
    private String valeur;
    private Component parent;

    public InputDialog(Component parent,String message,String titre,String valeur) {
        this.parent=parent;
        this.message=message;
        this.titre=titre;
        this.valeur=valeur;
    }

    public InputDialog(Component parent,String message, String titre) {
        this(parent,message,titre,null);
    }

    public String showInput() {
    	// With a default value the field is prefilled but the stock title is shown, so titre is
    	// ignored; without one, titre and the question icon are used. Either path returns null on
    	// cancel.
    	if(valeur!=null) {
        	return showInputDialog(parent, message, valeur);
    	} else {
        	return showInputDialog(parent, message, titre, JOptionPane.QUESTION_MESSAGE);
    	}
    }
}
