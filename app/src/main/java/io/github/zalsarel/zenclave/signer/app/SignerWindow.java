/*
 * Swing window that takes one signing or enrollment request from a zenclave address through five
 * screens held in a CardLayout: idle, working, review, result and error. open parses the address
 * and picks a connection. A SwingWorker then claims the request off the event thread and loads its
 * documents or term, looking up a Windows key when that key source is configured. The worker's
 * done() runs back on the event thread, stores the session and builds the review screen. On the
 * review screen, the sign button depends on a usable key, the read checkbox and a one-second
 * countdown to expiry. Signing asks for a password or PIN when no key was preloaded and then hands
 * off to a task object. The fields session, enrollment, finished and countdown are the shared
 * state: endSession closes whatever is open and returns to idle, and closing the window declines
 * an unfinished request before exiting the process.
 */
package io.github.zalsarel.zenclave.signer.app;

import io.github.zalsarel.zenclave.client.enrollment.ClaimedEnrollment;
import io.github.zalsarel.zenclave.client.enrollment.SignedTerm;
import io.github.zalsarel.zenclave.client.signing.ClaimedRequest;
import io.github.zalsarel.zenclave.client.signing.ItemOutcome;
import io.github.zalsarel.zenclave.client.signing.RenderedField;
import io.github.zalsarel.zenclave.client.signing.SigningDocument;
import io.github.zalsarel.zenclave.signer.CertificateCpf;
import io.github.zalsarel.zenclave.signer.DocumentCheck;
import io.github.zalsarel.zenclave.signer.EnrollmentSession;
import io.github.zalsarel.zenclave.signer.Environments;
import io.github.zalsarel.zenclave.signer.RevocationDelivery;
import io.github.zalsarel.zenclave.signer.SignerUrl;
import io.github.zalsarel.zenclave.signer.SigningException;
import io.github.zalsarel.zenclave.signer.SigningKeys;
import io.github.zalsarel.zenclave.signer.SigningSession;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Janela única do assinador e máquina de estados da sessão.
 *
 * <p>Estados: <b>aguardando</b> (sem pedido), <b>trabalhando</b> (rede ou cripto em
 * curso), <b>revisão</b> (pedido resgatado, à espera do usuário), <b>resultado</b>
 * (assinado) e <b>erro</b>. Com um pedido em andamento, outro só abre depois de
 * assinado ou recusado. Fechar a janela com um pedido aberto recusa o pedido.
 */
final class SignerWindow extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * Formats certificate expiry dates as day/month/year. The zone is required because an Instant
     * has no calendar fields to format without one.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault());
    /**
     * Card names for root's CardLayout. Each string serves both as the key given to root.add and
     * as the one given to cards.show, so the two uses must match.
     */
    private static final String IDLE = "aguardando", WORKING = "trabalhando",
            REVIEW = "revisao", RESULT = "resultado", ERROR = "erro";

    /**
     * Directory that settings are loaded from and saved to, both by textSize and by editSettings.
     */
    private final Path dataDir;
    /**
     * When true, an address whose canister is not known to Environments uses the local connection.
     * The flag is also passed to the settings dialog.
     */
    private final boolean dev;
    private final CardLayout cards = new CardLayout();
    /**
     * Screens are switched only through cards.show(root, name). The holders below are fixed cards
     * whose content is replaced.
     */
    private final JPanel root = new JPanel(cards);

    /**
     * When there is no message, endSession writes a single space instead of nothing, so this label
     * keeps one line of height under the idle text.
     */
    private final JLabel idleStatus = new JLabel(" ", SwingConstants.CENTER);
    /**
     * Package-private. It is written by working() and by the claim worker's process(), and always
     * shows the latest step.
     */
    final JLabel workingLabel = new JLabel(" ", SwingConstants.CENTER);
    /**
     * Review and result holders are rebuilt per request with removeAll then add, so an earlier
     * screen never lingers underneath.
     */
    private final JPanel reviewHolder = new JPanel(new BorderLayout());
    private final JPanel resultHolder = new JPanel(new BorderLayout());
    private final JTextArea errorText = new JTextArea();

    /**
     * Current settings. textSize changes this object in place, while editSettings replaces it as a
     * whole with the edited copy.
     */
    Settings settings;
    /**
     * Open signing session, or null. It is assigned only in the claim worker's done() on the event
     * thread and closed and cleared by endSession.
     */
    SigningSession session;
    /** Sessão do pedido de credenciamento aberto, se for o caso. */
    private EnrollmentSession enrollment;
    /** A recusa ou a assinatura final terminaram: no "X", apenas fecha. */
    boolean finished;
    /**
     * Timer that drives the deadline label. At most one runs at a time, because startCountdown
     * always stops the previous one first.
     */
    private Timer countdown;

    SignerWindow(Path dataDir, boolean dev) {
        super("Assinador Zenclave");
        this.dataDir = dataDir;
        this.dev = dev;
        // Settings are loaded before any screen is built, so later calls such as certificateLabel
        // and sign find them set.
        this.settings = Settings.load(dataDir);

        // DO_NOTHING_ON_CLOSE leaves closing entirely to closeWindow, which can cancel the close
        // when the user answers no.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });

        // The order of registration does not affect switching. CardLayout shows the first card
        // added, IDLE, when the window opens.
        root.add(idlePanel(), IDLE);
        root.add(workingPanel(), WORKING);
        root.add(reviewHolder, REVIEW);
        root.add(resultHolder, RESULT);
        root.add(errorPanel(), ERROR);
        setContentPane(root);
        // Tamanhos medidos pela régua do texto.
        int em = Typography.em();
        // Example with em = 16 pixels: the minimum size is 640 by 480 and the initial size is 960
        // by 768.
        setMinimumSize(new Dimension(40 * em, 30 * em));
        setSize(new Dimension(60 * em, 48 * em));
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        zoomKeys();
    }

    /** Ctrl + e Ctrl − ajustam o tamanho do texto, um passo por vez; Ctrl 0 volta ao normal. */
    private void zoomKeys() {
        // WHEN_IN_FOCUSED_WINDOW makes the shortcuts work whichever component holds focus,
        // including read-only text areas.
        javax.swing.InputMap keys = getRootPane().getInputMap(
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        javax.swing.ActionMap actions = getRootPane().getActionMap();
        int ctrl = java.awt.event.InputEvent.CTRL_DOWN_MASK;
        // Several key codes map to each action, because keyboards report '+' as EQUALS, PLUS or
        // the keypad ADD, and '−' as MINUS or the keypad SUBTRACT.
        for (int key : new int[] { java.awt.event.KeyEvent.VK_EQUALS,
                java.awt.event.KeyEvent.VK_ADD, java.awt.event.KeyEvent.VK_PLUS })
            keys.put(javax.swing.KeyStroke.getKeyStroke(key, ctrl), "texto-maior");
        for (int key : new int[] { java.awt.event.KeyEvent.VK_MINUS,
                java.awt.event.KeyEvent.VK_SUBTRACT })
            keys.put(javax.swing.KeyStroke.getKeyStroke(key, ctrl), "texto-menor");
        keys.put(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_0, ctrl), "texto-normal");
        keys.put(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_NUMPAD0, ctrl), "texto-normal");
        // The strings link InputMap entries to ActionMap entries. If one side is renamed without
        // the other, the shortcut stops working without any error.
        actions.put("texto-maior", action(() -> textSize(+1)));
        actions.put("texto-menor", action(() -> textSize(-1)));
        actions.put("texto-normal", action(() -> textSize(0)));
    }

    /**
     * Wraps a Runnable in a Swing Action, so that plain lambdas can be placed in the ActionMap.
     */
    private static javax.swing.Action action(Runnable run) {
        return new javax.swing.AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                run.run();
            }
        };
    }

    /**
     * A step of 0 resets to index 0, while +1 or −1 moves one ordinal and is clamped to both ends.
     * Example with three sizes at ordinal 2: step +1 gives min(2, 3) = 2, which is unchanged, so
     * the method returns early.
     */
    private void textSize(int step) {
        Typography.TextSize[] sizes = Typography.TextSize.values();
        int next = step == 0 ? 0 : Math.max(0,
                Math.min(sizes.length - 1, settings.textSize.ordinal() + step));
        // The early return skips re-applying the fonts and rewriting the settings file when
        // already at a limit.
        if (sizes[next] == settings.textSize) return;
        settings.textSize = sizes[next];
        Typography.applyAndRefresh(settings.textSize);
        // A failed save is only logged. The new size stays applied for the rest of this run.
        try {
            settings.save(dataDir);
        } catch (IOException e) {
            AppLog.error("Gravando o tamanho do texto", e);
        }
    }

    // --- telas estáticas ---

    private JComponent idlePanel() {
        // A GridBagLayout holding a single child with default constraints centres that child in
        // the free space.
        JPanel p = new JPanel(new GridBagLayout());
        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("Assinador Zenclave");
        title.putClientProperty("FlatLaf.styleClass", "h1");
        title.setAlignmentX(CENTER_ALIGNMENT);

        // The div width is fixed in pixels from em so that the HTML label wraps. For example, em
        // 16 gives 448 px.
        JLabel text = new JLabel(
                "<html><div style='text-align:center;width:" + (28 * Typography.em()) + "px'>"
                        + "Aguardando um pedido de assinatura ou de credenciamento. "
                        + "Abra-o pela tela do Zenclave, no botão <b>Assinar com certificado "
                        + "digital</b> ou <b>Pedir e assinar com certificado digital</b>."
                        + "</div></html>");
        text.setAlignmentX(CENTER_ALIGNMENT);
        idleStatus.setAlignmentX(CENTER_ALIGNMENT);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton paste = new JButton("Abrir endereço…");
        // A cancelled dialog (null) or blank input does nothing. Otherwise the trimmed text goes
        // through open, the same path used for any address.
        paste.addActionListener(e -> {
            String url = JOptionPane.showInputDialog(this,
                    "Endereço zenclave:// copiado da tela do Zenclave:",
                    "Abrir endereço", JOptionPane.PLAIN_MESSAGE);
            if (url != null && !url.isBlank()) open(url.trim());
        });
        JButton config = new JButton("Configurações…");
        config.addActionListener(e -> editSettings());
        buttons.add(paste);
        buttons.add(config);

        box.add(title);
        box.add(Box.createVerticalStrut(12));
        box.add(text);
        box.add(Box.createVerticalStrut(8));
        box.add(idleStatus);
        box.add(Box.createVerticalStrut(16));
        box.add(buttons);
        p.add(box);
        return p;
    }

    private JComponent workingPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        JPanel box = new JPanel(new BorderLayout(0, 12));
        // The bar is indeterminate because no step reports progress. Only the label above it
        // changes during work.
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        box.add(workingLabel, BorderLayout.NORTH);
        box.add(bar, BorderLayout.CENTER);
        box.setPreferredSize(new Dimension(30 * Typography.em(), 5 * Typography.em()));
        p.add(box);
        return p;
    }

    private JComponent errorPanel() {
        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        JLabel title = new JLabel("Não foi possível concluir");
        title.putClientProperty("FlatLaf.styleClass", "h2");
        errorText.setEditable(false);
        errorText.setLineWrap(true);
        errorText.setWrapStyleWord(true);
        errorText.setOpaque(false);
        JButton close = new JButton("Fechar");
        // Closing from the error screen runs endSession with no status. Any session still held
        // after a failed decline is closed there.
        close.addActionListener(e -> endSession(null));
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(close);
        p.add(title, BorderLayout.NORTH);
        p.add(new JScrollPane(errorText), BorderLayout.CENTER);
        p.add(south, BorderLayout.SOUTH);
        return p;
    }

    // --- fluxo: abrir, revisar, assinar ---

    /** Abre um endereço zenclave://. */
    void open(String address) {
        AppLog.info("Abrindo " + address);
        // The window is brought forward first, so the warning or the new request is visible even
        // if it was minimized.
        bringToFront();
        // A new address is refused while a request is open and not finished. finished lets a
        // completed request be replaced without asking.
        if (hasSession() && !finished) {
            JOptionPane.showMessageDialog(this,
                    "Já há um pedido em andamento nesta janela. Assine ou recuse antes de abrir outro.",
                    "Assinador Zenclave", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Clears any finished session that is left over, so the new request starts from a clean
        // idle state.
        endSession(null);

        SignerUrl url;
        try {
            // A malformed address raises IllegalArgumentException, and its message is shown as is
            // on the error screen.
            url = SignerUrl.parse(address);
        } catch (IllegalArgumentException e) {
            showError(e.getMessage());
            return;
        }
        // Outside dev mode local is always false. In dev mode, a canister that Environments does
        // not recognise selects the local connection.
        boolean local = dev && Environments.byCanister(url.canisterId()).isEmpty();
        SigningSession.Connection connection = settings.connection(local);

        // Enrollment addresses branch off here. Everything below handles signing requests only.
        if (url.action() == SignerUrl.Action.ENROLL) {
            openEnrollment(url, connection);
            return;
        }

        working("Resgatando o pedido…");
        // Network and key work run in doInBackground. done() runs on the event thread, and only
        // there are session and the screens touched.
        new SwingWorker<Review, String>() {
            @Override
            protected Review doInBackground() {
                // The session is created on the worker thread. This worker owns it until done()
                // stores it or the catch block closes it.
                SigningSession s = SigningSession.open(url, connection, "app-" + App.VERSION);
                try {
                    ClaimedRequest claimed = s.claim();
                    publish("Buscando e conferindo as declarações…");
                    var documents = s.documents();
                    // key stays null for the file and token sources. Their secret is asked for
                    // only when the user presses sign.
                    SigningKeys.SigningKey key = null;
                    String keyProblem = null;
                    // The Windows store lookup receives the requester's CPF. An
                    // IllegalStateException from it becomes keyProblem instead of failing the
                    // claim, so the review still opens, with signing disabled and decline
                    // available.
                    if (settings.keySource == Settings.KeySource.WINDOWS) {
                        try {
                            key = SigningKeys.windowsMy(claimed.requesterCpf());
                        } catch (IllegalStateException e) {
                            keyProblem = e.getMessage();
                        }
                    }
                    return new Review(s, claimed, documents, key, keyProblem);
                } catch (RuntimeException e) {
                    // On failure the session is closed before rethrowing, because done() then
                    // never receives it and nothing else would close it.
                    s.close();
                    throw e;
                }
            }

            @Override
            protected void process(java.util.List<String> chunks) {
                // Only the last published message is shown, since Swing may coalesce several
                // publish calls into one chunk list.
                workingLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from the worker wrapped in ExecutionException.
                    // The cause is then logged and converted by messageOf.
                    Review review = get();
                    // The session is stored only on success, and finished is cleared so that
                    // closing the window will ask before leaving.
                    session = review.session();
                    finished = false;
                    AppLog.info("Pedido " + review.claimed().id() + " resgatado: "
                            + review.documents().size() + " declaração(ões), certificado "
                            + (review.keyProblem() == null ? "ok" : "com problema: "
                                    + review.keyProblem()));
                    showReview(review);
                } catch (ExecutionException e) {
                    AppLog.error("Abertura do pedido", e.getCause());
                    showError(messageOf(e.getCause()));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. No screen change happens in this case.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    private void bringToFront() {
        // Clears only the ICONIFIED bit, so a maximized state is kept.
        if ((getExtendedState() & Frame.ICONIFIED) != 0)
            setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
        setVisible(true);
        // Sempre à frente por um instante, para a janela de fato vir para a frente;
        // depois volta ao normal.
        setAlwaysOnTop(true);
        toFront();
        requestFocus();
        setAlwaysOnTop(false);
    }

    /**
     * Everything the review and sign need, built off the event thread. keyProblem is non-null
     * exactly when the Windows lookup threw. In that case key is null; key is also null for the
     * file and token sources.
     */
    record Review(SigningSession session, ClaimedRequest claimed,
            java.util.List<SigningDocument> documents, SigningKeys.SigningKey key,
            String keyProblem) { }

    private void showReview(Review review) {
        ClaimedRequest c = review.claimed();
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));

        // Cabeçalho: faixa do ambiente (fora de produção) e, logo abaixo, os fatos do pedido.
        JPanel header = new JPanel(new BorderLayout(0, 8));
        // Reads the session field, so done() must assign it before calling showReview.
        addEnvironmentBanner(header, session.environment());

        JPanel facts = new JPanel(new GridBagLayout());
        JLabel deadline = new JLabel();
        // Each fact call places one label/value row and returns the next row index.
        int row = 0;
        row = fact(facts, row, "Organização", new JLabel(c.organizationName()));
        row = fact(facts, row, "Contexto", new JLabel(
                c.signingContextCode() + " — " + c.signingContextName()));
        row = fact(facts, row, "Papel", new JLabel(c.signingRoleName()));
        row = fact(facts, row, "Quem pediu", new JLabel(c.requesterName()
                + "  (CPF " + CertificateCpf.masked(c.requesterCpf()) + ")"));
        row = fact(facts, row, "Certificado", certificateLabel(review.key(), review.keyProblem()));
        // The deadline label starts empty. startCountdown fills it on its first tick.
        fact(facts, row, "Prazo", deadline); // atualizado pela contagem regressiva
        header.add(facts, BorderLayout.CENTER);
        panel.add(header, BorderLayout.NORTH);

        // Conteúdo: um painel por declaração.
        JPanel items = new WidthTrackingPanel();
        items.setLayout(new BoxLayout(items, BoxLayout.Y_AXIS));
        // Each item is followed by an 8-pixel strut, including the last one.
        for (SigningDocument d : review.documents()) {
            items.add(itemPanel(d));
            items.add(Box.createVerticalStrut(8));
        }
        JScrollPane scroll = new JScrollPane(items);
        // One document gives "Declaração a assinar", and three give "3 declarações a assinar".
        scroll.setBorder(BorderFactory.createTitledBorder(
                review.documents().size() == 1
                        ? "Declaração a assinar"
                        : review.documents().size() + " declarações a assinar"));
        panel.add(scroll, BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout());
        JLabel zoomHint = new JLabel("Ctrl + e Ctrl − ajustam o tamanho do texto");
        zoomHint.putClientProperty("FlatLaf.style",
                "font: -1; foreground: $Label.disabledForeground");
        JCheckBox read = new JCheckBox(
                "Li o conteúdo de cada declaração listada e assino todas.");
        // The read checkbox is added only for two or more documents. For a single one it is never
        // shown, and refresh ignores it because batch is false.
        boolean batch = review.documents().size() > 1;
        if (batch) south.add(read, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Sem botão padrão na janela: Enter não assina.
        JButton decline = new JButton("Recusar");
        JButton sign = new JButton(batch
                ? "Assinar " + review.documents().size() + " declarações"
                : "Assinar");
        // This FlatLaf client property only styles the button as primary. It does not make it the
        // root pane's default button.
        sign.putClientProperty("JButton.buttonType", "default");
        getRootPane().setDefaultButton(null);
        boolean keyOk = review.keyProblem() == null;
        // Sign is enabled only with a usable key, the checkbox ticked when batch is true, and the
        // current time before expiry. refresh runs on every checkbox change and once more from the
        // countdown at expiry.
        Runnable refresh = () -> sign.setEnabled(keyOk
                && (!batch || read.isSelected())
                && Instant.now().isBefore(c.expiresAt()));
        read.addActionListener(e -> refresh.run());
        refresh.run();
        decline.addActionListener(e -> decline());
        sign.addActionListener(e -> sign(review));
        // The settings button appears only when the key lookup reported a problem, so the user can
        // reach the key source from the review.
        if (!keyOk) {
            JButton config = new JButton("Configurações…");
            config.addActionListener(e -> editSettings());
            buttons.add(config);
        }
        buttons.add(decline);
        buttons.add(sign);
        JPanel footer = new JPanel(new BorderLayout());
        footer.add(zoomHint, BorderLayout.WEST);
        footer.add(buttons, BorderLayout.EAST);
        south.add(footer, BorderLayout.SOUTH);
        panel.add(south, BorderLayout.SOUTH);

        // The timer's initial delay is 0, so the deadline label is filled right away rather than
        // after a second.
        startCountdown(c.expiresAt(), deadline, refresh);
        reviewHolder.removeAll();
        reviewHolder.add(panel);
        cards.show(root, REVIEW);
        // revalidate is needed after replacing the holder's child, so the new panel is laid out.
        revalidate();
    }

    /** Faixa de aviso nos ambientes que não são de produção. */
    private static void addEnvironmentBanner(JPanel header, String environment) {
        if (environment.equals("Produção")) return; // só o teste é avisado
        // Any name other than exactly "Produção" gets the banner. The name is upper-cased using
        // the default locale.
        JLabel banner = new JLabel(environment.toUpperCase()
                + " — ambiente de teste do Zenclave", SwingConstants.CENTER);
        banner.setOpaque(true);
        banner.setBackground(new Color(0xFFE0B2));
        banner.setForeground(new Color(0x5D4037));
        banner.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        header.add(banner, BorderLayout.NORTH);
    }

    /**
     * Three cases in order: a lookup problem shown in the error colour; a Windows key shown with
     * subject CN, issuer CN and expiry date; otherwise a note saying which secret will be asked
     * for at signing.
     */
    private JComponent certificateLabel(SigningKeys.SigningKey key, String keyProblem) {
        if (keyProblem != null) {
            JTextArea text = wrap(keyProblem);
            text.putClientProperty("FlatLaf.style",
                    "foreground: $Component.error.focusedBorderColor");
            return text;
        }
        if (key != null) {
            X509Certificate cert = key.certificate();
            return new JLabel(commonName(cert.getSubjectX500Principal().getName())
                    + "  ·  emitido por " + commonName(cert.getIssuerX500Principal().getName())
                    + "  ·  válido até " + DATE.format(cert.getNotAfter().toInstant()));
        }
        // The text is read from settings when the screen is built. getFileName shows only the file
        // name, not its folder.
        return new JLabel(settings.keySource == Settings.KeySource.PKCS12
                ? "Arquivo " + Path.of(settings.pkcs12Path).getFileName()
                        + " — a senha é pedida ao assinar"
                : "Token PKCS#11 — o PIN é pedido ao assinar");
    }

    /** Uma declaração: campos nomeados ou, sem eles, a forma canônica do documento. */
    private static JComponent itemPanel(SigningDocument d) {
        // getMaximumSize caps the height at the preferred height, so BoxLayout never stretches an
        // item vertically to fill spare space.
        JPanel p = new JPanel(new GridBagLayout()) {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getMaximumSize() { // cresce na largura, não na altura
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Declaração " + d.statementId()),
                BorderFactory.createEmptyBorder(4, 8, 6, 8)));
        int row = 0;
        // fields() is an Optional list. When it is present, each field becomes one row; when it is
        // absent, the raw document is parsed and shown in canonical form.
        if (d.fields().isPresent()) {
            // Campo por campo, com o nome que o formulário usou.
            for (RenderedField f : d.fields().get()) {
                // A field with no display text is shown as "(não informado)".
                String display = f.display().orElse("(não informado)");
                JTextArea value = wrap(display);
                // Teor lido: em destaque, como o conteúdo que decide. Sem teor, cinza.
                value.putClientProperty("FlatLaf.style",
                        f.value().isEmpty()
                                ? "font: +1; foreground: $Label.disabledForeground"
                                : "font: +1");
                // The tooltip appears only when the raw value differs from what is displayed, so
                // the signed content can still be checked.
                String raw = f.value().orElse(null);
                if (raw != null && !raw.equals(display))
                    value.setToolTipText("No documento assinado: " + raw);
                row = fact(p, row, f.title(), value);
            }
        } else {
            // Sem campos: mostra a forma canônica do documento.
            JTextArea canonical = new JTextArea(DocumentCheck.parse(d.document()).canonicalForm());
            canonical.setEditable(false);
            canonical.setLineWrap(true);
            // Keeps the area's default point size and changes only the family to monospaced.
            canonical.setFont(new Font(Font.MONOSPACED, Font.PLAIN, canonical.getFont().getSize()));
            fact(p, row, "Conteúdo", canonical);
        }
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    /** Linha rótulo/valor de um formulário de dois lados; devolve a próxima linha. */
    private static int fact(JPanel panel, int row, String label, JComponent value) {
        // Labels are anchored top-right so they line up with the first line of a multi-line value.
        // The value column takes all extra width (weightx 1) and fills horizontally, which lets
        // wrapping text areas fit to it.
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.NORTHEAST;
        labelConstraints.insets = new Insets(4, 0, 4, 14);
        JLabel name = new JLabel(label);
        name.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");
        panel.add(name, labelConstraints);

        GridBagConstraints valueConstraints = new GridBagConstraints();
        valueConstraints.gridx = 1;
        valueConstraints.gridy = row;
        valueConstraints.weightx = 1;
        valueConstraints.fill = GridBagConstraints.HORIZONTAL;
        valueConstraints.anchor = GridBagConstraints.NORTHWEST;
        valueConstraints.insets = new Insets(4, 0, 4, 0);
        panel.add(value, valueConstraints);
        return row + 1;
    }

    private void startCountdown(Instant expiresAt, JLabel label, Runnable refresh) {
        // Stopping first keeps a single timer even when a new review replaces one that is still
        // counting.
        stopCountdown();
        countdown = new Timer(1000, e -> {
            // Example: 125 seconds left shows "2:05 restantes", since toMinutes is 2 and
            // toSecondsPart is 5.
            var left = java.time.Duration.between(Instant.now(), expiresAt);
            // Exactly zero is not negative and shows 0:00. The next tick then reports expiry,
            // disables sign through refresh and stops the timer.
            if (left.isNegative()) {
                label.setText("venceu — peça de novo pela tela do Zenclave");
                refresh.run();
                stopCountdown();
            } else {
                label.setText(String.format("%d:%02d restantes",
                        left.toMinutes(), left.toSecondsPart()));
            }
        });
        countdown.setInitialDelay(0);
        countdown.start();
    }

    private void stopCountdown() {
        if (countdown != null) {
            countdown.stop();
            countdown = null;
        }
    }

    /**
     * The CPF comes from the claim and goes to the task. When a Windows key was already found, no
     * secret is asked. A null secret means the prompt was cancelled, and the review stays as it
     * was with the countdown still running.
     */
    private void sign(Review review) {
        String cpf = review.claimed().requesterCpf();
        char[] secret = null;
        if (review.key() == null) {
            secret = askSecret(settings.keySource == Settings.KeySource.PKCS12
                    ? "Senha do arquivo " + Path.of(settings.pkcs12Path).getFileName() + ":"
                    : "PIN do token:");
            if (secret == null) return; // cancelou o pedido de senha
        }
        // The countdown is stopped before the review screen is left, so it cannot fire refresh
        // later. The secret array is handed to the task.
        stopCountdown();
        working("Preparando a assinatura…");
        new SigningTask(this, review, secret, cpf).execute();
    }

    /**
     * Returns the typed characters, or null when cancelled. On cancel, the array is overwritten
     * with NUL characters before returning.
     */
    private char[] askSecret(String prompt) {
        JPasswordField field = new JPasswordField(20);
        JPanel p = new JPanel(new BorderLayout(0, 6));
        p.add(new JLabel(prompt), BorderLayout.NORTH);
        p.add(field, BorderLayout.CENTER);
        int answer = JOptionPane.showConfirmDialog(this, p, "Assinador Zenclave",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        char[] value = field.getPassword();
        field.setText(""); // o valor fica só na cópia devolvida
        if (answer != JOptionPane.OK_OPTION) {
            Arrays.fill(value, '\0');
            return null;
        }
        return value;
    }

    /**
     * Asks for confirmation, then declines on a worker thread. Only on success does it return to
     * idle with a message. On failure the error screen is shown and the session is kept until
     * Close runs endSession.
     */
    private void decline() {
        int answer = JOptionPane.showConfirmDialog(this,
                "Recusar o pedido? Nada será assinado, e a tela do Zenclave mostrará o pedido cancelado.",
                "Recusar", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) return;
        stopCountdown();
        working("Recusando…");
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // declineOpen covers both signing and enrollment, so both review screens share
                // this method.
                declineOpen();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    finished = true;
                    AppLog.info("Pedido recusado");
                    endSession("Pedido recusado. Nada foi assinado.");
                } catch (ExecutionException e) {
                    showError(messageOf(e.getCause()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Package-private. Title examples: all signed gives "Declaração assinada" for one document or
     * "Todas as 3 declarações assinadas" for three; a partial result gives "2 de 3 declarações
     * assinadas".
     */
    void showResult(SigningSession.Result result) {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // signed is a long and total is an int. The == comparison widens total to long.
        long signed = result.signedCount();
        int total = result.outcomes().size();
        JLabel title = new JLabel(signed == total
                ? (total == 1 ? "Declaração assinada"
                        : "Todas as " + total + " declarações assinadas")
                : signed + " de " + total + " declarações assinadas");
        title.putClientProperty("FlatLaf.styleClass", "h2");

        JPanel list = new WidthTrackingPanel(); // quebra de linha no limite da caixa,
        // e a rolagem horizontal some
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        for (ItemOutcome o : result.outcomes()) {
            // A refused item's text uses session.message, which reads the session field, so that
            // field must still be set when a result with refusals is shown.
            String line = o.isSigned()
                    ? "Declaração " + o.statementId() + " — assinada"
                            + (o.attested() ? " e atestada" : "")
                    : "Declaração " + o.statementId() + " — recusada: "
                            + session.message(o.errors());
            JTextArea lineText = wrap(line);
            if (!o.isSigned())
                lineText.putClientProperty("FlatLaf.style",
                        "foreground: $Component.error.focusedBorderColor");
            list.add(lineText);
            list.add(Box.createVerticalStrut(4));
        }

        // The OCSP status message comes first, followed by one line for each revocation delivery
        // outcome.
        StringBuilder notes = new StringBuilder(result.ocsp().status().message());
        for (RevocationDelivery.Outcome d : result.deliveries()) notes.append('\n').append(d.message());
        JTextArea footnote = wrap(notes.toString());
        footnote.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");

        JPanel center = new JPanel(new BorderLayout(0, 8));
        // The horizontal scrollbar is never shown, because WidthTrackingPanel follows the viewport
        // width and its text areas wrap.
        JScrollPane scroll = new JScrollPane(list,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        center.add(scroll, BorderLayout.CENTER);
        center.add(footnote, BorderLayout.SOUTH);

        JButton close = new JButton("Fechar");
        // The status passed to endSession appears under the idle text after the session is closed.
        close.addActionListener(e -> endSession("Pronto. A tela do Zenclave já mostra o resultado."));
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(close);

        panel.add(title, BorderLayout.NORTH);
        panel.add(center, BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);
        resultHolder.removeAll();
        resultHolder.add(panel);
        cards.show(root, RESULT);
        revalidate();
    }

    // --- sessão de credenciamento ---

    private boolean hasSession() {
        // True while either a signing or an enrollment session is held, finished or not.
        return session != null || enrollment != null;
    }

    private void declineOpen() {
        // Declines whichever session is open, checking signing first, and does nothing when
        // neither is open. decline calls it from a worker thread; closeWindow calls it on the
        // event thread.
        if (session != null) session.decline();
        else if (enrollment != null) enrollment.decline();
    }

    /** Revisão do pedido de credenciamento: termo, identidade e certificado. */
    record EnrollmentReview(EnrollmentSession session, ClaimedEnrollment claimed,
            String term, SigningKeys.SigningKey key, String keyProblem) { }

    /**
     * Follows the same pattern as the signing claim: claim, fetch the term text, try the optional
     * Windows key, and close the session on failure. done() stores the result in enrollment rather
     * than session.
     */
    private void openEnrollment(SignerUrl url, SigningSession.Connection connection) {
        working("Resgatando o pedido de credenciamento…");
        new SwingWorker<EnrollmentReview, Void>() {
            @Override
            protected EnrollmentReview doInBackground() {
                EnrollmentSession s = EnrollmentSession.open(url, connection,
                        "app-" + App.VERSION);
                try {
                    ClaimedEnrollment claimed = s.claim();
                    SigningKeys.SigningKey key = null;
                    String keyProblem = null;
                    if (settings.keySource == Settings.KeySource.WINDOWS) {
                        try {
                            // Sem CPF a conferir no credenciamento.
                            key = SigningKeys.windowsMy(null);
                        } catch (IllegalStateException e) {
                            keyProblem = e.getMessage();
                        }
                    }
                    // The term text is fetched here on the worker thread, together with the claim.
                    return new EnrollmentReview(s, claimed, s.termText(), key, keyProblem);
                } catch (RuntimeException e) {
                    s.close();
                    throw e;
                }
            }

            @Override
            protected void done() {
                try {
                    EnrollmentReview review = get();
                    // Stored only on success. session stays null, so declineOpen and endSession
                    // act on this enrollment.
                    enrollment = review.session();
                    finished = false;
                    AppLog.info("Pedido de credenciamento " + review.claimed().id()
                            + " resgatado, certificado "
                            + (review.keyProblem() == null ? "ok" : "com problema: "
                                    + review.keyProblem()));
                    showEnrollmentReview(review);
                } catch (ExecutionException e) {
                    AppLog.error("Abertura do pedido de credenciamento", e.getCause());
                    showError(messageOf(e.getCause()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Here the read checkbox is always added and always required by refresh. The environment comes
     * from the review's session, because the enrollment field is private state set just before.
     */
    void showEnrollmentReview(EnrollmentReview review) {
        ClaimedEnrollment c = review.claimed();
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));

        JPanel header = new JPanel(new BorderLayout(0, 8));
        addEnvironmentBanner(header, review.session().environment());
        JPanel facts = new JPanel(new GridBagLayout());
        JLabel deadline = new JLabel();
        int row = 0;
        row = fact(facts, row, "Credenciamento em", new JLabel(
                c.organizationName() + "  (CNPJ " + c.organizationNationalIdentifier() + ")"));
        row = fact(facts, row, "Sua identidade", wrap(c.principal()));
        row = fact(facts, row, "Certificado", enrollmentCertificateLabel(review));
        fact(facts, row, "Prazo", deadline);
        header.add(facts, BorderLayout.CENTER);
        panel.add(header, BorderLayout.NORTH);

        // O termo por extenso.
        JTextArea term = new JTextArea(review.term());
        term.setEditable(false);
        term.setLineWrap(true);
        term.setWrapStyleWord(true);
        // Caret position 0 makes the scroll pane open at the start of a long term instead of
        // following the caret to the end.
        term.setCaretPosition(0);
        term.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane scroll = new JScrollPane(term,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createTitledBorder("Termo a assinar"));
        panel.add(scroll, BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout());
        JCheckBox read = new JCheckBox(
                "Li o termo e o assino com o meu certificado digital.");
        south.add(read, BorderLayout.NORTH);
        JLabel zoomHint = new JLabel("Ctrl + e Ctrl − ajustam o tamanho do texto");
        zoomHint.putClientProperty("FlatLaf.style",
                "font: -1; foreground: $Label.disabledForeground");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton decline = new JButton("Recusar");
        JButton sign = new JButton("Assinar o termo");
        sign.putClientProperty("JButton.buttonType", "default");
        getRootPane().setDefaultButton(null);
        boolean keyOk = review.keyProblem() == null;
        // Same gate as the signing review, except the checkbox is checked with no batch condition.
        Runnable refresh = () -> sign.setEnabled(keyOk && read.isSelected()
                && Instant.now().isBefore(c.expiresAt()));
        read.addActionListener(e -> refresh.run());
        refresh.run();
        decline.addActionListener(e -> decline());
        sign.addActionListener(e -> signEnrollment(review));
        if (!keyOk) {
            JButton config = new JButton("Configurações…");
            config.addActionListener(e -> editSettings());
            buttons.add(config);
        }
        buttons.add(decline);
        buttons.add(sign);
        JPanel footer = new JPanel(new BorderLayout());
        footer.add(zoomHint, BorderLayout.WEST);
        footer.add(buttons, BorderLayout.EAST);
        south.add(footer, BorderLayout.SOUTH);
        panel.add(south, BorderLayout.SOUTH);

        startCountdown(c.expiresAt(), deadline, refresh);
        reviewHolder.removeAll();
        reviewHolder.add(panel);
        cards.show(root, REVIEW);
        revalidate();
    }

    /**
     * With a found key, shows the holder name, the masked CPF (or "sem CPF" when none is read from
     * the certificate), the issuer and the expiry date. Every other case falls back to
     * certificateLabel.
     */
    private JComponent enrollmentCertificateLabel(EnrollmentReview review) {
        // Com a chave já escolhida: titular e CPF do certificado que vai assinar o termo.
        if (review.key() != null && review.keyProblem() == null) {
            X509Certificate cert = review.key().certificate();
            String cpf = CertificateCpf.of(cert).map(CertificateCpf::masked).orElse("sem CPF");
            return wrap(holderName(cert) + "  ·  CPF " + cpf
                    + "  ·  emitido por " + commonName(cert.getIssuerX500Principal().getName())
                    + "  ·  válido até " + DATE.format(cert.getNotAfter().toInstant()));
        }
        return certificateLabel(review.key(), review.keyProblem());
    }

    /** Nome do titular: o CN sem o trecho depois do último ':'. */
    private static String holderName(X509Certificate cert) {
        String cn = commonName(cert.getSubjectX500Principal().getName());
        // Example: CN "A B:123" gives "A B". When there is no colon, or the colon is at index 0,
        // the whole CN is kept.
        int colon = cn.lastIndexOf(':');
        return colon > 0 ? cn.substring(0, colon) : cn;
    }

    /**
     * Same flow as sign, except that no CPF is passed to the task.
     */
    private void signEnrollment(EnrollmentReview review) {
        char[] secret = null;
        if (review.key() == null) {
            secret = askSecret(settings.keySource == Settings.KeySource.PKCS12
                    ? "Senha do arquivo " + Path.of(settings.pkcs12Path).getFileName() + ":"
                    : "PIN do token:");
            if (secret == null) return;
        }
        stopCountdown();
        working("Preparando a assinatura…");
        new EnrollmentSigningTask(this, review, secret).execute();
    }

    /**
     * Package-private. The name and masked CPF shown come from the signed term. A PENDING
     * revocation adds an extra paragraph.
     */
    void showEnrollmentResult(EnrollmentSession.Result result) {
        SignedTerm term = result.term();
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JLabel title = new JLabel("Termo assinado");
        title.putClientProperty("FlatLaf.styleClass", "h2");

        StringBuilder text = new StringBuilder("Credenciamento pedido por "
                + term.name() + " (CPF " + CertificateCpf.masked(term.nationalIdentifier())
                + "). O registrador da organização confere o seu vínculo e aprova; "
                + "a tela do Zenclave mostra quando.");
        if (term.revocation() == SignedTerm.Revocation.PENDING)
            text.append("\n\nA revogação do certificado ainda não pôde ser conferida; "
                    + "o Zenclave confere de novo na aprovação.");
        JTextArea body = wrap(text.toString());

        StringBuilder notes = new StringBuilder(result.ocsp().status().message());
        for (RevocationDelivery.Outcome d : result.deliveries()) notes.append('\n').append(d.message());
        JTextArea footnote = wrap(notes.toString());
        footnote.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");

        JPanel center = new JPanel(new BorderLayout(0, 12));
        center.add(body, BorderLayout.NORTH);
        center.add(footnote, BorderLayout.SOUTH);

        JButton close = new JButton("Fechar");
        close.addActionListener(e -> endSession(
                "Pronto. A tela do Zenclave já mostra o pedido assinado."));
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(close);

        panel.add(title, BorderLayout.NORTH);
        panel.add(center, BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);
        resultHolder.removeAll();
        resultHolder.add(panel);
        cards.show(root, RESULT);
        revalidate();
    }

    // --- utilitários ---

    private void working(String text) {
        // Does not stop the countdown. Callers that leave a review call stopCountdown first.
        workingLabel.setText(text);
        cards.show(root, WORKING);
    }

    /**
     * Stops the countdown but keeps any open session. The error screen's Close button is what
     * closes it.
     */
    void showError(String message) {
        stopCountdown();
        errorText.setText(message);
        errorText.setCaretPosition(0);
        cards.show(root, ERROR);
    }

    /**
     * With nothing open, it only resets finished and the status and shows idle. Otherwise both
     * session fields are closed and cleared, so hasSession becomes false.
     */
    private void endSession(String status) {
        stopCountdown();
        if (session != null) {
            session.close();
            session = null;
        }
        if (enrollment != null) {
            enrollment.close();
            enrollment = null;
        }
        finished = false;
        // A null status leaves a single space, so the label keeps its height.
        idleStatus.setText(status == null ? " " : status);
        cards.show(root, IDLE);
    }

    /**
     * A null from the dialog means it was cancelled and nothing changes. A new text size is
     * applied before saving. The edited settings replace the current ones even when saving fails,
     * so they still hold for this run.
     */
    private void editSettings() {
        Settings edited = SettingsDialog.edit(this, settings, dev);
        if (edited != null) {
            if (edited.textSize != settings.textSize)
                Typography.applyAndRefresh(edited.textSize);
            try {
                edited.save(dataDir);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this,
                        "Não foi possível gravar a configuração: " + e.getMessage());
            }
            settings = edited;
        }
    }

    private void closeWindow() {
        // The confirmation appears only for an open, unfinished request. Here the decline runs on
        // the event thread, and the window waits for it to return.
        if (hasSession() && !finished) {
            int answer = JOptionPane.showConfirmDialog(this,
                    "Há um pedido aberto. Recusar o pedido e fechar?",
                    "Fechar", JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) return;
            try {
                declineOpen();
            } catch (RuntimeException ignored) {
                // Uma falha na recusa não impede o fechamento.
            }
        }
        endSession(null);
        dispose();
        // Ends the whole JVM, not just this window.
        System.exit(0);
    }

    /** Mensagem para o usuário: os recados de negócio valem; o resto é defeito. */
    static String messageOf(Throwable e) {
        if (e instanceof SigningException || e instanceof IllegalStateException
                || e instanceof IllegalArgumentException)
            return e.getMessage();
        return "Erro inesperado: " + e;
    }

    private static JTextArea wrap(String text) {
        // A read-only, unfocusable, transparent and borderless area that wraps at word boundaries.
        // It looks like a label but, unlike a JLabel, can wrap plain text.
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFocusable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder());
        area.setAlignmentX(LEFT_ALIGNMENT);
        return area;
    }

    /** Coluna de linhas longas: acompanha a largura da caixa e quebra as linhas. */
    private static final class WidthTrackingPanel extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;

        /**
         * Tracking the viewport width makes the content wrap with no horizontal scrolling. Not
         * tracking the height leaves vertical scrolling to work.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * One unit scroll moves two em. With em 16 that is 32 pixels.
         */
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation,
                int direction) { return Typography.em() * 2; }
        /**
         * A block scroll moves the visible height minus two em, so one line of context stays on
         * screen. Example: visible 400 and em 16 give 368.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation,
                int direction) { return visible.height - Typography.em() * 2; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** O CN do nome distinto, ou o nome inteiro quando não há CN. */
    private static String commonName(String dn) {
        // Each comma-separated part is trimmed, and the first one starting with "CN=" wins. For
        // example, "CN=Foo,O=Bar" gives "Foo".
        for (String part : dn.split(",")) {
            String p = part.trim();
            if (p.startsWith("CN=")) return p.substring(3);
        }
        return dn;
    }
}
