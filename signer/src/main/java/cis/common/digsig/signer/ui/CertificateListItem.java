/*
 * Pairs a certificate with the id it is listed under and gives a one-line text for list display:
 * the id, then a short issuer label cut from the X.509 issuer name. Equality and the hash code
 * look only at the id, so two items with the same id but different certificates count as equal in
 * any list model or set.
 */
package cis.common.digsig.signer.ui;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Class representation of the list items. Extracts data from X.509 certificates. Used to populate the CertificateListModel.
 *
 */
public class CertificateListItem {
    
    private String itemId;
    private Certificate certificate;

    CertificateListItem(String id, Certificate cer) {
        this.itemId = id;
        this.certificate = cer;
    }
    
    
    
    public Certificate getCertificate() {
        return certificate;
    }
    
    public String getItemId() {
        return itemId;
    }
    /**
     * Used to display information in a JList
     */
    @Override
    public String toString() {
        // Example: id "key1" with issuer "CN=Test CA, OU=Signing, O=Demo, C=XX" shows as "key1 |
        // O=Demo(OU=Signing)".
        return itemId + " | " + formatIssuerForCarm();
    }
    
    /**
     * Formats the issuer part of the certificate.
     */
    private String formatIssuerForCarm() {
        if (certificate!=null && certificate instanceof X509Certificate ) {
            String issuerDn = ((X509Certificate)certificate).getIssuerDN().getName();
            String issuer ="";
            // Plain text search. If "O=" is missing, or is the last part with no comma after it,
            // the whole issuer name is returned unchanged.
            int beginIndex = issuerDn.indexOf( "O=" );
            int endIndex = issuerDn.indexOf( "," , beginIndex);
            if (endIndex>-1 && beginIndex>-1) {
                issuer = issuerDn.substring( beginIndex, endIndex );
                // When "OU=" is missing, beginIndex is -1 and the condition below fails, so no
                // parenthesised part is added.
                beginIndex = issuerDn.indexOf( "OU=" );
                endIndex = issuerDn.indexOf( "," , beginIndex);
                String ou = "";

                if (endIndex>-1 && beginIndex>-1) {
                    ou = "(" + issuerDn.substring( beginIndex, endIndex ) + ")";
                }
                return issuer + ou;
            } else {
                return issuerDn;
            }
        } else {
            // Reached when certificate is null as well, which then shows nothing.
            return certificate != null ? certificate.getType() : "";
        }
    }

        @Override
    public int hashCode() {
        int hash = 5;
        // With a null id this gives 37 * 5 = 185. This matches equals, where two null ids count as
        // equal.
        hash = 37 * hash + (this.itemId != null ? this.itemId.hashCode() : 0);
        return hash;
    }

        @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain item.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateListItem other = (CertificateListItem) obj;
        return this.itemId == null ? other.itemId == null : this.itemId.equals( other.itemId );
    }

    
    
}
