/*
 * Defines shared constants for the client's Swing views, built once when the class loads: colours
 * for backgrounds, selection and program states while editing, running or consulting results, and
 * two icons made by one helper.
 */
package eu.pelviria.praxis.client.ui;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The colours and icons of the window; the icons are blank placeholders.
 */
public class Common {
	public static final Color BACKGROUND_COLOR = new Color(0xF4F4F4);
	public static final Color BACKGROUND_SELECTION_COLOR = new Color(0xC8D8F0);
	public static final Color WF_BACKGROUND_EXEC_IN_PROG_COLOR = new Color(0xFFF0C0);
	/**
	 * Black with an alpha of 60 out of 255, so a drawn shadow stays partly see-through.
	 */
	public static final Color SHADOW_COLOR = new Color(0, 0, 0, 60);
	public static final Color PROGRAM_BACKGROUND_COLOR = new Color(0xDDE8F5);
	public static final Color PROGRAM_MOVING_COLOR = new Color(0xB8D0F0);
	public static final Color PROGRAM_EXECUTED_COLOR = new Color(0xC8F0C8);
	public static final Color PROGRAM_EXEC_IN_PROGRESS_COLOR = new Color(0xFFE9A8);
	public static final Color RESULTS_PROGRAM_OK = new Color(0x9EE09E);
	public static final Color RESULTS_PROGRAM_ERROR = new Color(0xF08080);
	public static final Color RESULTS_PROGRAM_NOT_EXECUTED = Color.LIGHT_GRAY;
	public static final Color RESULTS_PROGRAM_UNSET = Color.WHITE;
	public static final Color RESULTS_PROGRAM_UNKNOWN = new Color(0xE0D0F0);
	public static final ImageIcon GEARS_ICON = blank();
	public static final ImageIcon EXCLAMATION_ICON = blank();

	private static ImageIcon blank() {
		// A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent; each
		// call builds its own image, so the two icons share none.
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
