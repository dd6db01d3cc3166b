/*
 * Signs an enrollment term off the Swing event thread. doInBackground loads or reuses the signing
 * key, wipes the password and asks the review's session to sign, while EnrollmentProgress turns
 * each session stage into a status string that process shows in the working label. done then runs
 * on the event thread: it logs the term, OCSP and list-delivery outcome and shows the result, or
 * on failure shows an error dialog and returns the user to the same review.
 */
package io.github.zalsarel.zenclave.signer.app;

import io.github.zalsarel.zenclave.signer.EnrollmentSession;
import io.github.zalsarel.zenclave.signer.SigningKeys;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class EnrollmentSigningTask extends SwingWorker<EnrollmentSession.Result, String> {

    final SignerWindow.EnrollmentReview review;
    final char[] password;
    final SignerWindow window;

    EnrollmentSigningTask(final SignerWindow window, final SignerWindow.EnrollmentReview review, final char[] password) {
        this.window = window;
        this.review = review;
        this.password = password;
    }

    @Override
    protected EnrollmentSession.Result doInBackground() {
        // A key already held by the review is used unchanged; only when it is null is one loaded
        // with the password, from the PKCS#12 file for the PKCS12 source or from the PKCS#11
        // configuration for any other source.
        var key = review.key();
        try {
            if (key == null) {
                key = (window.settings.keySource == Settings.KeySource.PKCS12)
                        ? SigningKeys.pkcs12(Path.of(window.settings.pkcs12Path), password, null)
                        : SigningKeys.pkcs11(Path.of(window.settings.pkcs11Config), password, null);
            }
        } finally {
            // The finally zeroes the caller's password array whether or not loading succeeded or
            // was needed at all. A loading exception still propagates and reaches done as an
            // ExecutionException.
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
        return review.session().sign(key, window.settings.policy, true,
                new EnrollmentProgress(this));
    }

    @Override
    protected void process(List<String> chunks) {
        // Several publish calls may arrive as one batch, so only the newest message of each batch
        // is shown.
        window.workingLabel.setText(chunks.get(chunks.size() - 1));
    }

    @Override
    protected void done() {
        try {
            var result = get();
            // finished is set only after get succeeds; on failure the review is shown again
            // instead.
            window.finished = true;
            var ocsp = result.ocsp();
            AppLog.info("Termo enviado: revogação " + result.term().revocation()
                    + ", OCSP " + ocsp.status()
                    + (ocsp.detail() == null ? "" : " (" + ocsp.detail() + ")"));
            for (var d : result.deliveries()) {
                AppLog.info("Lista de revogação: " + d.status() + " " + d.issuer()
                        + (d.detail() == null ? "" : " (" + d.detail() + ")"));
            }
            window.showEnrollmentResult(result);
        } catch (ExecutionException e) {
            AppLog.error("Assinatura do termo", e.getCause());
            JOptionPane.showMessageDialog(window, SignerWindow.messageOf(e.getCause()),
                    "Assinador Zenclave", JOptionPane.ERROR_MESSAGE);
            window.showEnrollmentReview(review);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static class EnrollmentProgress implements EnrollmentSession.Progress {

        final EnrollmentSigningTask task;

        EnrollmentProgress(final EnrollmentSigningTask task) {
            this.task = task;
        }

        @Override
        public void signing() {
            task.publish("Assinando o termo… o token pode pedir o PIN.");
        }

        @Override
        public void fetchingOcsp() {
            task.publish("Consultando a situação do certificado (OCSP)…");
        }

        @Override
        public void deliveringLists() {
            task.publish("Entregando ao Zenclave as listas de revogação que faltam…");
        }

        @Override
        public void submitting() {
            task.publish("Enviando ao Zenclave…");
        }
    }
}
