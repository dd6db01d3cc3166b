/*
 * Holds the user's choices as mutable fields with defaults, reads them from and writes them to a
 * properties file in the data directory, and turns them into the connection a signing session
 * uses. load starts from a fresh instance and overrides each field whose key is present. save
 * writes every field back, empty strings included. connection derives port, revocation canister
 * and proxy from whatever the fields hold at call time.
 */
package io.github.zalsarel.zenclave.signer.app;

import io.github.zalsarel.zenclave.signer.CadesSigner;
import io.github.zalsarel.zenclave.signer.SigningSession;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** As escolhas do usuário, gravadas em {@code settings.properties} no diretório de dados. */
final class Settings {

    enum KeySource { WINDOWS, PKCS12, PKCS11 }

    enum ProxyMode { SYSTEM, NONE, MANUAL }

    private static final String FILE = "settings.properties";

    /**
     * The default depends on the running system: KeySource.WINDOWS on Windows, PKCS12 on any
     * other; SettingsTest relies on the PKCS12 default.
     */
    KeySource keySource = AppPaths.Os.current() == AppPaths.Os.WINDOWS
            ? KeySource.WINDOWS : KeySource.PKCS12;
    String pkcs12Path = "";
    String pkcs11Config = "";
    ProxyMode proxyMode = ProxyMode.SYSTEM;
    String proxyUrl = "";
    CadesSigner.AdRbPolicy policy = CadesSigner.AdRbPolicy.V2_3;
    Typography.TextSize textSize = Typography.TextSize.NORMAL;
    /** Só no modo de desenvolvimento: a porta da réplica local. */
    Integer localPort;
    /** Só no modo de desenvolvimento: o canister de revogação da rede local. */
    String localRevocationCanister = "";

    /** A configuração gravada; o padrão quando não há nada gravado ou o arquivo não se lê. */
    static Settings load(Path dataDir) {
        var s = new Settings();
        Path file = dataDir.resolve(FILE);
        // A missing file, or a directory at that path, yields the defaults without logging
        // anything.
        if (!Files.isRegularFile(file)) {
            return s;
        }
        var p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            // Every enum read goes through valueOf, so an unknown name such as keySource=FOO
            // throws IllegalArgumentException, and the catch below discards every value read so
            // far.
            s.keySource = KeySource.valueOf(p.getProperty("keySource", s.keySource.name()));
            s.pkcs12Path = p.getProperty("pkcs12Path", s.pkcs12Path);
            s.pkcs11Config = p.getProperty("pkcs11Config", s.pkcs11Config);
            s.proxyMode = ProxyMode.valueOf(p.getProperty("proxyMode", s.proxyMode.name()));
            s.proxyUrl = p.getProperty("proxyUrl", s.proxyUrl);
            s.policy = CadesSigner.AdRbPolicy.valueOf(p.getProperty("policy", s.policy.name()));
            s.textSize = Typography.TextSize.valueOf(p.getProperty("textSize", s.textSize.name()));
            String port = p.getProperty("localPort", "");
            // The empty value that save writes for a null port maps back to null; "4943" becomes
            // 4943, while "abc" throws NumberFormatException, an IllegalArgumentException caught
            // below.
            s.localPort = port.isEmpty() ? null : Integer.valueOf(port);
            s.localRevocationCanister = p.getProperty("localRevocationCanister", "");
        } catch (IOException | IllegalArgumentException e) {
            AppLog.error("Lendo a configuração; valem os padrões", e);
            // Returns a fresh instance rather than s, so a half-read file never mixes stored
            // values with defaults.
            return new Settings();
        }
        return s;
    }

    void save(Path dataDir) throws IOException {
        var p = new Properties();
        p.setProperty("keySource", keySource.name());
        p.setProperty("pkcs12Path", pkcs12Path);
        p.setProperty("pkcs11Config", pkcs11Config);
        p.setProperty("proxyMode", proxyMode.name());
        p.setProperty("proxyUrl", proxyUrl);
        p.setProperty("policy", policy.name());
        p.setProperty("textSize", textSize.name());
        // A null port is stored as an empty string because Properties rejects null values; load
        // turns it back into null.
        p.setProperty("localPort", localPort == null ? "" : localPort.toString());
        p.setProperty("localRevocationCanister", localRevocationCanister);
        // Creates the data directory on first save; the file is then rewritten whole, replacing
        // its previous contents.
        Files.createDirectories(dataDir);
        try (Writer out = Files.newBufferedWriter(dataDir.resolve(FILE), StandardCharsets.UTF_8)) {
            p.store(out, "Assinador Zenclave");
        }
    }

    /** Por onde a sessão fala: a rede local só quando {@code local}; o proxy escolhido. */
    SigningSession.Connection connection(boolean local) {
        // Outside local mode the stored port is ignored, so a development port saved earlier never
        // reaches a non-local connection.
        Integer port = local ? localPort : null;
        // A blank canister such as " " counts as unset and gives null, as SettingsTest checks.
        String revocation = local && !localRevocationCanister.isBlank()
                ? localRevocationCanister : null;
        // Only MANUAL parses proxyUrl, and URI.create throws IllegalArgumentException on malformed
        // text, so a bad stored URL surfaces here rather than at load.
        URI proxy = proxyMode == ProxyMode.MANUAL ? URI.create(proxyUrl) : null;
        // The last argument is true only in SYSTEM mode; NONE gives neither a proxy nor the system
        // flag.
        return new SigningSession.Connection(port, revocation, proxy, proxyMode == ProxyMode.SYSTEM);
    }
}
