package eu.pelviria.praxis.client.ui.dialog;

import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.client.ui.StatusBar;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.Utile;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * This class represents the login dialog 
 * Used to connect to the server.
 * 
 */
public class ConnectionDialog extends JOptionPane implements  ItemListener, CaretListener {
    private static final long serialVersionUID = 1L;
    
    /** The dialog. */
    private JDialog dialog;
    
    /** The content. */
    private JPanel content;
    
    /** The ok button. */
    private JButton okButton;
    
    /** The login. */
    private JTextField login;
    
    /** The pwd. */
    private JPasswordField pwd;
    
    /** The server. */
    private JTextField server;
    
    /** The status bar. */
    private StatusBar statusBar;
    
    /**
     * Instantiates a new connection dialog.
     *
     * @param frame the parent frame
     */
    public ConnectionDialog( FrameUI frame) {
        // Fetched first because the focus listeners below write to the status bar.
        statusBar = frame.getStatusBar();
        
        content = new JPanel();
        content.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.setLayout( new GridLayout(3,2,10,10) );
        
        // step one : the login name
        JLabel labelLogin = new JLabel( I18N.s("UI.dialog.connection.login") );
        login = new JTextField();
        labelLogin.setLabelFor(login);
        login.addCaretListener(this);
        login.addFocusListener( new FocusListener() {
            public void focusGained(FocusEvent e) {
                statusBar.setSubMessage( I18N.s("UI.dialog.connection.login") );
            }
            public void focusLost(FocusEvent e) { statusBar.setSubMessage(""); }
        });
        // Prefills the login with the one stored in the client preferences.
        login.setText( PraxisPreferences.get("client", "login") );
        // step two : the user password
        JLabel labelPass = new JLabel( I18N.s("UI.dialog.connection.passwd") );
        pwd = new JPasswordField();
        labelPass.setLabelFor(pwd);
        pwd.addCaretListener(this);
        pwd.addFocusListener( new FocusListener() {
            public void focusGained(FocusEvent e) {
                statusBar.setSubMessage( I18N.s("UI.dialog.connection.passwd") );
            }
            public void focusLost(FocusEvent e) { statusBar.setSubMessage(""); }
        });
        // step three : the server, prefilled from the configuration
        JLabel labelServer = new JLabel( I18N.s("UI.dialog.connection.server") );
        server = new JTextField();
        labelServer.setLabelFor(server);
        server.addCaretListener(this);
        server.addFocusListener( new FocusListener(){
            public void focusGained(FocusEvent e) {
                statusBar.setSubMessage( I18N.s("UI.dialog.connection.server") );
            }
            public void focusLost(FocusEvent e) { statusBar.setSubMessage(""); }
        });
        // Joins three configuration values with colons, e.g. client "c", host "h" and port "1099"
        // give "c:h:1099"; getServer passes the edited text to Utile.serverForString.
        server.setText(
   		  Configuration.get("client")+":"+Configuration.get("server.rmi.registry.host")+":"+Configuration.get("server.rmi.registry.port") 
        );
        // assembling the dialog
        content.add( labelLogin );   content.add( login );
        content.add( labelPass );    content.add( pwd );
        content.add( labelServer );  content.add( server );
        setMessage(content);
        setMessageType(JOptionPane.QUESTION_MESSAGE);
        setOptionType( JOptionPane.OK_CANCEL_OPTION );        
        dialog = createDialog( frame, I18N.s("UI.dialog.connection.title") );
        
        // getting the OK button to disable it or not
        Component[] components = getComponents();
        // Relies on the OK button being a direct child of one of the pane's own children and on
        // its text reading "OK", ignoring case; the outer loop stops once it is found.
        for(int i=0;i<components.length && okButton==null;i++){
            Component[] comps = ((Container)components[i]).getComponents();
            for(int j=0;j<comps.length;j++){
                if(comps[j] instanceof JButton){
                    JButton btn = (JButton)comps[j];
                    if("OK".equalsIgnoreCase(btn.getText())) {
                        okButton = btn;
                        break;
                    }
                }
            }
        }
        // disable it by default because login name and password are not filled
        okButton.setEnabled(false);
        // Hint shown until a field gains focus and replaces it.
        statusBar.setSubMessage( I18N.s("UI.dialog.connection.enter_login_passwd") );
  }
    
  /**
   * Show dial.
   *
   * @return the option chosen by the user, or -1 if the dialog was closed
   * without choosing one
   */
  public int showDial(){
        // Modal, so setVisible blocks until the user picks an option or closes the window.
        dialog.setModal(true);
        dialog.setResizable(false);
        dialog.setVisible(true);
        // A null value means the window was closed without pressing a button.
        if(getValue()==null){
            return -1;        
        }
        // No custom options are set, so a chosen value is one of the Integer option constants such
        // as OK_OPTION.
        return ( (Integer)getValue() ).intValue();
    }
    
  /**
   * Inits the with user.
   *
   * @param user the user
   */
  public void initWithUser(String user) {
        // The login is locked so only the password can be typed; focus goes straight to it.
        this.login.setText(user);
        this.login.setEditable(false);
        pwd.requestFocus();
    }

  /**
   * Connection requested.
   *
   * @return true, if successful
   */
  public boolean connectionRequested() {
        return true;
    }
  
  /**
   * Gets the login.
   *
   * @return the login
   */
  public String getLogin() { return login.getText(); }
  
  /**
   * Configurer login.
   *
   * @param login the new login
   */
  public void configurerLogin(String login) { this.login.setText(login); }
  
    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword(){
        if(!connectionRequested()) {
            return "";
        }
        return new String(pwd.getPassword());
    }
  
  /**
   * Gets the server.
   *
   * @return the server
   */
  public String[] getServer(){
      // Surrounding blanks are dropped before parsing.
      String srv = server.getText().trim();
      return Utile.serverForString(srv);
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
   */
  public void itemStateChanged(ItemEvent e) {
        // The password is editable only while the item is selected.
        boolean selected = e.getStateChange()==ItemEvent.SELECTED;
        pwd.setEditable(selected);
        updateOkButtonStatus();
    }
    
    /* (non-Javadoc)
     * @see javax.swing.event.CaretListener#caretUpdate(javax.swing.event.CaretEvent)
     */
    public void caretUpdate(CaretEvent e) {
        // Every caret move or edit in any of the three fields re-evaluates the OK button.
        updateOkButtonStatus();
    }
    
    /**
     * Updates the OK button status, if the login name field is not empty
     * and password not empty if connection is requested the OK button is enabled.
     */
    private void updateOkButtonStatus() {
        // && binds tighter than ||: blocked when the login is blank, or when the password is empty
        // and a connection is requested. The login is trimmed but the password is not, so a
        // password of spaces passes.
        boolean block = login.getText().trim().equals("") || 
            getPassword().equals("") && connectionRequested();
        okButton.setEnabled( !block );
    }
}
