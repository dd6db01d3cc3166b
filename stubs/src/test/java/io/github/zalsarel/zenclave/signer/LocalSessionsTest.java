package io.github.zalsarel.zenclave.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zalsarel.zenclave.client.Statement;
import io.github.zalsarel.zenclave.client.ZenclaveClient;
import io.github.zalsarel.zenclave.client.enrollment.SignedTerm;
import io.github.zalsarel.zenclave.client.signing.ItemOutcome;
import io.github.zalsarel.zenclave.client.signing.RenderedField;
import io.github.zalsarel.zenclave.client.signing.SigningDocument;
import io.github.zalsarel.zenclave.client.signing.SigningRequestClient;
import io.github.zalsarel.zenclave.local.LocalZenclave;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.ic4j.agent.identity.BasicIdentity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * As sessões do assinador contra o Zenclave local: o pedido de assinatura (assinar, os desfechos
 * por item, a atestação, e cada saída que cancela o pedido) e o pedido de cadastro.
 */
class LocalSessionsTest {

  static final String CPF = "52998224725";
  static final char[] PIN = "1234".toCharArray();
  static final CadesSigner.AdRbPolicy POLICY = CadesSigner.AdRbPolicy.V2_4;

  @TempDir static Path dir;
  static LocalZenclave local;
  static ZenclaveClient system;
  static SigningKeys.SigningKey ana;
  static SigningKeys.SigningKey bia;

  @BeforeAll
  static void start() {
    local = LocalZenclave.start(0);
    BasicIdentity identity = Route.sessionIdentity();
    local.zenclave().registerExternalSystem(identity.sender());
    system =
        ZenclaveClient.builder().local(local.port()).canisterId(LocalZenclave.ZENCLAVE_ID)
            .identity(identity).organizationId(1).build();
    command("issue " + dir.resolve("ana.p12") + " " + CPF + " 1234 Ana de Teste");
    command("issue " + dir.resolve("bia.p12") + " 11144477735 1234 Bia de Teste");
    ana = SigningKeys.pkcs12(dir.resolve("ana.p12"), PIN, CPF);
    bia = SigningKeys.pkcs12(dir.resolve("bia.p12"), PIN, null);
    // Revogado antes de qualquer entrega das listas: a lista entregue já o traz.
    command("revoke " + bia.certificate().getSerialNumber());
  }

  @AfterAll
  static void stop() {
    system.close();
    local.close();
  }

  /** O que o comando digitado imprime. */
  static String command(String line) {
    var out = new ByteArrayOutputStream();
    local.command(line, new PrintStream(out, true, StandardCharsets.UTF_8));
    return out.toString(StandardCharsets.UTF_8);
  }

  static SignerUrl address(String printed) {
    return SignerUrl.parse(printed.substring(printed.indexOf("zenclave://")).trim());
  }

  static Statement submit(String object) {
    return system.submitStatement("contratos", 1,
        "{\"contratante\":\"Ana\",\"objeto\":\"" + object + "\",\"inicio\":\"2026-02-01\"}");
  }

  /** As declarações dadas e o pedido de assinatura de Ana, pelo endereço que o comando imprime. */
  static SignerUrl request(String... objects) {
    Stream.of(objects).forEach(LocalSessionsTest::submit);
    return address(command("sign-request " + CPF + " Ana de Teste"));
  }

  static SigningSession.Connection connection() {
    return new SigningSession.Connection(local.port(), LocalZenclave.REVOCATION_ID, null, false);
  }

  static SigningSession open(SignerUrl url) {
    return SigningSession.open(url, connection(), "app-test");
  }

  /** Uma sessão nova não assume mais o pedido: ele foi cancelado. */
  static void assertCancelled(SignerUrl url) {
    try (var session = open(url)) {
      var e = assertThrows(SigningException.class, session::claim);
      assertEquals("O pedido " + url.requestId() + " está encerrado.", e.getMessage());
    }
  }

  @Test
  void signsThePagesAndAttests() {
    List<Statement> mine = List.of(submit("limpeza"), submit("vigilância"), submit("jardinagem"));
    SignerUrl url = address(command("sign-request " + CPF + " Ana de Teste"));
    try (var session = open(url); var intruder = open(url)) {
      assertEquals(CPF, session.claim().requesterCpf());
      var taken = assertThrows(SigningException.class, intruder::claim);
      assertEquals("O pedido " + url.requestId() + " já foi assumido por outro assinador.", taken.getMessage());

      List<SigningDocument> documents = session.documents();
      SigningDocument first =
          documents.stream().filter(d -> d.statementId() == mine.get(0).id()).findFirst().orElseThrow();
      RenderedField start =
          first.fields().orElseThrow().stream().filter(f -> f.key().equals("inicio")).findFirst().orElseThrow();
      assertEquals("01/02/2026", start.display().orElseThrow());

      // Cancelada depois do claim, a terceira sai recusada; as outras são assinadas e atestadas.
      long cancelled = system.cancelStatement(mine.get(2).id()).id();
      var result = session.sign(ana, POLICY, true, new SigningSession.Progress() {});
      assertEquals(OcspClient.Status.SENT, result.ocsp().status());
      assertEquals(documents.size(), result.outcomes().size());
      for (ItemOutcome o : result.outcomes()) {
        if (o.statementId() == cancelled) {
          assertEquals("A declaração " + cancelled + " não está mais pendente.", session.message(o.errors()));
        } else {
          assertTrue(o.isSigned() && o.attested(), o.toString());
        }
      }
    }
    assertTrue(system.verifyStatement("contratos", mine.get(0).canonicalHash()).isAttested());
  }

  @Test
  void everyWayOutCancelsTheRequest() {
    // Documentos que não conferem: o endereço nomeia outro canister que o dos documentos.
    SignerUrl url = request("portaria");
    SignerUrl elsewhere = new SignerUrl(LocalZenclave.REVOCATION_ID, url.requestId(), url.ticket());
    var client =
        SigningRequestClient.builder().local(local.port()).canisterId(LocalZenclave.ZENCLAVE_ID)
            .identity(Route.sessionIdentity()).build();
    try (var session = new SigningSession(RequestGateway.of(client), elsewhere, "Rede local", "app-test")) {
      session.claim();
      var e = assertThrows(SigningException.class, session::documents);
      assertTrue(e.getMessage().contains("O documento é de outro canister: " + LocalZenclave.ZENCLAVE_ID), e.getMessage());
    }
    assertCancelled(url);

    // O certificado de outro CPF.
    url = request("recepção");
    try (var session = open(url)) {
      session.claim();
      session.documents();
      var e = assertThrows(SigningException.class,
          () -> session.sign(bia, POLICY, false, new SigningSession.Progress() {}));
      assertEquals("O certificado não é do CPF de quem pediu a assinatura, e o pedido foi cancelado.", e.getMessage());
    }
    assertCancelled(url);

    // A recusa.
    url = request("copa");
    try (var session = open(url)) {
      session.claim();
      session.decline();
    }
    assertCancelled(url);
  }

  @Test
  void enrollsThePrincipal() {
    String principal = Route.sessionIdentity().sender().toString();
    SignerUrl url = address(command("enroll-request " + principal));
    try (var session = EnrollmentSession.open(url, connection(), "app-test")) {
      assertEquals(principal, session.claim().principal());
      assertTrue(session.termText().contains(principal));

      // Um certificado sem CPF (o da AC) é recusado antes de assinar.
      var noCpf = new SigningKeys.SigningKey(ana.key(), null, List.of(ana.issuer()));
      assertThrows(SigningException.class,
          () -> session.sign(noCpf, POLICY, false, new EnrollmentSession.Progress() {}));

      var result = session.sign(ana, POLICY, true, new EnrollmentSession.Progress() {});
      assertEquals(new SignedTerm(CPF, "Ana de Teste", SignedTerm.Revocation.CHECKED), result.term());
      assertEquals(OcspClient.Status.SENT, result.ocsp().status());
    }
    url = address(command("enroll-request " + principal));
    try (var session = EnrollmentSession.open(url, connection(), "app-test")) {
      session.claim();
      var result = session.sign(bia, POLICY, false, new EnrollmentSession.Progress() {});
      assertEquals(SignedTerm.Revocation.REVOKED, result.term().revocation());
    }
  }
}
