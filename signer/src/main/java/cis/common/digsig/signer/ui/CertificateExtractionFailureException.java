package cis.common.digsig.signer.ui;

/**
 * Thrown if any error occurs while extracting the data from smart card, PFX or locally installed certificate.
 *
 */
public class CertificateExtractionFailureException extends Exception {

    public CertificateExtractionFailureException(String message) {
        super(message);
    }
    
    /**
     * Keeps the original exception as the cause, for failures that have no localized message.
     */
    public CertificateExtractionFailureException(Throwable cause) {
        super(cause);
    }

}
