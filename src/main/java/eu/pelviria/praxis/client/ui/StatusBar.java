package eu.pelviria.praxis.client.ui;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The bottom line of the window: a state message (the connection) and a hint
 */
public class StatusBar extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JLabel message = new JLabel(" "), subMessage = new JLabel(" ");

	public StatusBar() {
		// Two equal halves: the message on the left, the hint on the right.
		super(new GridLayout(1, 2));
		setBorder(BorderFactory.createLoweredBevelBorder());
		add(message);
		add(subMessage);
	}

	public void setMessage(String text) {
		// The leading space gives a margin. It also keeps even an empty text non-empty, so the
		// label keeps its height.
		message.setText(" " + text);
	}

	public void setSubMessage(String text) {
		subMessage.setText(" " + text);
	}
}
