/*
 * Builds a modal settings dialog with a column of icon buttons on the left and a configuration
 * area on the right. Clicking a button swaps in the panel tied to it. A delegate supplies the
 * ordered button-to-panel map and the default key. The dialog reads that map while laying out the
 * column and again on every selection, so the delegate must return the same buttons each time.
 * Buttons made through the delegate's helper call back into selectPanel.
 */
package eu.pelviria.praxis.client.ui.dialog;

import eu.pelviria.praxis.client.ui.Common;
import eu.pelviria.praxis.common.I18N;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class OptionsDialog extends JDialog 
{
	public static class OptionButton extends JButton {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the logical selection apart from Swing's pressed state; the mouse listener reads
		 * it to decide which color to restore on exit.
		 */
		boolean optionSelected = false;
		/**
		 * Any of these three colors may be null, and then the background is left as it is at that
		 * step.
		 */
		Color selectedOptionColor = Common.BACKGROUND_SELECTION_COLOR;
		Color rollOverOptionColor = Common.WF_BACKGROUND_EXEC_IN_PROG_COLOR;
		Color notSelectedOptionColor = Common.BACKGROUND_COLOR;
		
		protected final String key;
		public OptionButton(String key, ImageIcon icon, String textButton) {
			super();
			this.key = key;
			
			setBorder(BorderFactory.createLineBorder(Color.gray, 0));
			setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
			setIcon(icon);
			setText(textButton);
			setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
			setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
			setFocusPainted(false); 
			setBorderPainted(false);
			setContentAreaFilled(false);
			if(notSelectedOptionColor!=null) setBackground( notSelectedOptionColor );
			// Hovering fills the content area with the rollover color; leaving restores the
			// selected color, or unfills the button and restores the unselected color.
			this.addMouseListener( new MouseAdapter() {
				public void mouseExited(MouseEvent e) {
					if(!OptionButton.this.optionSelected) {
						OptionButton.this.setContentAreaFilled( false );
					}
					if( OptionButton.this.isOptionSelected() && selectedOptionColor!=null) {
						OptionButton.this.setBackground( selectedOptionColor );
					} else if( !OptionButton.this.isOptionSelected() && notSelectedOptionColor!=null) {
						OptionButton.this.setBackground( notSelectedOptionColor );
					}
				}
				public void mouseEntered(MouseEvent e) {
					OptionButton.this.setContentAreaFilled( true );
					if(rollOverOptionColor!=null) {
						OptionButton.this.setBackground( rollOverOptionColor );
					}
				}
			});
		}
		
		public String getKey() {
			return key;
		}
		
		public boolean isOptionSelected() {
			return optionSelected;
		}
		
		/**
		 * The content area is painted only while selected, so an unselected button shows no fill
		 * unless hovered.
		 */
		public void setOptionSelected(boolean optionSelected) {
			this.optionSelected = optionSelected;
			this.setContentAreaFilled( optionSelected );
			if(optionSelected && selectedOptionColor!=null) {
				this.setBackground( selectedOptionColor );
			} else if( !optionSelected && notSelectedOptionColor!=null) {
				this.setBackground( notSelectedOptionColor );
			}
		}
	}
	
	/**
	 * Subclasses must override getOptions with a non-null map, because getPanelIcones iterates its
	 * keys; a null default option only leaves no panel shown.
	 */
	public abstract static class OptionsDialogDelegate {
		protected OptionsDialog optionDialog = null;
		
		public OptionsDialogDelegate(OptionsDialog optionDialog) {
			super();
			this.optionDialog = optionDialog;
		}
		
		public LinkedHashMap<OptionButton, OptionsPanel> getOptions() {
			return null;
		}
		
		public String getDefaultOption() {
			return null;
		}
		
		/**
		 * Goes through the dialog so the returned button calls selectPanel with its key when
		 * clicked.
		 */
		protected OptionButton createAndRegisterButton(String key, ImageIcon icon, String labelButton, OptionsPanel optionPanel) {
			return optionDialog.createButton(key, icon, labelButton, optionPanel);
		}
	}
	
	/**
	 * Read by the owner-only constructor, so it must name a delegate class before that constructor
	 * runs.
	 */
	public static Class<? extends OptionsDialogDelegate> defaultDelegate = null;
	
	private static final long serialVersionUID = 1L;
	protected OptionsDialogDelegate delegate = null;
	
	private JPanel jContentPane = null;
	private JPanel panelIcones = null;
	private JPanel panelConfig = null;

	/**
	 * The delegate class needs a public constructor taking an OptionsDialog. It is built before
	 * initialize because laying out the icon column calls getOptions. Reflection failures
	 * propagate as the declared exception.
	 */
	public OptionsDialog(Frame owner, Class<? extends OptionsDialogDelegate> delegateClass) throws Exception {
		super(owner);
		
		this.delegate = delegateClass.getConstructor( new Class<?>[] {OptionsDialog.class} )
															.newInstance( new Object[] {this} );
		initialize();
	}
	
	public OptionsDialog(Frame owner, OptionsDialogDelegate delegate) {
		super(owner);
		this.delegate = delegate;
		initialize();
	}

	public OptionsDialog(Frame owner) throws Exception {
		this( owner, OptionsDialog.defaultDelegate );
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// The size is fixed because the child panels are placed by absolute bounds with no layout
		// manager.
		this.setSize(476, 568);
		this.setTitle(I18N.s("UI.OptionsDialog.title"));
		this.setLocationRelativeTo( getParent() );
		this.setContentPane(getJContentPane());
		
		// Runs after the content pane exists, since selectPanel writes into panelConfig.
		selectPanel( delegate.getDefaultOption() );
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			if ( Common.BACKGROUND_COLOR != null )  jContentPane.setBackground( Common.BACKGROUND_COLOR );
			// With a null layout, children are placed only by their own bounds.
			jContentPane.setLayout(null);
			jContentPane.add(getPanelIcones(), null);
			jContentPane.add(getPanelConfig(), null);
		}
		return jContentPane;
	}

	protected OptionButton createButton(final String key, ImageIcon icon, String labelButton, final OptionsPanel optionPanel) {
		OptionButton button = new OptionButton( key, icon, labelButton );
		button.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reaches the dialog through the panel's dialog field rather than through this
				// dialog instance.
				optionPanel.dialog.selectPanel( key );
			}
		});
		return button;
	}

	/**
	 * This method initializes panelIcones	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPanelIcones() {
		if (panelIcones == null) {
			panelIcones = new JPanel();
			panelIcones.setLayout(null);
			panelIcones.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );
			panelIcones.setAutoscrolls(false);
			if ( Common.BACKGROUND_COLOR != null ) panelIcones.setBackground( Common.BACKGROUND_COLOR );
			panelIcones.setLocation(new Point(0,0));
			panelIcones.setSize( new Dimension(91,541) );
			
			// Buttons stack down the column in map order, 110 pixels apart: idx 0 sits at y=2 and
			// idx 2 at y=222; a fifth button at y=442 would end at 552, past the 541-pixel column.
			int idx = 0;
			for( OptionButton button : delegate.getOptions().keySet() ) {
				button.setBounds(new Rectangle(2,2 + (110*(idx++)),87,110));
				panelIcones.add( button, null);
			}
		}
		return panelIcones;
	}

	/**
	 * This method initializes panelConfig	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPanelConfig() {
		if (panelConfig == null) {
			panelConfig = new JPanel();
			if ( Common.BACKGROUND_COLOR != null ) panelConfig.setBackground( Common.BACKGROUND_COLOR );
			panelConfig.setLayout(null);
			panelConfig.setBounds(new Rectangle(105,15,346,1011));
			panelConfig.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		}
		return panelConfig;
	}
	
	public void selectPanel(String option) {
		if(option==null) return;
		
		OptionsPanel selectedPanel = null; 
		for( OptionButton optionButton : delegate.getOptions().keySet() ) {
			// Every button is updated, so the previous selection is cleared. With duplicate keys
			// the last match's panel wins, and an unknown key leaves all buttons deselected and
			// the area empty.
			boolean	selected = option.equals(optionButton.getKey());
			optionButton.setOptionSelected( selected );
			if( selected ) selectedPanel = delegate.getOptions().get( optionButton );
		}
		panelConfig.removeAll();
		if(selectedPanel!=null) {
			panelConfig.add( selectedPanel );
		}
		// A null background makes the panel take its parent's background.
		panelConfig.setBackground( null );
	}

}
