package cis.common.digsig.signer.ui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;

import org.springframework.core.io.ClassPathResource;

/**
 * Displays the user interface and contains the button listeners 
 * that handles user events.
 * It also contains the methods that handle the user interaction.
 *
 */
public class AboutUI extends JFrame {
	/**
	 * The call order matters: resetLangauge and initImage write into components that
	 * initComponents creates, so calling either one first would hit null fields.
	 */
	public AboutUI() {
		initComponents();
		initImage();
		resetLangauge();
	}

	private void initComponents() {
		jLabelIcon = new JLabel();
		jScrollPaneAboutHelp = new JScrollPane();
		jTextPaneAboutHelp = new JTextPane();
		jLabelAbout = new JLabel();
		jButtonAboutClose = new JButton();
		jTextAboutVersion = new JTextField();
		jLabelVersion = new JLabel();
		jLabelCopyRight = new JLabel();

		// Closing this frame with the window button disposes of it alone, so the program that
		// opened it goes on, while the Close button only hides it.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Together with setResizable(false), the 500 by 500 minimum is the floor that pack()
		// cannot shrink below.
		setMinimumSize(new Dimension(500, 500));
		setResizable(false);
		getContentPane().setLayout(new GridBagLayout());

		jScrollPaneAboutHelp.setBorder(null);
		jScrollPaneAboutHelp.setFont(new Font("Dialog", Font.BOLD, 12)); 

		jTextPaneAboutHelp.setEditable(false);
		jTextPaneAboutHelp.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		// This placeholder, like the other hard-coded texts here, is overwritten by resetLangauge
		// at the end of the constructor.
		jTextPaneAboutHelp.setText("Some Text"); //NOI18N
		jScrollPaneAboutHelp.setViewportView(jTextPaneAboutHelp);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(8, 0, 0, 0);
		getContentPane().add(jScrollPaneAboutHelp, gridBagConstraints);

		jLabelAbout.setFont(new Font("Dialog", Font.BOLD, 14)); 
		jLabelAbout.setText("Welcome to the Digital Signer Application"); //NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		getContentPane().add(jLabelAbout, gridBagConstraints);

		jButtonAboutClose.setText("Close");  //NOI18N
		// Hands the click to jButtonAboutCloseActionPerformed, which hides the frame.
		jButtonAboutClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonAboutCloseActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(8, 0, 0, 0);
		getContentPane().add(jButtonAboutClose, gridBagConstraints);

		jTextAboutVersion.setEditable(false);
		jTextAboutVersion.setFont(new Font("Dialog", Font.BOLD, 12)); 
		jTextAboutVersion.setBorder(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// ipadx makes the version field at least 100 pixels wider than its minimum width, so
		// longer version texts are not squeezed.
		gridBagConstraints.ipadx = 100;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 7, 0);
		getContentPane().add(jTextAboutVersion, gridBagConstraints);

		jLabelVersion.setText("Version:"); //NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(10, 0, 10, 0);
		getContentPane().add(jLabelVersion, gridBagConstraints);

		jLabelCopyRight.setFont(new Font("Dialog", Font.BOLD, 10)); 
		jLabelCopyRight.setText("(c) 2017 Example Corp.  All Rights Reserved."); //NOI18N
		gridBagConstraints = new GridBagConstraints();
		// Only gridy is set, so the label takes one cell with the default CENTER anchor and no
		// insets.
		gridBagConstraints.gridy = 2;
		getContentPane().add(jLabelCopyRight, gridBagConstraints);

		// pack() sizes the frame from the texts present at this point, which are still the
		// placeholders; the texts set later in resetLangauge do not trigger another pack.
		pack();
		setLocationRelativeTo(null);

	}

	/**
	 * The frame is only hidden, not disposed, so the same instance can be shown again with its
	 * components and texts intact.
	 */
	private void jButtonAboutCloseActionPerformed(ActionEvent evt) {
		setVisible(false);
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// If Nimbus is not installed, the loop ends without a change and the default look and feel
		// stays. Any failure while setting it is logged at SEVERE and startup still goes on.
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(AboutUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(AboutUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(AboutUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(AboutUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}

		// Builds and shows the frame on the Swing event dispatch thread rather than on the main
		// thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new AboutUI().setVisible(true);
			}
		});
	}
	
	/**
	 * Each text comes from Constants.getMessage. A key missing from the bundle shows as the key
	 * text itself, because XmlResourceBundle falls back to the key.
	 */
	private void resetLangauge(){
		
		jButtonAboutClose.setText(Constants.getMessage("signer.about.close"));
		jLabelAbout.setText(Constants.getMessage("signer.about.label"));
		jLabelVersion.setText(Constants.getMessage("signer.about.label.version"));
		// The version shown is whatever the message bundle holds under this key, not a value read
		// from the build.
		jTextAboutVersion.setText(Constants.getMessage("signer.version"));
		jTextPaneAboutHelp.setText(Constants.getMessage("signer.about.text.help"));
		jLabelCopyRight.setText(Constants.getMessage("signer.about.text.copyright"));
		
		setTitle(Constants.getMessage("signer.about.frame"));
	}
	
	private void initImage(){
    try {

    	// The path is resolved from the classpath root. If the image cannot be found, getURL
    	// throws an IOException, which is logged below, and the frame is built without the icon.
    	ClassPathResource r = new ClassPathResource("cis/common/digsig/signer/resources/appImage.png");
   	
    	if (r.getURL()!=null) {
    		
    		ImageIcon image = new ImageIcon(r.getURL());
    		jLabelIcon.setIcon(image);
    	}
    } catch (IOException ex) {
        Logger.getLogger(AboutUI.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    }

	private JButton jButtonAboutClose;
	private JLabel jLabelAbout;
	private JLabel jLabelCopyRight;
	private JLabel jLabelIcon;
	private JLabel jLabelVersion;
	private JScrollPane jScrollPaneAboutHelp;
	private JTextField jTextAboutVersion;
	private JTextPane jTextPaneAboutHelp;
}
