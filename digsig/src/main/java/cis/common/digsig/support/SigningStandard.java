/*
 * Lists the signing standards XML_SIGN, XADES and OBJ_SIGN.
 */
package cis.common.digsig.support;

public enum SigningStandard {
      XML_SIGN, XADES, OBJ_SIGN;
 }
