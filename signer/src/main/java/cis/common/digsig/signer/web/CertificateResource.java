package cis.common.digsig.signer.web;

import cis.common.digsig.signer.service.CertificateService;
import cis.common.digsig.support.CertificationChainDetails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Resource endpoint for providing certificate details.
 */
@RestController
@RequestMapping("/certificate")
@CrossOrigin
public class CertificateResource {

   /** Service bean for works of this resource. */
   private final CertificateService certificateService;

   /**
    * Constructor.
    * @param certificateService service bean for works of this resource
    */
   @Autowired
   public CertificateResource(CertificateService certificateService) {
      // Spring injects this once, and the field is final, so every request uses the same service
      // bean.
      this.certificateService = certificateService;
   }

   /**
    * Provides the certificate with certification chain details.
    * @return object with details about certificate and certification chain
    */
   @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
   @ResponseStatus(HttpStatus.OK)
   public CertificationChainDetails loadCertificate() {
      // Whatever the service returns is written as JSON with status 200. Nothing is checked here,
      // so an exception from the service goes straight to Spring's error handling.
      return certificateService.loadCertificate();
   }
}
