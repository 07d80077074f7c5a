/*
 * Key store kinds that newKeyStoreLoader maps to manager classes.
 */
package cis.common.digsig.certificate;

public enum KeyStoreContainerType {
    PFX, SC, JKS, WKS;
}
