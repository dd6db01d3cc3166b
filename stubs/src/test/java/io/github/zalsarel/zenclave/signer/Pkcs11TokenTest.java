package io.github.zalsarel.zenclave.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zalsarel.zenclave.local.LocalZenclave;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A chave num token PKCS#11: o SoftHSM2 faz o papel do dispositivo, pelo SunPKCS11. */
class Pkcs11TokenTest {

  static final String CPF = "52998224725";

  @TempDir Path dir;

  @Test
  void choosesTheECpfKeyOnTheTokenAndSignsTwoRequests() throws Exception {
    // Um token novo, com o e-CPF importado do .p12 pelo keytool, como no README.
    Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
    Path tokens = dir.resolve("tokens");
    Files.createDirectories(tokens);
    Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
    run("softhsm2-util", "--init-token", "--free", "--label", "zenclave", "--pin", "1234", "--so-pin", "5678");
    Path cfg = dir.resolve("softhsm.cfg");
    Files.writeString(cfg, "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n");

    try (var local = LocalZenclave.start(0)) {
      var outText = new ByteArrayOutputStream();
      var out = new PrintStream(outText, true, StandardCharsets.UTF_8);
      local.command("issue " + dir.resolve("ana.p12") + " " + CPF + " senha Ana de Teste", out);
      run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-importkeystore",
          "-srckeystore", dir.resolve("ana.p12").toString(), "-srcstoretype", "PKCS12",
          "-srcstorepass", "senha", "-destkeystore", "NONE", "-deststoretype", "PKCS11",
          "-providerclass", "sun.security.pkcs11.SunPKCS11", "-providerarg", cfg.toString(),
          "-deststorepass", "1234");

      var system = Route.sessionIdentity();
      local.zenclave().registerExternalSystem(system.sender());
      try (var client = io.github.zalsarel.zenclave.client.ZenclaveClient.builder()
          .local(local.port()).canisterId(LocalZenclave.ZENCLAVE_ID).identity(system)
          .organizationId(1).build()) {
        // Dois pedidos no mesmo processo, cada um com o token aberto de novo, como faz o app.
        for (int i = 0; i < 2; i++) {
          client.submitStatement("contratos", 1,
              "{\"contratante\":\"Ana\",\"objeto\":\"token " + i + "\",\"inicio\":\"2026-02-01\"}");
          SigningKeys.SigningKey key = SigningKeys.pkcs11(cfg, "1234".toCharArray(), CPF);
          assertTrue(key.provider().startsWith("SunPKCS11"), key.provider());
          assertEquals(CPF, CertificateCpf.of(key.certificate()).orElseThrow());
          outText.reset();
          local.command("sign-request " + CPF + " Ana de Teste", out);
          String printed = outText.toString(StandardCharsets.UTF_8);
          var url = SignerUrl.parse(printed.substring(printed.indexOf("zenclave://")).trim());
          try (var session = SigningSession.open(url,
              new SigningSession.Connection(local.port(), null, null, false), "app-test")) {
            session.claim();
            session.documents();
            var result = session.sign(key, CadesSigner.AdRbPolicy.V2_4, false,
                new SigningSession.Progress() {});
            assertEquals(List.of(true), result.outcomes().stream().map(o -> o.isSigned()).toList());
          }
        }
      }
      // Aberto antes com o PIN certo, o token não aceita depois um PIN errado.
      assertThrows(IllegalStateException.class,
          () -> SigningKeys.pkcs11(cfg, "9999".toCharArray(), CPF));
    }
  }

  private static void run(String... command) throws Exception {
    var p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), output);
  }
}
