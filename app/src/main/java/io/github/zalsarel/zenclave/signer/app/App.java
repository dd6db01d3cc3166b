package io.github.zalsarel.zenclave.signer.app;

import com.formdev.flatlaf.FlatLightLaf;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * O Assinador Zenclave: uma instância por diretório de dados. Uso:
 *
 * <pre>App [--dev] [zenclave://...]</pre>
 *
 * Com outra instância aberta, o endereço vai para a caixa de entrada dela e esta termina.
 */
public final class App {

    /**
     * Version string; the signing and enrollment sessions receive it as "app-" plus this value.
     */
    public static final String VERSION = "1.0.0";

    /** A trava desta instância, viva enquanto o app estiver aberto. */
    private static SingleInstance running;

    private App() {}

    /**
     * Only the first argument that is not --dev counts as the address; any further arguments are
     * ignored.
     */
    public static void main(String[] args) throws IOException {
        // Set before any network use, because the default proxy selector reads this property when
        // it is first loaded.
        System.setProperty("java.net.useSystemProxies", "true"); // "Proxy do sistema" lê o do sistema
        boolean dev = false;
        List<String> rest = new ArrayList<>();
        for (String a : args) {
            if (a.equals("--dev")) dev = true;
            else rest.add(a);
        }
        String address = rest.isEmpty() ? null : rest.get(0);
        Path dataDir = AppPaths.dataDir();

        // Empty when another instance in the same data directory holds the lock. In that case this
        // process only forwards the address and exits without opening a window.
        var instance = SingleInstance.acquire(dataDir);
        if (instance.isEmpty()) {
            if (address != null) {
                SingleInstance.deliver(dataDir, address);
                AppLog.info("Endereço entregue ao assinador já aberto.");
            } else {
                AppLog.info("O assinador já está aberto.");
            }
            return;
        }
        running = instance.get();
        // Effectively final copy of dev, which the lambda needs because dev is reassigned in the
        // loop above.
        boolean development = dev;
        SwingUtilities.invokeLater(() -> {
            FlatLightLaf.setup();
            // The text size must be applied before the window is built, because the window
            // measures its sizes in em.
            Typography.apply(Settings.load(dataDir).textSize);
            var window = new SignerWindow(dataDir, development);
            window.setVisible(true);
            try {
                // The watcher may call back from a thread other than the event thread, so each
                // address is handed to the event thread before window.open touches Swing.
                running.watch(url -> SwingUtilities.invokeLater(() -> window.open(url)));
            } catch (IOException e) {
                AppLog.error("Vigiando a caixa de entrada", e);
            }
            // Opened only after the window is visible and the inbox is being watched.
            if (address != null) window.open(address);
        });
    }
}
