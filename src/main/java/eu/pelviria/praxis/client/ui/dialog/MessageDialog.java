package eu.pelviria.praxis.client.ui.dialog;

import eu.pelviria.praxis.common.SplashWindow;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * This in interface to JOptionPane which creates a JDialog containing a message.
 * A SplashWindow is disposed before the dialog is displayed on the screen.
 * This dialog is modal and without the resizable property.
 * 
 */
public class MessageDialog extends JOptionPane
{
    private static final long serialVersionUID = 1L;
    private JDialog dialog;
    
    public static final int INFO = JOptionPane.INFORMATION_MESSAGE;
    public static final int WARN = JOptionPane.WARNING_MESSAGE;
    public static final int ERROR = JOptionPane.ERROR_MESSAGE;
    
    public MessageDialog(Component parent,String text,int type,String title) {
    	super();
    	setMessage(text);
    	setMessageType(type);
    	// The title is set on the dialog afterwards rather than passed here.
    	this.dialog = this.createDialog(parent, "");
    	dialog.setModal(true);
    	dialog.setResizable(false);
    	dialog.setTitle(title);
    }
    
    public static void showMessageDialog(Component parent,String text,int type,String title) {
    	new MessageDialog(parent, text, type, title).showDial();
    }
    
    public void showDial() {
    	// The splash window is removed first so it does not cover the modal dialog.
    	SplashWindow.disposeSplash();
    	// Blocks until the message is dismissed, since the dialog is modal.
    	dialog.setVisible(true);
    }
    
}
