package eu.pelviria.praxis.client.ui.dialog;

import java.awt.Frame;

import javax.swing.JDialog;

public abstract class AnnotationDialog extends JDialog {
    private static final long serialVersionUID = 1L;

	public AnnotationDialog(Frame owner) {
    	super(owner);
    }
	
	/**
	 * Formatage du texte pour écriture dans l'xml
	 * 
	 * @param text Le texte avec les retours à la ligne, des tabs et des espaces simples
	 * @return Le texte avec des retours à la ligne en "-br-", des tabs en 8 espaces et des espaces en "\u00c2\u00a7"
	 */
	public static String formatTextForXMLStore(String text) {
		while(text.endsWith("\n")) text = text.substring(0, text.length()-1);
		// Trailing newlines are removed and exactly one is added back, so non-empty text always
		// ends with "-br-", and empty or newline-only text is returned as "". For example,
		// "a\tb\n\n" becomes "a" + 8 encoded spaces + "b-br-".
		if(text.equals("")) return text;
		text = text + "\n";
		text = text.replaceAll("\n", "-br-");
		text = text.replaceAll("\t", "        ");
		text = text.replaceAll(" ", "\u00c2\u00a7");
		return text;
	}
	
	/**
	 * Formatage du texte pour lecture dans l'xml.
	 * Cette fonction remplace les "-br-" en \n et les "\u00c2\u00a7" en espaces
	 * @param text Le texte à nettoyer
	 * @return Le texte nettoyé
	 */
	public static String formatTextForDisplay(String text) {
		// Any literal "-br-" typed by the user also turns into a newline here.
		text = text.replaceAll("-br-", "\n");
		text = text.replaceAll("\u00c2\u00a7", " ");
		return text;
	}
}
