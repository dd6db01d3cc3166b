/*
 * Drives a real SignerWindow on the Swing event thread with a temporary data directory. start
 * repeats App's startup steps; the tests then feed an address or a key binding and read back the
 * visible text or the saved text size. Every Swing call goes through invokeAndWait, so assertions
 * run only after the event thread has finished the work. close disposes the window after each
 * test.
 */
package io.github.zalsarel.zenclave.signer.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A janela de verdade, sob Xvfb no CI. */
class SignerWindowTest {

    @TempDir Path dir;
    SignerWindow window;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> window.dispose());
    }

    private void start() throws Exception {
        // Same order as App.main: look and feel, then text size from the stored settings, then the
        // window, so the text size is applied before the window is built.
        SwingUtilities.invokeAndWait(() -> {
            FlatLightLaf.setup();
            Typography.apply(Settings.load(dir).textSize);
            window = new SignerWindow(dir, false);
            window.setVisible(true);
        });
    }

    @Test
    void aMalformedAddressShowsTheErrorScreen() throws Exception {
        start();
        // An address with c=nada is expected to fail the canister check and switch the window to
        // its error screen.
        SwingUtilities.invokeAndWait(() -> window.open("zenclave://sign?v=1&c=nada"));
        var shown = new AtomicReference<String>();
        // The text is collected on the event thread and handed out through an AtomicReference, so
        // the assertion runs on the test thread.
        SwingUtilities.invokeAndWait(() -> shown.set(visibleText(window.getContentPane())));
        assertTrue(shown.get().contains("Não foi possível concluir"), shown.get());
        assertTrue(shown.get().contains("Canister inválido"), shown.get());
    }

    @Test
    void ctrlPlusRaisesTheTextSizeAndSavesIt() throws Exception {
        start();
        // em is read before the key press, so the size after the press can be compared with it.
        int before = Typography.em();
        // Ctrl+= must both enlarge the text and save the choice, which is why the settings are
        // reloaded from disk; Ctrl+0 then goes back to NORMAL.
        SwingUtilities.invokeAndWait(() -> press(KeyEvent.VK_EQUALS));
        assertTrue(Typography.em() > before);
        assertEquals(Typography.TextSize.LARGE, Settings.load(dir).textSize);
        SwingUtilities.invokeAndWait(() -> press(KeyEvent.VK_0));
        assertEquals(Typography.TextSize.NORMAL, Settings.load(dir).textSize);
    }

    /**
     * Looks up the action bound to Ctrl+key in the root pane's window-wide input map and calls it
     * directly, with no real key event, so keyboard focus plays no part.
     */
    private void press(int key) {
        var root = window.getRootPane();
        Object name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .get(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
        root.getActionMap().get(name).actionPerformed(null);
    }

    /** O texto dos rótulos e áreas visíveis. */
    static String visibleText(Component c) {
        // Hidden components are skipped together with all their children, so only the screen on
        // display counts; labels and text areas add their text and a newline, and containers
        // recurse depth-first.
        if (!c.isVisible()) return "";
        var out = new StringBuilder();
        if (c instanceof JLabel l) out.append(l.getText()).append('\n');
        if (c instanceof JTextArea a) out.append(a.getText()).append('\n');
        if (c instanceof Container k) {
            for (Component child : k.getComponents()) out.append(visibleText(child));
        }
        return out.toString();
    }
}
