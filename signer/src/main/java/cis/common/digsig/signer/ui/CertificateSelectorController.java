/*
 * Backs the certificate selection screen. It reads the stored key store choice and certificate
 * details from the injected KeyStoreConfiguration, writes a new choice back and saves it, lists
 * the Windows personal store and extracts signer certificate details from a chosen store. The
 * Windows store is held in the shared windowsKeyStore field.
 * loadKeyStoreFromWindowsPersonalKeystore must run before addWindowsKeyStoreCertificatesToList
 * returns a model or runExtractor can handle WKS. runExtractor gets the chain either from a
 * Windows store entry or from a loader made by DigitalSigningFactory. It turns the first
 * certificate into a CertificationChainDetails with dates, DER bytes and a Base64 PkiPath of the
 * whole chain.
 */
package cis.common.digsig.signer.ui;

import cis.common.digsig.DigitalSigningFactory;
import cis.common.digsig.certificate.AbstractKeyStoreManager;
import cis.common.digsig.certificate.KeyStoreContainerType;
import cis.common.digsig.signer.service.KeyStoreConfiguration;
import cis.common.digsig.support.Base64Utils;
import cis.common.digsig.support.CertificateExtractionFailureException;
import cis.common.digsig.support.CertificateListItem;
import cis.common.digsig.support.CertificationChainDetails;
import cis.common.digsig.support.KeyPairAndCertChain;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
/**
  * A controller component which does all the "dirty work": extract the certificate data from PFX, smart card, or operating system keystore.
 * It contains the logic that handles application errors and all the supporting methods. When calling updateConfigurationProperties, 
 * it modifies the configuration class and saves the application properties.
 * It is used by the CertificateSelectorUI and does not pass information directly to the UI. 
 */
public class CertificateSelectorController {

  private static final String X509_CERTIFICATE_TYPE = "X.509";
  
  private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";
  
  protected static final String DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";
  
  /**
   * Used only to format the validity dates in runExtractor, so they come out in the medium
   * Macedonian date style whatever the system locale is.
   */
  private static Locale MK_LOCALE = new Locale( "mk" );
  
  /**
   * Null until loadKeyStoreFromWindowsPersonalKeystore succeeds. After that it is reused for
   * listing and for WKS extraction.
   */
  private KeyStore windowsKeyStore;
    
  @Autowired
  private KeyStoreConfiguration configuration;
  
  
  /**
   * Returns the stored location only when the stored type is PFX, otherwise an empty string. For
   * example, with SC stored, the PFX field starts empty while loadSmartCardFileLocation returns
   * the location.
   */
  public String loadPfxFileLocation() {
      if (configuration.getKeyStoreContainerType() != null && KeyStoreContainerType.PFX.equals(configuration.getKeyStoreContainerType())) {
        return configuration.getKeystoreLocation();
      }
      return "";
  }
  
  public String loadSmartCardFileLocation() {
      if (configuration.getKeyStoreContainerType() != null && KeyStoreContainerType.SC.equals(configuration.getKeyStoreContainerType())) {
        return configuration.getKeystoreLocation();
      }
      return "";
  }
  
  public String loadPfxPasscode() {
    if (configuration.getKeyStoreContainerType() != null && KeyStoreContainerType.PFX.equals(configuration.getKeyStoreContainerType())) {
      return configuration.getKeyStorePasscode();
    }
    return "";
  }
  
  public String loadSmartCardPasscode() {
    if (configuration.getKeyStoreContainerType() != null && KeyStoreContainerType.SC.equals(configuration.getKeyStoreContainerType())) {
      return configuration.getKeyStorePasscode();
    }
    return "";
  }
  
  /**
   * A choice counts as made once any container type is stored, whatever the other fields hold.
   */
  public boolean isCertificateSelected() {
    return configuration.getKeyStoreContainerType() !=  null ;
  }
  
  public KeyStoreContainerType loadKeyStoreType() {
    return configuration.getKeyStoreContainerType();    
  }
  public String loadCertificateSubject() {
    return configuration.getCertificateSubject();
  }

  public String loadCertificateIssuer() {
    return configuration.getCertificateIssuer();    
  }
  
  public String loadCertificateSerialnumber() {
    return configuration.getCertificateSerialNumber();    
  }
  
  public String loadCertificateValidFrom() {
    return configuration.getCertificateValidFrom();    
  }
  
  public String loadCertificateValidTo() {
    return configuration.getCertificateValidTo();    
  }
  
  /**
   * Sets only the four key store fields and leaves the stored certificate details as they were.
   * Saving comes last, so the stored properties hold all four new values together.
   */
  public void updateConfigurationProperties(String keyStoreContainerType, String keyStoreFileLocation, String keyStorePasscode, String keyStoreAlias) {
    configuration.setKeyStoreAlias(keyStoreAlias);
    configuration.setKeyStoreContainerType(keyStoreContainerType);
    configuration.setKeyStoreLocation(keyStoreFileLocation);
    configuration.setKeyStorePasscode(keyStorePasscode);
    configuration.saveApplicationProperties();
 }
  
  /**
   * Same as the four-argument version, but it also stores the five certificate details before the
   * single save.
   */
  public void updateConfigurationProperties(String keyStoreContainerType, String keyStoreFileLocation, String keyStorePasscode, 
                                            String keyStoreAlias, String subject, String issuer, String serialNumber,
                                            String validFrom, String validTo ) 
  {
      configuration.setKeyStoreAlias(keyStoreAlias);
      configuration.setKeyStoreContainerType(keyStoreContainerType);
      configuration.setKeyStoreLocation(keyStoreFileLocation);
      configuration.setKeyStorePasscode(keyStorePasscode);
      configuration.setCertificateIssuer(issuer);
      configuration.setCertificateSerialNumber(serialNumber);
      configuration.setCertificateSubject(subject);
      configuration.setCertificateValidFrom(validFrom);
      configuration.setCertificateValidTo(validTo);
      configuration.saveApplicationProperties();
 }
  
  /**
   * Returns null, not an empty model, while the Windows store has not been loaded, so callers must
   * check for null. Items follow the store's alias order. An alias without a certificate gives an
   * item with a null certificate, which CertificateListItem shows with an empty issuer part.
   */
  public CertificateListModel addWindowsKeyStoreCertificatesToList() throws KeyStoreException {
         
        if (windowsKeyStore != null) {
          Enumeration en = windowsKeyStore.aliases();
          List<CertificateListItem> listData = new ArrayList<>();
          while (en.hasMoreElements()) {
              String aliasKey = (String)en.nextElement();
              CertificateListItem ci = new CertificateListItem(aliasKey,windowsKeyStore.getCertificate(aliasKey)); 
              listData.add(ci);
          }
          CertificateListModel certListModel = new CertificateListModel();
          certListModel.setItems(listData);
          return certListModel;
        }
        return null;
   }
  
  
  public KeyStore loadKeyStoreFromWindowsPersonalKeystore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    if (windowsKeyStore == null) {
      // "Windows-MY" is the current user's personal store through the SunMSCAPI provider; it loads
      // without a stream or password.
      // the field is set only once the store has loaded, so a failed load is tried again
      KeyStore loadedKeyStore = KeyStore.getInstance("Windows-MY");
      loadedKeyStore.load(null,null);
      windowsKeyStore = loadedKeyStore;
    }

    return windowsKeyStore;

  }
  
  /**
   * Runs the extraction logic
   * @param strategy the key store container type
   * @param fileLocation the key store file location
   * @param passcode the key store passcode
   * @param cli the selected list item, used for WKS
   * @return CertificationChainDetails
   * @throws CertificateExtractionFailureException 
   */
  public CertificationChainDetails runExtractor(KeyStoreContainerType strategy, String fileLocation, String passcode, CertificateListItem cli ) throws CertificateExtractionFailureException, CertificateException {


    try {
      KeyPairAndCertChain privateKeyAndCertChain;
      // strategy must not be null. For WKS, fileLocation is ignored, the cached windowsKeyStore is
      // used, so it must already be loaded, and a null passcode becomes a null char array.
      if ( strategy.equals(KeyStoreContainerType.WKS) ) {
        privateKeyAndCertChain= getPrivateKeyAndCertChainForWks(windowsKeyStore, passcode == null ? null : passcode.toCharArray(),cli);
      } else {
        // Other container types go through a factory loader. loadKeyStore must run before
        // getPrivateKeyAndCertChain asks for the entry.
        AbstractKeyStoreManager am = DigitalSigningFactory.newKeyStoreLoader(strategy, fileLocation, passcode, null);
        am.loadKeyStore();
        privateKeyAndCertChain = am.getPrivateKeyAndCertChain();
      } 

      Certificate[] certChain = privateKeyAndCertChain.mCertificationChain;

      // A missing chain becomes a localized extraction error, not a NullPointerException further
      // down.
      if (certChain == null) {
        String errorMessage = Constants.getMessage("signer.certificate.extract.error");
        throw new CertificateExtractionFailureException(errorMessage);
      }

      CertificationChainDetails certificateDetails = new CertificationChainDetails();
      DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, MK_LOCALE);
      // The first element is taken as the signer's own certificate. Only it supplies the serial
      // number, issuer, dates, subject and DER bytes.
      X509Certificate clientCert = (X509Certificate) certChain[0];
      certificateDetails.setSerialNumber(clientCert.getSerialNumber().toString());

      // The issuer comes from X500Principal.getName, which is in RFC 2253 form, while the subject
      // uses getSubjectDN().getName(), so the two strings may follow different formats.
      certificateDetails.setPublisher(clientCert.getIssuerX500Principal().getName());
      certificateDetails.setValidFrom(dateFormatter.format(clientCert.getNotBefore()));
      certificateDetails.setValidTo(dateFormatter.format(clientCert.getNotAfter()));
      certificateDetails.setSubject(clientCert.getSubjectDN().getName());

      // An encoding failure is wrapped together with its cause. A failure encoding the chain below
      // is replaced by a localized "invalid certificate" message instead.
      try {
        certificateDetails.setEncodedCertificate(clientCert.getEncoded());
      } catch (CertificateEncodingException cee) {
        cee.printStackTrace();
        throw new CertificateExtractionFailureException(cee);
      }
      try {
        certificateDetails.setCertificationChain(encodeX509CertChainToBase64(certChain));
      } catch (CertificateException cee) {
        cee.printStackTrace();
        String errorMessage = Constants.getMessage("signer.certificate.invalid");
        throw new CertificateExtractionFailureException(errorMessage);
      }


     return certificateDetails;
    } catch (GeneralSecurityException ex) { 
      ex.printStackTrace();
      throw new CertificateExtractionFailureException(Constants.getMessage("signer.certificate.extract.error"));
    } catch (IOException ex) {
      ex.printStackTrace();
      throw new CertificateExtractionFailureException(Constants.getMessage("signer.certificate.extract.io.error"));
    }
  }
  
  /**
 * Special extractor for WKS that extracts the private key and certification chain.
 *
 * @param aKeyStore
 * @param pass - passcode
 * @param cli
 * @return
 * @throws GeneralSecurityException
 */
private KeyPairAndCertChain getPrivateKeyAndCertChainForWks(KeyStore aKeyStore, char[] pass, CertificateListItem cli) throws GeneralSecurityException {        
    // If the key store is not empty, the alias of the selected list item is used.
    Enumeration aliasesEnum = aKeyStore.aliases();
    if (aliasesEnum.hasMoreElements()) {
      // cli must not be null here. Its id is used directly as the alias, so the item must come
      // from this same store.
      String alias = cli.getItemId();
      Certificate[] certificationChain = aKeyStore.getCertificateChain(alias);
      // The key is read with the given passcode and cast to PrivateKey.
      PrivateKey privateKey = (PrivateKey) aKeyStore.getKey(alias, pass);

      Certificate cert = aKeyStore.getCertificate(alias);
      // The public key is taken from the alias's certificate, not from the chain array.
      PublicKey publicKey = cert.getPublicKey();

      KeyPairAndCertChain result = new KeyPairAndCertChain();

      result.mPrivateKey = privateKey;
      result.mPublicKey = publicKey;
      result.mCertificationChain = certificationChain;

      return result;
    } else {
      throw new KeyStoreException("The keystore is empty!");
    }
  }
  
  /**
   * The list keeps the chain's order, and generateCertPath expects the end-entity certificate
   * first, as the key store supplies it. The PkiPath form is a DER sequence of the certificates,
   * and its bytes are then Base64-encoded into a single string.
   */
  protected String encodeX509CertChainToBase64(Certificate[] aCertificationChain) throws CertificateException {
    List certList = Arrays.asList(aCertificationChain);
    CertificateFactory certFactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);

    CertPath certPath = certFactory.generateCertPath(certList);
    byte[] certPathEncoded = certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);

    String base64encodedCertChain = Base64Utils.base64Encode(certPathEncoded);

    return base64encodedCertChain;
  }
  
}
