/*
 * Tests Settings against a temporary data directory. One test round-trips the fields through save
 * and load. The other checks how connection picks the local port, revocation canister and proxy
 * from the fields.
 */
package io.github.zalsarel.zenclave.signer.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zalsarel.zenclave.signer.CadesSigner;

import java.net.URI;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir Path dir;

    @Test
    void savedChoicesComeBackAfterARestart() throws Exception {
        // Loading from the empty temporary directory gives defaults, so every value asserted below
        // can only come from the saved file.
        var s = Settings.load(dir);
        s.keySource = Settings.KeySource.PKCS11;
        s.pkcs11Config = "/etc/softhsm.cfg";
        s.proxyMode = Settings.ProxyMode.MANUAL;
        s.proxyUrl = "http://proxy:3128";
        s.policy = CadesSigner.AdRbPolicy.V2_4;
        s.textSize = Typography.TextSize.LARGER;
        s.localPort = 4943;
        s.localRevocationCanister = "ryjl3-tyaaa-aaaaa-aaaba-cai";
        s.save(dir);

        var back = Settings.load(dir);
        assertEquals(Settings.KeySource.PKCS11, back.keySource);
        assertEquals("/etc/softhsm.cfg", back.pkcs11Config);
        assertEquals(Settings.ProxyMode.MANUAL, back.proxyMode);
        assertEquals(CadesSigner.AdRbPolicy.V2_4, back.policy);
        assertEquals(Typography.TextSize.LARGER, back.textSize);
        assertEquals(4943, back.localPort);
        assertEquals("ryjl3-tyaaa-aaaaa-aaaba-cai", back.localRevocationCanister);
    }

    @Test
    void connectionUsesTheLocalNetworkOnlyWhenAskedAndTheChosenProxy() {
        var s = Settings.load(dir);
        // This holds only when the tests run outside Windows, since the default key source depends
        // on the system.
        assertEquals(Settings.KeySource.PKCS12, s.keySource); // fora do Windows, sem loja
        s.localPort = 4943;
        // A blank canister is expected to come back as null from connection.
        s.localRevocationCanister = " ";
        var local = s.connection(true);
        assertEquals(4943, local.localPort());
        assertNull(local.localRevocationCanister());
        // The default proxy mode is SYSTEM, so the flag is set without touching proxyMode.
        assertTrue(local.systemProxy());

        s.proxyMode = Settings.ProxyMode.MANUAL;
        s.proxyUrl = "http://proxy:3128";
        var remote = s.connection(false);
        // With local false, the port set above is dropped even though it is still stored.
        assertNull(remote.localPort());
        assertEquals(URI.create("http://proxy:3128"), remote.proxy());
        assertFalse(remote.systemProxy());
    }
}
