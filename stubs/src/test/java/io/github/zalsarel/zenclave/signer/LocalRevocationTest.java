package io.github.zalsarel.zenclave.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zalsarel.zenclave.client.revocation.RevocationClient;
import io.github.zalsarel.zenclave.local.LocalZenclave;
import io.github.zalsarel.zenclave.signer.RevocationDelivery.Status;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * As listas de revogação entregues ao canister local pelo caminho do assinador, e a consulta OCSP
 * à AC local.
 */
class LocalRevocationTest {

  @TempDir static Path dir;
  static LocalZenclave local;
  static TestPki pki;
  static RevocationGateway gateway;

  @BeforeAll
  static void start() {
    local = LocalZenclave.start(0);
    pki = local.ca().pki();
    var connection =
        new SigningSession.Connection(local.port(), LocalZenclave.REVOCATION_ID, null, false);
    gateway =
        new Route("Rede local", local.port(), LocalZenclave.REVOCATION_ID)
            .revocation(Route.sessionIdentity(), connection);
  }

  @AfterAll
  static void stop() {
    gateway.close();
    local.close();
  }

  static List<X509Certificate> chain(TestPki pki, TestPki.Issued leaf) {
    return List.of(leaf.certificate(), pki.intermediate(), pki.root());
  }

  static List<Status> statuses(List<RevocationDelivery.Outcome> outcomes) {
    return outcomes.stream().map(RevocationDelivery.Outcome::status).toList();
  }

  @Test
  void deliversBothListsInChunksThenNothingIsMissing() throws Exception {
    for (int i = 0; i < 50_000; i++) local.ca().revoke(BigInteger.valueOf(9_000_000_000_000L + i));
    var leaf = local.ca().issue("Ana", "52998224725", dir.resolve("ana.p12"), "1".toCharArray());
    var http = RevocationDelivery.http(null, false);
    var subject = RevocationDelivery.subjectOf(chain(pki, leaf));
    assertTrue(http.download(subject.crlUrls().get(0)).length > RevocationClient.CHUNK_BYTES);

    var outcomes = RevocationDelivery.deliver(gateway, chain(pki, leaf), http);

    assertEquals(List.of(Status.DELIVERED, Status.DELIVERED), statuses(outcomes));
    assertEquals(
        List.of("AC Intermediaria de Teste Zenclave", "Raiz de Teste Zenclave"),
        outcomes.stream().map(RevocationDelivery.Outcome::issuer).toList());
    assertEquals(List.of(), gateway.missing(subject));
  }

  @Test
  void listThatCannotBeDownloadedOrIsSignedByAnotherIssuer() {
    // Outra AC, com os mesmos nomes e outras chaves, cujas listas estariam num endereço morto.
    var other = TestPki.create("http://127.0.0.1:1/crl");
    var chain = chain(other, other.issue("Bia", "11144477735"));

    var failed = RevocationDelivery.deliver(gateway, chain, RevocationDelivery.http(null, false));
    var refused = RevocationDelivery.deliver(gateway, chain, url -> pki.intermediateCrl());

    assertEquals(List.of(Status.DOWNLOAD_FAILED, Status.DOWNLOAD_FAILED), statuses(failed));
    assertEquals(List.of(Status.REFUSED, Status.REFUSED), statuses(refused));
  }

  @Test
  void ocspIsSentAndIsNotOfferedWithoutUrl() {
    var leaf = local.ca().issue("Caio", "11144477735", dir.resolve("caio.p12"), "1".toCharArray());

    assertEquals(
        OcspClient.Status.SENT, OcspClient.fetch(leaf.certificate(), pki.intermediate()).status());
    assertEquals(
        OcspClient.Status.NOT_OFFERED,
        OcspClient.fetch(pki.issue("Davi", "11144477735").certificate(), pki.intermediate())
            .status());
  }
}
