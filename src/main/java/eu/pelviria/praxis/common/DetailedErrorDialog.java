/*
 * Modal dialog with an error message above a scrollable, read-only stack trace of its cause,
 * closed by OK.
 */
package eu.pelviria.praxis.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A modal dialog that shows an error message and the stack trace of its cause.
 */
public class DetailedErrorDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public DetailedErrorDialog(Frame owner, String title, String message, Throwable cause) {
		// The true flag makes it modal. The constructor does not show it, so the caller must call
		// setVisible.
		super(owner, title, true);
		// Closes the startup splash window first so it does not stay on screen with the error.
		SplashWindow.disposeSplash();
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(message), BorderLayout.NORTH);
		JTextArea trace = new JTextArea(Utile.exceptionToString(cause));
		trace.setEditable(false);
		JScrollPane scroll = new JScrollPane(trace);
		// A fixed preferred size keeps a long trace from stretching the dialog, since pack sizes
		// the window from preferred sizes.
		scroll.setPreferredSize(new Dimension(500, 200));
		content.add(scroll, BorderLayout.CENTER);
		JButton ok = new JButton(I18N.s("UI.dialog.btn_ok"));
		ok.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(owner);
	}
}
