/*
 * Checked exception for a failed certificate extraction, with the four standard message and cause
 * constructors.
 */
package cis.common.digsig.support;

public class CertificateExtractionFailureException extends Exception {

    public CertificateExtractionFailureException() {
    }

    public CertificateExtractionFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateExtractionFailureException(String message) {
        super(message);
    }

    public CertificateExtractionFailureException(Throwable cause) {
        super(cause);
    }

}
