package cis.common.digsig.signer.ui;

import java.awt.EventQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
/**
 * Integrates Spring Boot in the Swing GUI: shows the certificate selector frame once the application has started.
 *
 */
public class Runner implements CommandLineRunner {

    private final CertificateSelectorUI frame;

    @Autowired
    public Runner(CertificateSelectorUI frame) {
        this.frame = frame;
    }

    @Override
    public void run(String... args) {
        // Shows the Spring-managed frame on the event dispatch thread once the context has
        // started.
        EventQueue.invokeLater(() -> frame.setVisible(true));
    }
}
