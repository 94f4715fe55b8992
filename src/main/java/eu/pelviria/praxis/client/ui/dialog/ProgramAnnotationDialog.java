/*
 * Modal dialog that edits a program's annotation in a multi-line text area. showDialog blocks
 * until OK or Cancel disposes the window, then returns the text. Only OK sets the text, so Cancel
 * or closing the window returns null.
 */
package eu.pelviria.praxis.client.ui.dialog;

import eu.pelviria.praxis.common.I18N;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the annotation of a program, line breaks kept
 */
public class ProgramAnnotationDialog extends AnnotationDialog {
	private static final long serialVersionUID = 1L;
	private final JTextArea area;
	private String text;

	public ProgramAnnotationDialog(Frame owner, String text) {
		super(owner);
		setTitle(I18N.s("UI.dialog.annotation_title"));
		// Modality is what makes setVisible in showDialog block until the dialog is disposed.
		setModal(true);
		area = new JTextArea(text, 8, 40);
		JButton ok = new JButton(I18N.s("UI.dialog.btn_ok"));
		JButton cancel = new JButton(I18N.s("UI.dialog.btn_cancel"));
		ok.addActionListener(e -> {
			// The area's raw text is copied, line breaks included, before the window goes away.
			this.text = area.getText();
			dispose();
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		add(new JScrollPane(area));
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows the dialog; returns the text, or null when cancelled */
	public String showDialog() {
		setVisible(true);
		return text;
	}
}
