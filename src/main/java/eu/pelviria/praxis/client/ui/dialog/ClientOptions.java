/*
 * Builds the single "client" page of the options dialog. It is a panel with login and workspace
 * fields filled from the user's preferences, plus an apply button that writes both values back
 * with surrounding spaces trimmed. The panel is registered with the dialog through
 * createAndRegisterButton under the key "client", the same key getDefaultOption returns. It is
 * kept in an insertion-ordered map keyed by its button.
 */
package eu.pelviria.praxis.client.ui.dialog;

import eu.pelviria.praxis.client.ui.Common;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.PraxisPreferences;

import java.awt.GridLayout;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The options of the client: one panel for the login and the workspace folder
 */
public class ClientOptions extends OptionsDialog.OptionsDialogDelegate {
	private final LinkedHashMap<OptionsDialog.OptionButton, OptionsPanel> options = new LinkedHashMap<OptionsDialog.OptionButton, OptionsPanel>();

	public ClientOptions(OptionsDialog dialog) {
		super(dialog);
		OptionsPanel panel = new OptionsPanel(dialog);
		JTextField login = new JTextField(PraxisPreferences.get("client", "login"));
		// workspace() falls back to a praxis-workspace folder in the user's home when the
		// preference is unset, and creates the folder, so opening the options can create a
		// directory.
		JTextField workspace = new JTextField(PraxisPreferences.workspace().getPath());
		JButton apply = new JButton(I18N.s("UI.options.apply"));
		// The fields are read when the button is clicked, so edits are not saved until apply is
		// pressed.
		apply.addActionListener(e -> {
			PraxisPreferences.set("client", "login", login.getText().trim());
			PraxisPreferences.set("client", "workspace", workspace.getText().trim());
		});
		// With zero rows and one column the grid grows one row per added component, giving five
		// stacked rows.
		panel.setLayout(new GridLayout(0, 1, 5, 5));
		panel.add(new JLabel(I18N.s("UI.options.login")));
		panel.add(login);
		panel.add(new JLabel(I18N.s("UI.options.workspace")));
		panel.add(workspace);
		panel.add(apply);
		// The dialog's config area has no layout: the panel sets its own bounds
		panel.setBounds(10, 10, 326, 170);
		options.put(createAndRegisterButton("client", Common.GEARS_ICON, I18N.s("UI.options.client"), panel), panel);
	}

	public LinkedHashMap<OptionsDialog.OptionButton, OptionsPanel> getOptions() {
		return options;
	}

	public String getDefaultOption() {
		return "client";
	}
}
