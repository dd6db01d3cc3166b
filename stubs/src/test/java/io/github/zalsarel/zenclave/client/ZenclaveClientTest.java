package io.github.zalsarel.zenclave.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zalsarel.zenclave.client.SubmissionOutcome.Kind;
import io.github.zalsarel.zenclave.client.ZenclaveClient.ReadMode;
import io.github.zalsarel.zenclave.client.ZenclaveValidationException.ValidationError;
import io.github.zalsarel.zenclave.local.LocalZenclave;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.ic4j.types.Principal;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O {@link ZenclaveClient} contra o Zenclave local, com uma identidade PEM registrada. */
class ZenclaveClientTest {

  static final String CONTEXT = "contratos";
  static final AtomicInteger SEQ = new AtomicInteger();

  @TempDir static Path dir;
  static LocalZenclave local;
  static ZenclaveClient client;

  @BeforeAll
  static void start() {
    local = LocalZenclave.start(0);
    ExternalSystemKeys.generate(dir.resolve("system.pem"));
    local
        .zenclave()
        .registerExternalSystem(
            Principal.fromString(ExternalSystemKeys.principalOf(dir.resolve("system.pem"))));
    client = client("system.pem", ReadMode.VERIFIED_QUERY);
  }

  @AfterAll
  static void stop() {
    client.close();
    local.close();
  }

  static ZenclaveClient client(String pem, ReadMode mode) {
    return ZenclaveClient.builder()
        .canisterId(LocalZenclave.ZENCLAVE_ID)
        .identityPem(dir.resolve(pem))
        .organizationId(1)
        .local(local.port())
        .readMode(mode)
        .build();
  }

  /** Um payload válido e único, com as chaves fora de ordem. */
  static String payload() {
    return "{\"objeto\":\"Limpeza "
        + SEQ.incrementAndGet()
        + "\",\"inicio\":\"2026-01-05\",\"contratante\":\"Ana\"}";
  }

  static Statement submit() {
    return client.submitStatement(CONTEXT, 1, payload());
  }

  @Test
  void accessListsTheRegisteredContextAndNothingForOthers() {
    List<ExternalSystemAccess> access = client.getMyAccess();
    assertEquals(1, access.size());
    ExternalSystemAccess a = access.get(0);
    assertEquals(CONTEXT, a.signingContextCode());
    assertEquals(1, a.organizationId());
    assertTrue(a.canSubmit() && a.canConsult() && a.organizationActive());
    assertEquals(List.of(1L), a.activePayloadSchemaVersions());

    ExternalSystemKeys.generate(dir.resolve("other.pem"));
    try (ZenclaveClient other = client("other.pem", ReadMode.QUERY)) {
      assertEquals(List.of(), other.getMyAccess());
    }
  }

  @Test
  void submitsAloneAndInBatchWithCreatedExistingRejected() throws Exception {
    String payload = payload();
    Statement s = client.submitStatement(CONTEXT, 1, payload);
    assertEquals(StatementStatus.PENDING, s.status());
    assertEquals(payload, s.payload());
    assertTrue(
        s.canonicalForm()
            .startsWith("{\"contratante\":\"Ana\",\"inicio\":\"2026-01-05\",\"objeto\":"));
    String hash =
        HexFormat.of()
            .formatHex(
                MessageDigest.getInstance("SHA-256")
                    .digest(s.canonicalForm().getBytes(StandardCharsets.UTF_8)));
    assertEquals(hash, s.canonicalHash());
    assertEquals(List.of(new Statement.Requirement("Contratante", 1)), s.requirementsSnapshot());

    String same = s.canonicalForm().replace(",", " , ");
    String fresh = payload();
    String bad = "{\"objeto\":7,\"inicio\":\"2026-02-30\",\"extra\":\"x\"}";
    List<SubmissionOutcome> out =
        client.submitStatements(CONTEXT, 1, List.of(same, fresh, bad, fresh));
    assertEquals(Kind.EXISTING, out.get(0).kind());
    assertEquals(s.id(), out.get(0).receipt().get().statementId());
    assertEquals(Kind.CREATED, out.get(1).kind());
    assertEquals(Kind.REJECTED, out.get(2).kind());
    assertEquals(Kind.EXISTING, out.get(3).kind());
    assertEquals(out.get(1).receipt(), out.get(3).receipt());
  }

  @Test
  void cancelsAndReadsBack() {
    Statement s = submit();
    Statement canceled = client.cancelStatement(s.id());
    assertEquals(StatementStatus.CANCELED, canceled.status());
    assertEquals(canceled.canceledAt(), Optional.of(canceled.lastChange()));
    assertEquals(canceled, client.getStatement(s.id()));
    assertTrue(client.getStatements(CONTEXT).contains(canceled));

    var again =
        assertThrows(ZenclaveValidationException.class, () -> client.cancelStatement(s.id()));
    assertEquals(
        List.of(new ValidationError("statementAlreadyCanceled", List.of("" + s.id()))),
        again.errors());
    // Cancelada, a declaração não conta mais como existente: o mesmo payload cria outra.
    assertNotEquals(s.id(), client.submitStatement(CONTEXT, 1, s.payload()).id());
  }

  @Test
  void verifiesByCanonicalHashWithHistory() {
    Statement old = submit();
    client.cancelStatement(old.id());
    Statement current = client.submitStatement(CONTEXT, 1, old.payload());

    Verification v = client.verifyStatement(CONTEXT, old.canonicalHash());
    assertEquals(
        List.of(old.id(), current.id()), v.statements().stream().map(Statement::id).toList());
    assertEquals(current.id(), v.current().get().id());
    assertEquals(Optional.of(StatementStatus.PENDING), v.status());
    assertFalse(v.isAttested());
    assertTrue(client.verifyStatement(CONTEXT, "0".repeat(64)).isNotFound());
  }

  @Test
  void pagesChangesWithTheCursor() {
    Instant since = Instant.now();
    Statement pending = submit();
    List<Long> canceled = List.of(submit().id(), submit().id(), submit().id());
    canceled.forEach(client::cancelStatement);

    StatementChanges first = client.getStatementChanges(CONTEXT, since, null, 2);
    assertTrue(first.hasMore());
    ChangeCursor cursor = ChangeCursor.parse(first.next().get().toString());
    StatementChanges second = client.getStatementChanges(CONTEXT, since, cursor, 2);
    assertFalse(second.hasMore());

    List<StatementSummary> all = new java.util.ArrayList<>(first.changes());
    all.addAll(second.changes());
    assertEquals(canceled, all.stream().map(StatementSummary::id).toList());
    assertTrue(all.stream().allMatch(c -> c.status() == StatementStatus.CANCELED));
    assertFalse(all.stream().anyMatch(c -> c.id() == pending.id()));
    assertEquals(
        List.of(),
        client.getStatementChanges(CONTEXT, Instant.now().plusSeconds(60), null, null).changes());
  }

  @Test
  void statusByIdsAndByHashes() {
    Statement s = submit();
    List<Optional<StatementSummary>> byIds =
        client.getStatementsStatusByIds(CONTEXT, List.of(s.id(), 999_999L));
    assertEquals(s.id(), byIds.get(0).get().id());
    assertEquals(StatementStatus.PENDING, byIds.get(0).get().status());
    assertEquals(Optional.empty(), byIds.get(1));

    List<Optional<StatementSummary>> byHashes =
        client.getStatementsStatusByHashes(CONTEXT, List.of("0".repeat(64), s.canonicalHash()));
    assertEquals(Optional.empty(), byHashes.get(0));
    assertEquals(s.canonicalHash(), byHashes.get(1).get().canonicalHash());
  }

  @Test
  void theThreeReadModes() {
    Statement s = submit();
    for (ReadMode mode : ReadMode.values()) {
      try (ZenclaveClient c = client("system.pem", mode)) {
        assertEquals(s, c.getStatement(s.id()), mode.name());
        assertEquals(
            s.id(),
            c.verifyStatement(CONTEXT, s.canonicalHash()).current().get().id(),
            mode.name());
      }
    }
  }

  @Test
  void errorPaths() {
    ExternalSystemKeys.generate(dir.resolve("stranger.pem"));
    try (ZenclaveClient stranger = client("stranger.pem", ReadMode.QUERY)) {
      var denied =
          assertThrows(
              ZenclaveValidationException.class,
              () -> stranger.submitStatement(CONTEXT, 1, payload()));
      assertEquals(
          List.of(new ValidationError("externalSystemNotAuthorized", List.of())), denied.errors());
    }

    local.zenclave().setMaintenance(true);
    try {
      assertThrows(
          ZenclaveMaintenanceException.class, () -> client.submitStatement(CONTEXT, 1, payload()));
    } finally {
      local.zenclave().setMaintenance(false);
    }

    var trap = assertThrows(ZenclaveRejectedException.class, () -> client.getStatement(999_999));
    assertEquals("statementNotFound|999999", trap.canisterMessage());
  }
}
