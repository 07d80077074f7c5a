/*
 * Pairs a certificate with an identifier, given as an alias, for display in a list. toString shows
 * the identifier followed by a short issuer summary, and equality and hashing depend on the
 * identifier alone.
 */
package cis.common.digsig.support;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class CertificateListItem {
    private String itemId;
    private Certificate certificate;

    public CertificateListItem(String alias, Certificate certificate) {
        this.itemId = alias;
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return this.certificate;
    }

    public String getItemId() {
        return this.itemId;
    }

    @Override
    public String toString() {
        return this.itemId + " | " + this.formatIssuerForCarm();
    }

    /**
     * Builds "O=...(OU=...)" from the issuer DN, keeping the key prefixes. For example, "CN=CA,
     * O=Org, OU=Unit, C=MK" gives "O=Org(OU=Unit)". If "O=" has no comma after it, the whole DN is
     * returned. Non-X.509 certificates show their type instead, and a missing certificate shows
     * nothing.
     */
    private String formatIssuerForCarm() {
        if (this.certificate != null && this.certificate instanceof X509Certificate) {
            String issuerDn = ((X509Certificate) this.certificate).getIssuerDN().getName();
            int beginIndex = issuerDn.indexOf("O=");
            int endIndex = issuerDn.indexOf(",", beginIndex);
            String issuer = "";
            if (endIndex > -1 && beginIndex > -1) {
                issuer = issuerDn.substring(beginIndex, endIndex);
                // The OU search starts again from the beginning of the DN, whatever the position
                // of O=; an OU that comes last, with no comma after it, is left out.
                beginIndex = issuerDn.indexOf("OU=");
                endIndex = issuerDn.indexOf(",", beginIndex);
                String ou = "";
                if (endIndex > -1 && beginIndex > -1) {
                    ou = "(" + issuerDn.substring(beginIndex, endIndex) + ")";
                }

                return issuer + ou;
            } else {
                return issuerDn;
            }
        } else {
            return this.certificate != null ? this.certificate.getType() : "";
        }
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Only itemId feeds the hash, which matches equals, so items with the same identifier but
        // different certificates compare equal.
        hash = 37 * hash + (this.itemId != null ? this.itemId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            CertificateListItem other = (CertificateListItem) obj;
            // Two null identifiers count as equal.
            return !(this.itemId == null ? other.itemId != null : !this.itemId.equals(other.itemId));
        }
    }
}
