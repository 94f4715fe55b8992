package eu.pelviria.praxis.client.ui.dialog;

import javax.swing.JPanel;

/**
 * A panel of the options dialog, shown when its button is pressed
 */
public class OptionsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * The dialog that owns this panel. It is fixed at construction and readable by any caller.
	 */
	public final OptionsDialog dialog;

	public OptionsPanel(OptionsDialog dialog) {
		this.dialog = dialog;
	}
}
