/*
 * Mutable carrier of a private and a public key together with a certificate and its chain, held in
 * public fields with no checks.
 */
package cis.common.digsig.support;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

public class KeyPairAndCertChain {

    public PrivateKey mPrivateKey;
    public PublicKey mPublicKey;
    public Certificate[] mCertificationChain;
    public Certificate mCertificate;
}
