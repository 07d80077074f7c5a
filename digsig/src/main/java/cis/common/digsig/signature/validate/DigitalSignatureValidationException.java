/*
 * Checked exception that carries a message code for a validation failure, plus an optional
 * per-reference report that only the two-argument constructor fills and that is otherwise null.
 */
package cis.common.digsig.signature.validate;

import java.security.GeneralSecurityException;

public class DigitalSignatureValidationException extends GeneralSecurityException {

    private String invalidRefElement;

    public DigitalSignatureValidationException(String signauremissing) {
        super(signauremissing);
    }

    public DigitalSignatureValidationException(String signauremissing, String invalidRefElement) {
        super(signauremissing);
        this.invalidRefElement = invalidRefElement;
    }

    public String getInvalidRefElement() {
        return invalidRefElement;
    }
}
