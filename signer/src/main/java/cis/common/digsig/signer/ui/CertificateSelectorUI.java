/*
 * Builds the window once at construction and fills it from the saved configuration, after which
 * button events on the Swing event thread drive everything. Read passes the chosen container type,
 * path, passcode and list selection to CertificateSelectorController.runExtractor and keeps the
 * result in readDetails. Save sends that result and the same inputs to
 * updateConfigurationProperties. The three radio buttons share one ButtonGroup, and selectedType,
 * selectedLocation and selectedPasscode turn the form into the values both actions send. A failure
 * from the controller is printed and shown in an error dialog instead of being thrown.
 */
package cis.common.digsig.signer.ui;

import cis.common.digsig.certificate.KeyStoreContainerType;
import cis.common.digsig.support.CertificateListItem;
import cis.common.digsig.support.CertificationChainDetails;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The main window: the user chooses the container of the signing certificate (a PFX file, a smart
 * card through its PKCS#11 library, or the Windows certificate store), reads the certificate and
 * saves the choice, which the signing service then uses. The work is done by the
 * CertificateSelectorController.
 */
@Component
public class CertificateSelectorUI extends JFrame {

	private final CertificateSelectorController controller;

	private final LibraryFileFilter libraryFileFilter;

	/**
	 * What the last read gave, saved with the choice; null until a certificate is read.
	 */
	private CertificationChainDetails readDetails;

	@Autowired
	public CertificateSelectorUI(CertificateSelectorController controller, LibraryFileFilter libraryFileFilter) {
		this.controller = controller;
		this.libraryFileFilter = libraryFileFilter;
		// initComponents creates every component, so it must run before resetLanguage and
		// loadSavedSelection, which use those fields.
		initComponents();
		resetLanguage();
		loadSavedSelection();
		// Sized after the bundle's texts are set, so that they fit.
		pack();
		// A null parent centres the window on the screen.
		setLocationRelativeTo(null);
	}

	private void initComponents() {
		jLabelSelect = new JLabel();
		jRadioPfx = new JRadioButton();
		jTextPfxFile = new JTextField(30);
		jButtonPfxBrowse = new JButton();
		jLabelPfxPasscode = new JLabel();
		jPasswordPfx = new JPasswordField(30);
		jRadioSmartCard = new JRadioButton();
		jTextSmartCardLibrary = new JTextField(30);
		jButtonSmartCardBrowse = new JButton();
		jLabelSmartCardPin = new JLabel();
		jPasswordSmartCard = new JPasswordField(30);
		jRadioWindows = new JRadioButton();
		// The list starts with an empty model; jRadioWindowsActionPerformed later replaces it with
		// the controller's model.
		jListWindowsCertificates = new JList<>(new CertificateListModel());
		jButtonRead = new JButton();
		jLabelSubject = new JLabel();
		jLabelIssuer = new JLabel();
		jLabelSerialNumber = new JLabel();
		jLabelValidFrom = new JLabel();
		jLabelValidTo = new JLabel();
		jTextSubject = new JTextField();
		jTextIssuer = new JTextField();
		jTextSerialNumber = new JTextField();
		jTextValidFrom = new JTextField();
		jTextValidTo = new JTextField();
		jButtonAbout = new JButton();
		jButtonSave = new JButton();

		// Closing the main window ends the program, the signing service with it.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		getContentPane().setLayout(new GridBagLayout());

		// The group keeps exactly one container type selected; PFX is the default, and
		// selectedType also falls back to PFX.
		ButtonGroup containerTypes = new ButtonGroup();
		containerTypes.add(jRadioPfx);
		containerTypes.add(jRadioSmartCard);
		containerTypes.add(jRadioWindows);
		jRadioPfx.setSelected(true);
		// Only the Windows radio has a listener, because that store must be listed before a
		// certificate can be picked, while PFX and smart card need nothing until Read.
		jRadioWindows.addActionListener(this::jRadioWindowsActionPerformed);
		// The PFX browse passes no filter, so any file can be picked; the smart card browse limits
		// the choice with libraryFileFilter.
		jButtonPfxBrowse.addActionListener(evt -> chooseFile(jTextPfxFile, null));
		jButtonSmartCardBrowse.addActionListener(evt -> chooseFile(jTextSmartCardLibrary, libraryFileFilter));
		jButtonRead.addActionListener(this::jButtonReadActionPerformed);
		jButtonSave.addActionListener(this::jButtonSaveActionPerformed);
		// Each click opens a new About window.
		jButtonAbout.addActionListener(evt -> new AboutUI().setVisible(true));
		jListWindowsCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Four visible rows set the preferred height of the scroll pane below.
		jListWindowsCertificates.setVisibleRowCount(4);

		// Column 0 holds the labels, column 1 the fields, column 2 the browse buttons.
		add(jLabelSelect, 0, 0, 3);
		add(jRadioPfx, 0, 1, 1);
		add(jTextPfxFile, 1, 1, 1);
		add(jButtonPfxBrowse, 2, 1, 1);
		add(jLabelPfxPasscode, 0, 2, 1);
		add(jPasswordPfx, 1, 2, 1);
		add(jRadioSmartCard, 0, 3, 1);
		add(jTextSmartCardLibrary, 1, 3, 1);
		add(jButtonSmartCardBrowse, 2, 3, 1);
		add(jLabelSmartCardPin, 0, 4, 1);
		add(jPasswordSmartCard, 1, 4, 1);
		add(jRadioWindows, 0, 5, 3);
		add(new JScrollPane(jListWindowsCertificates), 0, 6, 3);
		add(jButtonRead, 2, 7, 1);
		JLabel[] labels = {jLabelSubject, jLabelIssuer, jLabelSerialNumber, jLabelValidFrom, jLabelValidTo};
		JTextField[] details = {jTextSubject, jTextIssuer, jTextSerialNumber, jTextValidFrom, jTextValidTo};
		// Each label and read-only field pair takes one row from 8 to 12, with the field spanning
		// columns 1 and 2, which is why About and Save go in row 13.
		for (int i = 0; i < labels.length; i++) {
			details[i].setEditable(false);
			add(labels[i], 0, 8 + i, 1);
			add(details[i], 1, 8 + i, 2);
		}
		add(jButtonAbout, 0, 13, 1);
		add(jButtonSave, 2, 13, 1);
	}

	private void add(java.awt.Component component, int gridx, int gridy, int gridwidth) {
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = gridx;
		gridBagConstraints.gridy = gridy;
		gridBagConstraints.gridwidth = gridwidth;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// Only column 1 gets horizontal weight, so when the window widens only the fields grow,
		// while labels and buttons keep their width.
		gridBagConstraints.weightx = gridx == 1 ? 1.0 : 0.0;
		// Every cell gets 4 pixels of space above and below and 8 to the sides.
		gridBagConstraints.insets = new Insets(4, 8, 4, 8);
		getContentPane().add(component, gridBagConstraints);
	}

	/**
	 * Every visible text comes from the message bundle.
	 */
	private void resetLanguage() {
		jLabelSelect.setText(Constants.getMessage("signer.selector.label"));
		jRadioPfx.setText(Constants.getMessage("signer.selector.pfx"));
		jRadioSmartCard.setText(Constants.getMessage("signer.selector.smartcard"));
		jRadioWindows.setText(Constants.getMessage("signer.selector.windows"));
		jLabelPfxPasscode.setText(Constants.getMessage("signer.selector.passcode"));
		jLabelSmartCardPin.setText(Constants.getMessage("signer.selector.pin"));
		jButtonPfxBrowse.setText(Constants.getMessage("signer.selector.browse"));
		jButtonSmartCardBrowse.setText(Constants.getMessage("signer.selector.browse"));
		jButtonRead.setText(Constants.getMessage("signer.selector.read"));
		jLabelSubject.setText(Constants.getMessage("signer.selector.subject"));
		jLabelIssuer.setText(Constants.getMessage("signer.selector.issuer"));
		jLabelSerialNumber.setText(Constants.getMessage("signer.selector.serialNumber"));
		jLabelValidFrom.setText(Constants.getMessage("signer.selector.validFrom"));
		jLabelValidTo.setText(Constants.getMessage("signer.selector.validTo"));
		jButtonAbout.setText(Constants.getMessage("signer.selector.about"));
		jButtonSave.setText(Constants.getMessage("signer.selector.save"));

		setTitle(Constants.getMessage("signer.selector.frame"));
	}

	/**
	 * Shows the saved choice and the details of its certificate, as the configuration holds them.
	 */
	private void loadSavedSelection() {
		// With nothing saved, the window keeps its defaults: PFX selected and every field empty.
		if (!controller.isCertificateSelected()) {
			return;
		}
		KeyStoreContainerType type = controller.loadKeyStoreType();
		// Only the call with true changes the selection, because setSelected(false) on a button in
		// a ButtonGroup does not clear it.
		jRadioPfx.setSelected(KeyStoreContainerType.PFX.equals(type));
		jRadioSmartCard.setSelected(KeyStoreContainerType.SC.equals(type));
		jRadioWindows.setSelected(KeyStoreContainerType.WKS.equals(type));
		// Both the PFX and smart card fields are filled whichever type was saved; what each loader
		// returns for the other type is up to the controller.
		jTextPfxFile.setText(controller.loadPfxFileLocation());
		jPasswordPfx.setText(controller.loadPfxPasscode());
		jTextSmartCardLibrary.setText(controller.loadSmartCardFileLocation());
		jPasswordSmartCard.setText(controller.loadSmartCardPasscode());
		jTextSubject.setText(controller.loadCertificateSubject());
		jTextIssuer.setText(controller.loadCertificateIssuer());
		jTextSerialNumber.setText(controller.loadCertificateSerialnumber());
		jTextValidFrom.setText(controller.loadCertificateValidFrom());
		jTextValidTo.setText(controller.loadCertificateValidTo());
		// setSelected fires no ActionEvent, so the Windows listing is run here by hand; the
		// handler ignores its event, so null is enough.
		if (KeyStoreContainerType.WKS.equals(type)) {
			jRadioWindowsActionPerformed(null);
		}
	}

	private void chooseFile(JTextField target, LibraryFileFilter filter) {
		JFileChooser chooser = new JFileChooser();
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		// Cancel leaves the target field as it was.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			target.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Lists the certificates of the Windows certificate store.
	 */
	private void jRadioWindowsActionPerformed(ActionEvent evt) {
		try {
			// The store must be loaded before its certificates can be listed; the new model
			// replaces the old one, so any earlier selection is dropped.
			controller.loadKeyStoreFromWindowsPersonalKeystore();
			jListWindowsCertificates.setModel(controller.addWindowsKeyStoreCertificatesToList());
		} catch (Exception ex) {
			showError(ex);
		}
	}

	private KeyStoreContainerType selectedType() {
		if (jRadioSmartCard.isSelected()) {
			return KeyStoreContainerType.SC;
		}
		return jRadioWindows.isSelected() ? KeyStoreContainerType.WKS : KeyStoreContainerType.PFX;
	}

	/**
	 * The Windows store is addressed by the list selection, not by a path or passcode, so both
	 * come back null for it.
	 */
	private String selectedLocation() {
		KeyStoreContainerType type = selectedType();
		if (KeyStoreContainerType.WKS.equals(type)) {
			return null;
		}
		return KeyStoreContainerType.SC.equals(type) ? jTextSmartCardLibrary.getText() : jTextPfxFile.getText();
	}

	private String selectedPasscode() {
		KeyStoreContainerType type = selectedType();
		if (KeyStoreContainerType.WKS.equals(type)) {
			return null;
		}
		// An empty password field gives an empty string, not null.
		return new String((KeyStoreContainerType.SC.equals(type) ? jPasswordSmartCard : jPasswordPfx).getPassword());
	}

	/**
	 * Reads the chosen certificate and shows its details.
	 */
	private void jButtonReadActionPerformed(ActionEvent evt) {
		// Cleared first so that a failed read leaves readDetails null and Save cannot store
		// details from an earlier read; the shown fields keep their old text in that case.
		readDetails = null;
		try {
			// The list selection is passed for every type, so it may be null or left over from an
			// earlier Windows choice.
			CertificationChainDetails certificateDetails = controller.runExtractor(selectedType(), selectedLocation(),
					selectedPasscode(), jListWindowsCertificates.getSelectedValue());
			jTextSubject.setText(certificateDetails.getSubject());
			jTextIssuer.setText(certificateDetails.getPublisher());
			jTextSerialNumber.setText(certificateDetails.getSerialNumber());
			jTextValidFrom.setText(certificateDetails.getValidFrom());
			jTextValidTo.setText(certificateDetails.getValidTo());
			// Set only after every field is filled; a null result would throw at the first getter
			// and land in the catch with readDetails still null.
			readDetails = certificateDetails;
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/**
	 * Saves the choice with the details of the certificate last read.
	 */
	private void jButtonSaveActionPerformed(ActionEvent evt) {
		// Save without an earlier successful read reads first, and if that read fails, which
		// showError has already reported, nothing is saved.
		if (readDetails == null) {
			jButtonReadActionPerformed(evt);
			if (readDetails == null) {
				return;
			}
		}
		CertificateListItem item = jListWindowsCertificates.getSelectedValue();
		// The alias is the selected item's id, and only for the Windows store with a certificate
		// selected.
		String alias = KeyStoreContainerType.WKS.equals(selectedType()) && item != null ? item.getItemId() : null;
		// The type goes in as its enum constant name, such as PFX, SC or WKS.
		controller.updateConfigurationProperties(selectedType().name(), selectedLocation(), selectedPasscode(), alias,
				readDetails.getSubject(), readDetails.getPublisher(), readDetails.getSerialNumber(),
				readDetails.getValidFrom(), readDetails.getValidTo());
	}

	private void showError(Exception ex) {
		// The stack trace goes to standard error, and the dialog shows only the exception's
		// message.
		ex.printStackTrace();
		JOptionPane.showMessageDialog(this, ex.getMessage(), Constants.getMessage("signer.selector.error"),
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Package-private so that SelectorWindowDriver, in the same package, can fill and click them.
	 */
	JButton jButtonAbout;
	JButton jButtonPfxBrowse;
	JButton jButtonRead;
	JButton jButtonSave;
	JButton jButtonSmartCardBrowse;
	JLabel jLabelIssuer;
	JLabel jLabelPfxPasscode;
	JLabel jLabelSelect;
	JLabel jLabelSerialNumber;
	JLabel jLabelSmartCardPin;
	JLabel jLabelSubject;
	JLabel jLabelValidFrom;
	JLabel jLabelValidTo;
	JList<CertificateListItem> jListWindowsCertificates;
	JPasswordField jPasswordPfx;
	JPasswordField jPasswordSmartCard;
	JRadioButton jRadioPfx;
	JRadioButton jRadioSmartCard;
	JRadioButton jRadioWindows;
	JTextField jTextIssuer;
	JTextField jTextPfxFile;
	JTextField jTextSerialNumber;
	JTextField jTextSmartCardLibrary;
	JTextField jTextSubject;
	JTextField jTextValidFrom;
	JTextField jTextValidTo;
}
