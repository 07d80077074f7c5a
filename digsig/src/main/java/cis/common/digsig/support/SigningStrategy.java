package cis.common.digsig.support;

public enum SigningStrategy {
      /**
       * Enveloped means the Signature element sits inside the content it signs.
       */
      ENVELOPED,
      /*
       * Signature element contains  <Object> element that is the parent of content that is being signed
       */
      ENVELOPING,
      /**
       * Detached means the signature and the signed content are kept apart and linked by
       * reference.
       */
      DETACHED;
 }
