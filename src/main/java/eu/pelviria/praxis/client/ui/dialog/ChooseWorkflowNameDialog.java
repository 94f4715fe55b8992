/*
 * Asks the user for a new workflow name in a modal dialog that also lists the names already in
 * use. showDialog builds the dialog, blocks on setVisible until actionPerformed hides it, then
 * reads the name field that only the OK action fills. While the user types, a document listener
 * checks the text against the existing names, keeps the OK button disabled for empty or taken
 * names, and shows a red warning.
 */
package eu.pelviria.praxis.client.ui.dialog;

import eu.pelviria.praxis.common.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Popup for asking an available workfow name to the user.
 */
public class ChooseWorkflowNameDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -7596750921523443860L;
	
	/**
	 * Stays null unless OK is pressed, which is how showDialog reports a cancel.
	 */
	protected String name;
	protected JTextField nameField;
	protected JList list; 
	protected JLabel warning; 
	/**
	 * Refers to the same array the caller passed, so the sort in the constructor reorders the
	 * caller's array too.
	 */
	protected String[] existing;

	private final String OK_ACTION_COMMAND = "Ok";
	
	/**
	 * Retourne une Popup permettant de récupérer un nom de workflow.
	 * Elle propose aussi de sélectionner les noms déjà utilisés.
	 * @param parentComponent Parent component of JOptionPane
	 * @param message Message of the JDialog
	 * @param initialSelectionValue texte initial du TextField
	 * @param selectedValues String[] values of chooser's JList
	 * @return The given name (null if cancel is pressed)
	 */
	public static String showDialog(Component parentComponent,
                            String            message,
                            String 			  initialSelectionValue,
							String[] 		  selectedValues) {
		
		Frame frame = JOptionPane.getFrameForComponent(parentComponent);
		
		ChooseWorkflowNameDialog dialog = new ChooseWorkflowNameDialog(frame,
		                             message,
		                             initialSelectionValue,
		                             selectedValues);
		
		// Because the dialog is modal, setVisible(true) returns only after actionPerformed hides
		// it, so dispose and reading name happen once the user has answered.
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
		dialog.dispose();
		
		// Closing the window or pressing Cancel leaves name null.
		return dialog.name;
	}
		
	private ChooseWorkflowNameDialog(Frame frame, String title, String initialSelectedValue, String[] values) {
		super(frame, title, true);
		this.existing = values;
		
		// Sorts case-insensitively, so {"beta", "Alpha"} becomes {"Alpha", "beta"}, and the list
		// built below shows that order.
		Arrays.sort(this.existing, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
		
		JButton cancelButton = new JButton(I18N.s("UI.dialog.btn_cancel"));
		cancelButton.addActionListener(this);

		JButton okButton = new JButton(I18N.s("UI.dialog.btn_ok"));
		okButton.setActionCommand(OK_ACTION_COMMAND);
		okButton.addActionListener(this);
		// Starts disabled; only the document listener enables it, once the text is non-empty and
		// not taken.
		okButton.setEnabled(false);
		// Enter triggers OK, but only while the button is enabled.
		this.getRootPane().setDefaultButton(okButton);
		
		this.list = new JList(values);
		this.list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Passes false for selection and focus, so entries are always drawn unselected and
				// the list works as a read-only reference.
				JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, false, false);
				c.setText((String)value);
				return this;
			}
		});
		this.list.setLayoutOrientation(JList.VERTICAL);
		JScrollPane listScroller = new JScrollPane(this.list);
		listScroller.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel inputPane = new JPanel();
		inputPane.setLayout(new BoxLayout(inputPane, BoxLayout.PAGE_AXIS));
		inputPane.add(new JLabel(I18N.s("UI.dialog.wf.enter_name")));
		inputPane.add(Box.createRigidArea(new Dimension(0, 5)));
		this.warning = new JLabel(" ");
		inputPane.add(this.warning);
		inputPane.add(Box.createRigidArea(new Dimension(0, 5)));
		this.nameField = new JTextField();
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			protected void validate(DocumentEvent e) {
				String str = null;
				try {
					str = e.getDocument().getText(0, e.getDocument().getLength());
				} catch (BadLocationException exc) {
					exc.printStackTrace();
				}
				if(str != null && !str.equals("")) {
					boolean alreadyExists = false;
					// The match is exact and case-sensitive, so "alpha" is accepted even when
					// "Alpha" exists, although the sort ignores case.
					for(String existingName : existing) {
						if(existingName.equals(str)) {
							alreadyExists = true;
							break;
						}
					}
					if(alreadyExists) {
						warning.setText(
								"<html><font color=red>"
									+ I18N.s("UI.dialog.wf.invalid_name_already_exists")
								+ "</font></html>"
							);
						okButton.setEnabled(false);
					} else if(!okButton.isEnabled()) {
						okButton.setEnabled(true);
						warning.setText(" ");
					}
				} else {
					warning.setText(
							"<html><font color=red>"
									+ I18N.s("UI.dialog.wf.invalid_name_empty")
								+ "</font></html>"
							);
					okButton.setEnabled(false);
				}
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				validate(e);
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				validate(e);
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				validate(e);
			}
		});
		inputPane.add(Box.createRigidArea(new Dimension(0, 5)));
		inputPane.add(this.nameField);
		inputPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel listPane = new JPanel();
		listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
		JLabel label = new JLabel(I18N.s("UI.dialog.wf.existing_names"));
		label.setLabelFor(this.list);
		listPane.add(label);
		listPane.add(Box.createRigidArea(new Dimension(0, 5)));
		listPane.add(listScroller);
		listPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		//Lay out the buttons from left to right.
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(okButton);
		buttonPane.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPane.add(cancelButton);

		//Put everything together, using the content pane's BorderLayout.
		Container contentPane = getContentPane();
		contentPane.add(inputPane, BorderLayout.PAGE_START);
		contentPane.add(listPane, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.PAGE_END);
		contentPane.setPreferredSize(new Dimension(400, 400));

		this.pack();
		
		// Set after the listener is attached, so a non-empty initial value is validated at once: a
		// free name enables OK, a taken one shows the warning.
		this.nameField.setText(initialSelectedValue);
		this.nameField.selectAll();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The Cancel button sets no action command, so only OK copies the field's text.
		if(OK_ACTION_COMMAND.equals(e.getActionCommand())) {
			this.name = this.nameField.getText();
		}
		this.setVisible(false);
	}
	
	
	////////////
	// Demo
	
	public static void main(String[] args) {
		// Runs with no owner, no initial text and an empty list of existing names, so any
		// non-empty name is accepted.
		ChooseWorkflowNameDialog dialog = new ChooseWorkflowNameDialog(null, "Ouverture workflows", null, new String[]{});
		dialog.setVisible(true);
		dialog.dispose();
	}
}
