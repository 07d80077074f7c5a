package cis.common.digsig.signer.web;

import cis.common.digsig.signer.service.SignatureService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Resource endpoint for creating signatures.
 */
@RestController
@RequestMapping("/signature")
@CrossOrigin
public class SignatureResource {

   /** Service bean for works of this resource. */
   private final SignatureService signatureService;

   /**
    * Constructor.
    * @param signatureService service bean for works of this resource
    */
   @Autowired
   public SignatureResource(SignatureService signatureService) {
      this.signatureService = signatureService;
   }

   /**
    * Creates a signature for the given XML payload.
    * @param payload the XML payload to sign
    * @return the signature as XML
    */
   @PostMapping(produces = MediaType.APPLICATION_XML_VALUE, consumes = MediaType.APPLICATION_XML_VALUE)
   @ResponseStatus(HttpStatus.CREATED)
   @ResponseBody
   public String createSignature(@RequestBody String payload) {
      // Spring routes only XML requests here and rejects other content types with 415. The body
      // reaches the service as one unparsed string, and a missing body gets 400. Success always
      // answers 201.
      return signatureService.createSignature(payload);
   }
}
