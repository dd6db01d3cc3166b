/*
 * Shows a modal settings form built from the current Settings and returns a new Settings object,
 * or null when the user cancels. edit builds the widgets and lays them out in a three-column
 * GridBagLayout through section and line. It then loops: each OK reads every field into a fresh
 * object and runs validate, and a failing check shows a warning and reopens the same panel with
 * the user's entries still in it.
 */
package io.github.zalsarel.zenclave.signer.app;

import io.github.zalsarel.zenclave.signer.CadesSigner;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

final class SettingsDialog {

    private SettingsDialog() {}

    static Settings edit(Component parent, Settings current, boolean dev) {
        // The Windows certificate store option can only be chosen on Windows; elsewhere it is
        // shown disabled.
        boolean windows = AppPaths.Os.current() == AppPaths.Os.WINDOWS;
        JRadioButton store = new JRadioButton("Certificado do Windows (token A3 ou A1 instalado)");
        JRadioButton file = new JRadioButton("Arquivo .p12/.pfx (A1)");
        JRadioButton token = new JRadioButton("Token por PKCS#11");
        store.setEnabled(windows);
        ButtonGroup sources = new ButtonGroup();
        sources.add(store); sources.add(file); sources.add(token);
        switch (current.keySource) {
            case WINDOWS -> store.setSelected(windows);
            case PKCS12 -> file.setSelected(true);
            case PKCS11 -> token.setSelected(true);
            default -> {}
        }
        // On another OS a saved WINDOWS source leaves the store button unselected after the
        // switch, so the .p12 file option is selected instead.
        if (!windows && current.keySource == Settings.KeySource.WINDOWS) {
            file.setSelected(true);
        }

        JTextField p12 = new JTextField(current.pkcs12Path, 28);
        JButton chooseP12 = new JButton("Escolher…");
        // Choosing a file also selects the file option, so picking a certificate implies using it.
        chooseP12.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter(
                    "Certificado A1 (.p12, .pfx)", "p12", "pfx"));
            if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                p12.setText(chooser.getSelectedFile().getAbsolutePath());
                file.setSelected(true);
            }
        });
        JTextField pkcs11 = new JTextField(current.pkcs11Config, 28);

        JRadioButton proxySystem = new JRadioButton("Proxy do sistema");
        JRadioButton proxyNone = new JRadioButton("Sem proxy");
        JRadioButton proxyManual = new JRadioButton("Proxy:");
        ButtonGroup proxies = new ButtonGroup();
        proxies.add(proxySystem); proxies.add(proxyNone); proxies.add(proxyManual);
        switch (current.proxyMode) {
            case SYSTEM -> proxySystem.setSelected(true);
            case NONE -> proxyNone.setSelected(true);
            case MANUAL -> proxyManual.setSelected(true);
            default -> {}
        }
        JTextField proxyUrl = new JTextField(current.proxyUrl, 28);
        proxyUrl.putClientProperty("JTextField.placeholderText", "http://proxy.orgao.gov.br:3128");

        JComboBox<String> policy = new JComboBox<>(new String[]{
                "AD-RB v2.3 (hierarquia v5)", "AD-RB v2.4 (hierarquias v12 e v5)"});
        // The combo order is the mapping: index 1 means V2_4 and any other index means V2_3, both
        // here and when the value is read back.
        policy.setSelectedIndex(current.policy == CadesSigner.AdRbPolicy.V2_4 ? 1 : 0);

        // A null port is shown as an empty field, and validate does not parse an empty field.
        JTextField localPort = new JTextField(current.localPort == null ? "" : current.localPort.toString(), 8);
        JTextField localRevocation = new JTextField(current.localRevocationCanister, 28);
        JComboBox<Typography.TextSize> textSize = new JComboBox<>(Typography.TextSize.values());
        textSize.setSelectedItem(current.textSize);

        JPanel p = new JPanel(new GridBagLayout());
        int row = 0;
        row = section(p, row, "Certificado");
        row = line(p, row, store);
        row = line(p, row, file, p12, chooseP12);
        row = line(p, row, token, pkcs11);
        row = section(p, row, "Conexão");
        row = line(p, row, proxySystem);
        row = line(p, row, proxyNone);
        row = line(p, row, proxyManual, proxyUrl);
        row = section(p, row, "Assinatura");
        row = line(p, row, new JLabel("Política"), policy);
        row = section(p, row, "Leitura");
        row = line(p, row, new JLabel("Tamanho do texto"), textSize);
        // The development rows are added only in dev mode, and only then are their fields read
        // back.
        if (dev) {
            row = section(p, row, "Desenvolvimento");
            row = line(p, row, new JLabel("Porta da rede local"), localPort);
            line(p, row, new JLabel("Canister de revogação"), localRevocation);
        }

        // Reusing one panel across iterations keeps the user's edits when a check fails and the
        // dialog reopens.
        while (true) {
            int answer = JOptionPane.showConfirmDialog(parent, p, "Configurações",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Cancel, closing the dialog or any answer other than OK returns null. The current
            // object is never modified.
            if (answer != JOptionPane.OK_OPTION) {
                return null;
            }
            var s = new Settings();
            // When neither the store nor the file button is selected, the source is PKCS11. The
            // proxy mode below likewise becomes MANUAL when neither of the first two is selected.
            s.keySource = store.isSelected() ? Settings.KeySource.WINDOWS
                    : file.isSelected() ? Settings.KeySource.PKCS12 : Settings.KeySource.PKCS11;
            s.pkcs12Path = p12.getText().trim();
            s.pkcs11Config = pkcs11.getText().trim();
            s.proxyMode = proxySystem.isSelected() ? Settings.ProxyMode.SYSTEM
                    : (proxyNone.isSelected() ? Settings.ProxyMode.NONE : Settings.ProxyMode.MANUAL);
            s.proxyUrl = proxyUrl.getText().trim();
            s.policy = policy.getSelectedIndex() == 1
                    ? CadesSigner.AdRbPolicy.V2_4 : CadesSigner.AdRbPolicy.V2_3;
            s.textSize = (Typography.TextSize) textSize.getSelectedItem();
            if (dev) {
                s.localRevocationCanister = localRevocation.getText().trim();
            }
            // The port text is passed separately because validate both checks it and stores the
            // parsed number into s.
            String problem = validate(s, localPort.getText().trim(), dev);
            if (problem == null) {
                return s;
            }
            JOptionPane.showMessageDialog(parent, problem, "Configurações",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns the first problem found as a message for the user, or null when the settings pass.
     * The checks run in this order: key file, PKCS#11 configuration, proxy, then port. Only the
     * port check writes into s.
     */
    private static String validate(Settings s, String port, boolean dev) {
        // The path must name an existing regular file, so a directory or a missing path is
        // rejected. Only the path for the selected source is checked.
        if (s.keySource == Settings.KeySource.PKCS12
                && (s.pkcs12Path.isEmpty() || !Path.of(s.pkcs12Path).toFile().isFile())) {
            return "Escolha o arquivo do certificado.";
        }
        if (s.keySource == Settings.KeySource.PKCS11
                && (s.pkcs11Config.isEmpty() || !Path.of(s.pkcs11Config).toFile().isFile())) {
            return "Informe o arquivo de configuração do PKCS#11.";
        }
        if (s.proxyMode == Settings.ProxyMode.MANUAL) {
            try {
                URI uri = URI.create(s.proxyUrl);
                if (uri.getHost() == null || uri.getPort() < 0) {
                    return "Proxy no formato http://servidor:porta.";
                }
            } catch (IllegalArgumentException e) {
                return "Proxy no formato http://servidor:porta.";
            }
        }
        // The port is parsed only in dev mode and only when non-empty. For example, "8080" is
        // stored as 8080, and "80a" makes Integer.valueOf throw, which yields the port message.
        if (dev && !port.isEmpty()) {
            try {
                s.localPort = Integer.valueOf(port);
            } catch (NumberFormatException e) {
                return "Porta da rede local inválida.";
            }
        }
        return null;
    }

    /**
     * Adds an h4-styled title spanning all three columns and returns the next row index. Every
     * title except one on row 0 gets 10 pixels of space above it.
     */
    private static int section(JPanel p, int row, String title) {
        JLabel label = new JLabel(title);
        label.putClientProperty("FlatLaf.styleClass", "h4");
        label.setBorder(BorderFactory.createEmptyBorder(row == 0 ? 0 : 10, 0, 2, 0));
        var c = new GridBagConstraints();
        c.gridx = 0; c.gridy = row; c.gridwidth = 3;
        c.anchor = GridBagConstraints.WEST;
        p.add(label, c);
        return row + 1;
    }

    /**
     * Places the parts left to right in columns 0, 1 and 2 of one row and returns the next row
     * index. The first part is indented 8 pixels and later ones 6.
     */
    private static int line(JPanel p, int row, JComponent... parts) {
        for (int i = 0; i < parts.length; i++) {
            var c = new GridBagConstraints();
            c.gridx = i; c.gridy = row;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, i == 0 ? 8 : 6, 2, 0);
            // Only the second part stretches to take spare width; in every call above, that is the
            // text field or combo box.
            if (i == 1) {
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 1;
            }
            p.add(parts[i], c);
        }
        return row + 1;
    }
}
