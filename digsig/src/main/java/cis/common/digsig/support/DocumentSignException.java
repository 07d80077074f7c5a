/*
 * Checked exception for a failed document signing, with the standard message and cause
 * constructors.
 */
package cis.common.digsig.support;

public class DocumentSignException extends Exception {

    public DocumentSignException() {
    }

    public DocumentSignException(String message) {
        super(message);
    }

    public DocumentSignException(Throwable cause) {
        super(cause);
    }

    public DocumentSignException(String message, Throwable cause) {
        super(message, cause);
    }

}
