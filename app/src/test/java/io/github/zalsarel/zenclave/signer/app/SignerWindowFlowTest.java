package io.github.zalsarel.zenclave.signer.app;

import static io.github.zalsarel.zenclave.signer.app.SignerWindowTest.visibleText;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.formdev.flatlaf.FlatLightLaf;

import io.github.zalsarel.zenclave.client.ZenclaveClient;
import io.github.zalsarel.zenclave.local.LocalZenclave;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.ic4j.agent.identity.BasicIdentity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Os fluxos da janela, do endereço à tela de resultado, contra o Zenclave local (stubs/). */
class SignerWindowFlowTest {

    /**
     * One CPF, one LocalZenclave and one directory are shared by all tests, so a statement
     * declined in one test can still be pending in another.
     */
    static final String CPF = "52998224725";

    @TempDir static Path dir;
    static LocalZenclave local;
    static ZenclaveClient system;
    SignerWindow window;

    @BeforeAll
    static void startZenclave() throws Exception {
        // The port actually in use is read back through local.port() for the client and the
        // settings.
        local = LocalZenclave.start(0);
        var identity = BasicIdentity.fromKeyPair(
                java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair());
        // The identity is registered as an external system so that submitStatement is accepted.
        local.zenclave().registerExternalSystem(identity.sender());
        system = ZenclaveClient.builder().local(local.port()).canisterId(LocalZenclave.ZENCLAVE_ID)
                .identity(identity).organizationId(1).build();
        // Issues the certificate file that the tests unlock; its password matches the "senha"
        // typed into the dialogs.
        command("issue " + dir.resolve("ana.p12") + " " + CPF + " senha Ana de Teste");
        // Saved once before any window is built, so every SignerWindow in the tests loads these
        // settings.
        var s = Settings.load(dir);
        s.keySource = Settings.KeySource.PKCS12;
        s.pkcs12Path = dir.resolve("ana.p12").toString();
        s.policy = io.github.zalsarel.zenclave.signer.CadesSigner.AdRbPolicy.V2_4;
        s.localPort = local.port();
        s.localRevocationCanister = LocalZenclave.REVOCATION_ID;
        s.save(dir);
    }

    @AfterAll
    static void stopZenclave() {
        system.close();
        local.close();
    }

    @BeforeEach
    void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            FlatLightLaf.setup();
            window = new SignerWindow(dir, true);
            window.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> window.dispose());
    }

    static String command(String line) {
        var out = new ByteArrayOutputStream();
        local.command(line, new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);
        return printed.contains("zenclave://") ? printed.substring(printed.indexOf("zenclave://")).trim() : printed;
    }

    /**
     * Each call submits a new statement and asks for a fresh sign request address for it.
     */
    static String signRequest(String object) {
        system.submitStatement("contratos", 1,
                "{\"contratante\":\"Ana\",\"objeto\":\"" + object + "\",\"inicio\":\"2026-02-01\"}");
        return command("sign-request " + CPF + " Ana de Teste");
    }

    @Test
    void signsADeclarationFromTheAddressToTheResult() throws Exception {
        // Opened through invokeLater so the test thread stays free to poll the window.
        SwingUtilities.invokeLater(() -> window.open(signRequest("limpeza")));
        waitFor("restantes");
        assertTrue(waitFor("limpeza").contains("Ana de Teste"));
        // Com a declaração recusada por outro teste de volta às pendentes, o pedido é um lote.
        if (find(window.getContentPane(), AbstractButton.class, "Li o conteúdo") != null) click("Li o conteúdo");
        click("Assinar");
        answer(JOptionPane.OK_OPTION, "senha");
        String result = waitFor("assinada");
        assertTrue(result.contains("e atestada"), result);
        assertTrue(result.contains("(OCSP) foi enviada"), result);
    }

    @Test
    void enrollsFromTheAddressToTheResult() throws Exception {
        String principal = BasicIdentity.fromKeyPair(
                java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()).sender().toString();
        SwingUtilities.invokeLater(() -> window.open(command("enroll-request " + principal)));
        waitFor("Credenciamento em");
        click("Li o termo");
        click("Assinar o termo");
        answer(JOptionPane.OK_OPTION, "senha");
        assertTrue(waitFor("Termo assinado").contains("Ana de Teste (CPF ***.982.247-**)"));
    }

    @Test
    void declineEndsTheRequest() throws Exception {
        String address = signRequest("copa");
        SwingUtilities.invokeLater(() -> window.open(address));
        waitFor("restantes");
        click("Recusar");
        answer(JOptionPane.YES_OPTION, null);
        waitFor("Pedido recusado. Nada foi assinado.");
        // A recusa chegou ao Zenclave: o mesmo endereço, aberto de novo, é recusado.
        SwingUtilities.invokeLater(() -> window.open(address));
        waitFor("está encerrado");
    }

    /** Espera o texto na janela; devolve o que ela mostra. */
    String waitFor(String text) throws Exception {
        var shown = new AtomicReference<String>("");
        // Polls for up to 600 × 100 ms, about 60 s, and fails at once if the error screen appears.
        for (int i = 0; i < 600; i++) {
            // Component text is read on the event thread.
            SwingUtilities.invokeAndWait(() -> shown.set(visibleText(window.getContentPane())));
            if (shown.get().contains(text)) return shown.get();
            if (shown.get().contains("Não foi possível concluir")) fail(shown.get());
            Thread.sleep(100);
        }
        return fail("Sem \"" + text + "\" na janela: " + shown.get());
    }

    void click(String text) throws Exception {
        var button = new AtomicReference<AbstractButton>();
        SwingUtilities.invokeAndWait(() -> button.set(find(window.getContentPane(), AbstractButton.class, text)));
        // The click goes through invokeLater because it may open a modal dialog, which would block
        // invokeAndWait until answer() closes it.
        SwingUtilities.invokeLater(button.get()::doClick);
    }

    /** Responde à caixa de diálogo aberta: a senha, se pedida, e o botão. */
    static void answer(int option, String secret) throws Exception {
        // Waits up to 100 × 100 ms, about 10 s, for a dialog to show.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing()) {
                    SwingUtilities.invokeAndWait(() -> {
                        if (secret != null) find(d, JPasswordField.class, null).setText(secret);
                        // Setting the value closes the option pane with that option, the same as a
                        // button press.
                        find(d, JOptionPane.class, null).setValue(option);
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("Nenhuma caixa de diálogo");
    }

    static <T extends Component> T find(Component c, Class<T> type, String textPrefix) {
        // Depth-first, returning the first showing match. A non-null prefix casts to
        // AbstractButton, so only button types can be searched by text.
        if (type.isInstance(c) && c.isShowing() && (textPrefix == null
                || ((AbstractButton) c).getText().startsWith(textPrefix))) {
            return type.cast(c);
        }
        if (c instanceof Container k) {
            for (Component child : k.getComponents()) {
                T found = find(child, type, textPrefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
