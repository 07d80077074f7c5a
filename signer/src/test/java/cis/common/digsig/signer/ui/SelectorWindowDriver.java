/*
 * Lets tests type into and click the selector's package-private components. readPfx and save run
 * their steps on the event dispatch thread and block until they are done, while subject reads the
 * field from the calling thread.
 */
package cis.common.digsig.signer.ui;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Works the selector window's components on the event dispatch thread, as a user would.
 */
public class SelectorWindowDriver {

    private final CertificateSelectorUI window;

    public SelectorWindowDriver(CertificateSelectorUI window) {
        this.window = window;
    }

    private void onEdt(Runnable action) throws Exception {
        FutureTask<Void> task = new FutureTask<>(action, null);
        SwingUtilities.invokeLater(task);
        // Waits at most 60 seconds and throws TimeoutException when that runs out, or
        // ExecutionException wrapping a failure thrown by the action.
        task.get(60, TimeUnit.SECONDS);
    }

    public void readPfx(String file, String passcode) throws Exception {
        onEdt(() -> {
            window.jRadioPfx.doClick();
            window.jTextPfxFile.setText(file);
            window.jPasswordPfx.setText(passcode);
            window.jButtonRead.doClick();
        });
    }

    public void save() throws Exception {
        onEdt(window.jButtonSave::doClick);
    }

    public String subject() {
        return window.jTextSubject.getText();
    }
}
