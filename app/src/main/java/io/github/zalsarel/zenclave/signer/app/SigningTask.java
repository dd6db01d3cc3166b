/*
 * Signs the statements of the current session in the background. doInBackground loads or reuses
 * the key, wipes the password and signs through the window's session, while SigningProgress
 * reports each stage as a status message shown by process. done logs how many statements were
 * signed, plus the OCSP and list-delivery outcomes, before showing the result, or shows the error
 * text in the window on failure.
 */
package io.github.zalsarel.zenclave.signer.app;

import io.github.zalsarel.zenclave.signer.SigningKeys;
import io.github.zalsarel.zenclave.signer.SigningSession;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class SigningTask extends SwingWorker<SigningSession.Result, String> {

    final SignerWindow.Review review;
    final char[] password;
    final String cpf;

    final SignerWindow window;

    SigningTask(final SignerWindow window, final SignerWindow.Review review, final char[] password, final String cpf) {
        this.window = window;
        this.review = review;
        this.password = password;
        this.cpf = cpf;
    }

    @Override
    protected SigningSession.Result doInBackground() {
        // A key held by the review is reused. Otherwise it is loaded with the password and the
        // CPF, from the PKCS#12 file for the PKCS12 source or from the PKCS#11 configuration for
        // any other source.
        var key = review.key();
        try {
            if (key == null) {
                key = (window.settings.keySource == Settings.KeySource.PKCS12)
                        ? SigningKeys.pkcs12(Path.of(window.settings.pkcs12Path), password, cpf)
                        : SigningKeys.pkcs11(Path.of(window.settings.pkcs11Config), password, cpf);
            }
        } finally {
            // The password is zeroed in the finally so it is cleared even when loading throws or
            // the key came from the review.
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
        return window.session.sign(key, window.settings.policy, true,
                new SigningProgress(this));
    }

    @Override
    protected void process(List<String> chunks) {
        // Several publish calls may be merged into one batch, so only the last message of each
        // batch reaches the label.
        window.workingLabel.setText(chunks.get(chunks.size() - 1));
    }

    @Override
    protected void done() {
        // finished is set before get, so it is true after an error as well as after success.
        window.finished = true;
        try {
            var result = get();
            var ocsp = result.ocsp();
            AppLog.info("Enviado: " + result.signedCount() + " de " + result.outcomes().size()
                    + " assinada(s), OCSP " + ocsp.status()
                    + (ocsp.detail() == null ? "" : " (" + ocsp.detail() + ")"));
            for (var d : result.deliveries()) {
                AppLog.info("Lista de revogação: " + d.status() + " " + d.issuer()
                        + (d.detail() == null ? "" : " (" + d.detail() + ")"));
            }
            window.showResult(result);
        } catch (ExecutionException e) {
            AppLog.error("Assinatura", e.getCause());
            window.showError(SignerWindow.messageOf(e.getCause()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static class SigningProgress implements SigningSession.Progress {

        final SigningTask task;

        SigningProgress(final SigningTask task) {
            this.task = task;
        }

        @Override
        public void signing(int index, int total, long statementId) {
            // A single statement gets the short message; otherwise the zero-based index is shown
            // one-based, so index 0 of 3 reads "1 de 3".
            task.publish(total == 1 ? "Assinando… o token pode pedir o PIN."
                    : "Assinando a declaração " + (index + 1) + " de " + total + "… o token pode pedir o PIN.");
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
