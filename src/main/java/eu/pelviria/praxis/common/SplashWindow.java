/*
 * Holds one shared startup window showing the release name and version. showSplash creates and
 * shows it. disposeSplash closes it and clears the reference, so calling disposeSplash again does
 * nothing.
 */
package eu.pelviria.praxis.common;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The small window shown while the client starts.
 */
public class SplashWindow {
	private static JWindow splash;

	public static synchronized void showSplash() {
		splash = new JWindow();
		JLabel label = new JLabel(ReleaseInfo.NAME + " " + ReleaseInfo.VERSION, SwingConstants.CENTER);
		label.setFont(label.getFont().deriveFont(Font.BOLD, 24f));
		label.setBorder(BorderFactory.createLineBorder(Color.gray));
		splash.getContentPane().add(label);
		splash.setSize(300, 120);
		// A null parent centres the window on the screen.
		splash.setLocationRelativeTo(null);
		splash.setVisible(true);
	}

	public static synchronized void disposeSplash() {
		if (splash != null) {
			splash.dispose();
			splash = null;
		}
	}
}
