package eu.pelviria.praxis.client.ui.dialog;

import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.core.execution.Result;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This dialog box is displayed when one wants to view the results of a previous
 * execution for a workflow.
 * 
 */
public	class 	ExecutionHistoriqueDialog
                            extends JOptionPane
{
    
    private static final long serialVersionUID = 1L;

    /**
     * Le component parent par rapport auquel sera centree la JOptionPane
     */
    private Component parent;
    
    /**
     * Le nom du workflow dont on veut afficher l'historique.
     */
    private String workflow_name;
    
    /**
     * Le panel qui contiendra tous les boutons radio.
     */
    private JPanel panelBoxes;
    
    /**
     * The panel holding the header label and the panel of radio buttons.
     */
    private JPanel content;
    
    /**
     * A group containing all radio buttons "radioButton".
     */
    private ButtonGroup radioGroup;
    
    /**
     * This internal map allows to get the execution corresponding to a button.
     */
    private Map<ButtonModel,Result> executionXButton;
    
    // Les constructeurs
    public ExecutionHistoriqueDialog(Iterator<Result> availableResults, Component parent, String workflow_name){
        // parent centres the dialog and workflow_name fills its title.
        this.parent = parent;
        this.workflow_name = workflow_name;
    	// Keyed by ButtonModel because ButtonGroup.getSelection returns the model, not the button.
    	this.executionXButton = new HashMap<ButtonModel,Result>();
    	radioGroup = new ButtonGroup();
    	this.content = new JPanel(new BorderLayout());
        content.add(new JLabel(I18N.s("UI.dialog.select_results.header")), BorderLayout.NORTH);
        this.panelBoxes = new JPanel();
        panelBoxes.setLayout(new BoxLayout(panelBoxes,BoxLayout.Y_AXIS));
        panelBoxes.setBackground(Color.white);
        panelBoxes.setBorder( BorderFactory.createEtchedBorder() );
        // An empty iterator leaves no button selected, and getSelectedExecution then returns null.
        while (availableResults.hasNext()) {
            Result exec = availableResults.next();
            JRadioButton radio = new JRadioButton();
            radio.setEnabled(true);
            if(exec.getStatus() == Result.Status.OK)
                radio.setEnabled(true);
            if(exec.getStatus() == Result.Status.WARNING)
                radio.setEnabled(true);
            if(exec.getStatus() == Result.Status.ERROR)
                radio.setEnabled(true);
            Date date = exec.getDate();
            // Default locale pattern; the status label is appended, e.g. "<date> - <status text>".
            String datestr=new SimpleDateFormat().format(date);
            datestr+=" - "+I18N.s(exec.getStatus().getI18N());
            radio.setText(datestr);
            radio.setBackground(Color.white);
            radioGroup.add(radio);
            executionXButton.put(radio.getModel(),exec);
            // Inserting at index 0 reverses the order: the last result read is shown at the top.
            panelBoxes.add(radio,0);
            // Each new button takes the selection from the previous one, so the last result read
            // ends up selected.
            radio.setSelected(true);
        }
        content.add( panelBoxes, BorderLayout.CENTER );
    }
    
    public int showSDial() {
        Object[] options = {I18N.s("UI.dialog.select_results.btn_display"), I18N.s("UI.dialog.btn_cancel")};
        // The two custom options make the return 0 for display, 1 for cancel, or CLOSED_OPTION if
        // the window is closed.
        return showOptionDialog(
                parent, content,
                I18N.s("UI.dialog.select_results.title",workflow_name),
                OK_CANCEL_OPTION, PLAIN_MESSAGE, null,
                options, options[0] );
    }
    
    public Result getSelectedExecution() {
    	// Returns null when nothing is selected.
    	return executionXButton.get(radioGroup.getSelection());
    }

}
