/*
 * Lets the user edit a list of file paths in an option pane with add and delete buttons. The
 * constructor copies the given paths into lesFichiers and builds the panel; showConfig shows it as
 * an OK/Cancel dialog and returns the chosen option. Edits change lesFichiers right away,
 * whichever button closes the dialog, so the caller reads it after checking the result.
 */
package eu.pelviria.praxis.client.ui.dialog;

import eu.pelviria.praxis.common.I18N;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ConfigDialog extends JOptionPane{
	public Vector<String> lesFichiers;


	private static final long serialVersionUID = 1L;
	JPanel content;
	JPanel fichiers;
	JPanel boutonsF;
	JList listeF;
	JButton addF;
	JButton supprF;
	JScrollPane jsF;
	Component parent;
	public ConfigDialog(Component parentComponent, String[] files){
		super();
		// Copied into a Vector because the list returned by Arrays.asList cannot grow or shrink.
		this.lesFichiers = new Vector<String>(Arrays.asList(files));
		this.content = new JPanel();
		this.content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		this.fichiers = new JPanel();
		this.fichiers.setLayout(new BoxLayout(fichiers, BoxLayout.X_AXIS));
		this.boutonsF = new JPanel();
		this.boutonsF.setLayout(new BoxLayout(boutonsF, BoxLayout.Y_AXIS));
		this.boutonsF.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.listeF = new JList();
		this.listeF.setListData(this.lesFichiers);
		this.jsF = new JScrollPane(this.listeF);
		this.addF = new JButton(I18N.s("UI.dialog.datasource_inputs.add"));
		this.addF.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				final JFileChooser fdial = JFileChooserBuilder.build(null);
				int rep = fdial.showOpenDialog(null);
				// Does not check for duplicates, so the same path can be added twice.
				if (rep == JFileChooser.APPROVE_OPTION && fdial.getSelectedFile() != null) {
					String choix = fdial.getSelectedFile().toString();
					lesFichiers.add(choix);
					// Called again after each change because changing the Vector directly does not
					// tell the JList to repaint.
					listeF.setListData(lesFichiers);
				}
				
			}
		});
		this.supprF = new JButton(I18N.s("UI.dialog.datasource_inputs.delete"));
		this.supprF.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Object[] selected = listeF.getSelectedValues();
				if(selected != null){
				for(int i=0;i<selected.length;i++){
					// Vector.remove(Object) drops the first equal entry, so for each selected
					// value one matching path is removed.
					lesFichiers.remove(selected[i]);
				}
				listeF.setListData(lesFichiers);}
				
			}
		});
		this.parent = parentComponent;
		boutonsF.add(addF);
		boutonsF.add(Box.createRigidArea(new Dimension(10,10)));
		boutonsF.add(supprF);
		fichiers.add(jsF);
		fichiers.add(Box.createRigidArea(new Dimension(10,10)));
		fichiers.add(boutonsF);
		fichiers.setBorder(BorderFactory.createTitledBorder(I18N.s("UI.dialog.datasource_inputs.file")));
		content.add(fichiers);
	}
	public int showConfig(){
		// Passing null options, icon and initial value gives the standard OK and Cancel buttons.
		return showOptionDialog(this.parent, this.content, I18N.s("UI.dialog.datasource_inputs.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
	}
	
	
}
