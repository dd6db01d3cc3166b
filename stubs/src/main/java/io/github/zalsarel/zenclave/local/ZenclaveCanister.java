package io.github.zalsarel.zenclave.local;

import static io.github.zalsarel.zenclave.local.Idl.BOOL;
import static io.github.zalsarel.zenclave.local.Idl.INT;
import static io.github.zalsarel.zenclave.local.Idl.NAT;
import static io.github.zalsarel.zenclave.local.Idl.TEXT;
import static io.github.zalsarel.zenclave.local.Idl.opt;
import static io.github.zalsarel.zenclave.local.Idl.recordType;
import static io.github.zalsarel.zenclave.local.Idl.vec;

import io.github.zalsarel.zenclave.client.internal.Candid;
import io.github.zalsarel.zenclave.local.Statements.Context;
import io.github.zalsarel.zenclave.local.Statements.ExternalSystem;
import io.github.zalsarel.zenclave.local.Statements.Refused;
import io.github.zalsarel.zenclave.local.Statements.Statement;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.ic4j.candid.parser.IDLType;
import org.ic4j.candid.types.Label;
import org.ic4j.types.Principal;

/**
 * Stand-in: o canister do Zenclave (declarações, pedidos de assinatura e de cadastro, traduções).
 */
public final class ZenclaveCanister implements Canister {

  static final IDLType STATEMENT =
      recordType(
          "id", NAT,
          "organizationId", NAT,
          "signingContextId", NAT,
          "payloadSchemaId", NAT,
          "payloadSchemaVersion", NAT,
          "sourceId", NAT,
          "payload", TEXT,
          "canonicalForm", TEXT,
          "canonicalHash", TEXT,
          "schemaHash", TEXT,
          "submittedAt", INT,
          "canceledAt", opt(INT),
          "attestedAt", opt(INT),
          "requirementsSnapshot", vec(Idl.tupleType(TEXT, NAT)),
          "lastChange", INT);
  static final IDLType SUMMARY =
      recordType(
          "id", NAT,
          "canonicalHash", TEXT,
          "payloadSchemaVersion", NAT,
          "attestedAt", opt(INT),
          "canceledAt", opt(INT));
  static final IDLType RECEIPT =
      recordType("id", NAT, "canonicalHash", TEXT, "payloadSchemaVersion", NAT);
  static final IDLType OUTCOME =
      Idl.variantType("created", RECEIPT, "existing", RECEIPT, "rejected", vec(TEXT));
  static final IDLType CURSOR = recordType("at", INT, "id", NAT);
  static final IDLType CHANGES =
      recordType("changes", vec(SUMMARY), "next", opt(CURSOR), "hasMore", BOOL);
  static final IDLType ACCESS =
      recordType(
          "externalSystemId", NAT,
          "externalSystemName", TEXT,
          "organizationId", NAT,
          "organizationName", TEXT,
          "organizationActive", BOOL,
          "signingContextId", NAT,
          "signingContextCode", TEXT,
          "signingContextName", TEXT,
          "canSubmit", BOOL,
          "canConsult", BOOL,
          "activePayloadSchemaVersions", vec(NAT));

  /** Página padrão do feed de mudanças, quando o pedido não traz limite. */
  static final int DEFAULT_CHANGES_LIMIT = 100;

  final Statements statements = new Statements();
  final SigningRequests signing;
  final EnrollmentRequests enrollment;

  ZenclaveCanister(String canisterId, RevocationCanister revocation) {
    this.signing = new SigningRequests(canisterId, statements);
    this.enrollment = new EnrollmentRequests(canisterId, statements.organization, revocation);
  }

  /** Registra o sistema externo do principal (submete e consulta); devolve o seu id. */
  public synchronized long registerExternalSystem(Principal principal) {
    return statements.register(principal).id();
  }

  /**
   * Liga ou desliga o modo de manutenção: as escritas são recusadas com {@code daoMaintenanceMode}.
   */
  public synchronized void setMaintenance(boolean on) {
    statements.maintenance(on);
  }

  @Override
  public synchronized byte[] call(String method, byte[] arg, Principal caller, boolean update) {
    List<Object> a = Idl.args(arg);
    try {
      return switch (method) {
        case "getMyExternalSystemAccess" ->
            Idl.reply(
                vec(ACCESS),
                statements.system(caller).map(s -> new Object[] {access(s)}).orElse(new Object[0]));
        case "submitStatement" -> result(STATEMENT, () -> submitStatement(caller, a));
        case "submitStatements" -> result(vec(OUTCOME), () -> submitStatements(caller, a));
        case "cancelStatement" ->
            result(
                STATEMENT,
                () -> {
                  Statement s = statements.statement(caller, nat(a.get(0)), nat(a.get(1)), true);
                  statements.cancel(s);
                  return statement(s);
                });
        case "getStatements" ->
            Idl.reply(vec(STATEMENT), statements(statements.inContext(readable(caller, a))));
        case "getStatement" ->
            Idl.reply(
                STATEMENT,
                statement(statements.statement(caller, nat(a.get(0)), nat(a.get(1)), false)));
        case "verifyStatement" ->
            Idl.reply(
                vec(STATEMENT),
                statements(statements.byHash(readable(caller, a), (String) a.get(2))));
        case "getStatementChanges" -> Idl.reply(CHANGES, changes(caller, a));
        case "getStatementsStatus" -> result(vec(opt(SUMMARY)), () -> status(caller, a));
        case "claimSigningRequest", "getSigningRequestDocuments", "submitSigningRequest",
            "cancelSigningRequest" -> signing.call(method, a, caller);
        case "claimEnrollmentRequest", "submitEnrollmentRequest", "cancelEnrollmentRequest" ->
            enrollment.call(method, a, caller);
        case "getTranslationsFor" -> Translations.reply(a.get(0));
        default -> throw new Trap("Método desconhecido: " + method);
      };
    } catch (Refused e) {
      // Sem Result na resposta, a recusa vira trap com as mesmas chaves.
      throw new Trap(e.getMessage());
    }
  }

  /** Um {@code Result}: a recusa vira {@code err} com as suas chaves. */
  static byte[] result(IDLType ok, Supplier<Object> work) {
    Object value;
    try {
      value = Idl.ok(work.get());
    } catch (Refused e) {
      value = Idl.err(e.errors);
    }
    return Idl.reply(Idl.result(ok), value);
  }

  /** O contexto dos argumentos (org, código), se quem chama pode consultá-lo. */
  private Context readable(Principal caller, List<Object> a) {
    return statements.authorize(caller, nat(a.get(0)), (String) a.get(1), false);
  }

  private Object submitStatement(Principal caller, List<Object> a) {
    Context c = statements.authorize(caller, nat(a.get(0)), (String) a.get(1), true);
    statements.checkVersion(c, nat(a.get(2)));
    return statement(
        statements.submit(c, statements.system(caller).get(), (String) a.get(3)).statement());
  }

  private Object submitStatements(Principal caller, List<Object> a) {
    Context c = statements.authorize(caller, nat(a.get(0)), (String) a.get(1), true);
    statements.checkVersion(c, nat(a.get(2)));
    ExternalSystem source = statements.system(caller).get();
    List<Object> outcomes = new ArrayList<>();
    for (Object payload : Candid.vec(a.get(3))) {
      try {
        Statements.Submitted done = statements.submit(c, source, (String) payload);
        Statement s = done.statement();
        outcomes.add(
            Idl.variant(
                done.existing() ? "existing" : "created",
                Idl.record(
                    "id", Idl.nat(s.id),
                    "canonicalHash", s.canonicalHash,
                    "payloadSchemaVersion", Idl.nat(c.schema().version()))));
      } catch (Refused e) {
        outcomes.add(Idl.variant("rejected", e.errors.toArray(new String[0])));
      }
    }
    return outcomes.toArray();
  }

  /**
   * O feed de mudanças em ordem (instante, id), depois de {@code since} e do cursor, até o limite.
   */
  private Object changes(Principal caller, List<Object> a) {
    Context c = readable(caller, a);
    Instant since = Idl.instant((BigInteger) a.get(2));
    Optional<?> cursor = (Optional<?>) a.get(3);
    Instant afterAt = cursor.map(k -> Idl.instant((BigInteger) Candid.field(k, "at"))).orElse(null);
    long afterId = cursor.map(k -> nat(Candid.field(k, "id"))).orElse(0L);
    int limit = ((Optional<?>) a.get(4)).map(n -> (int) nat(n)).orElse(DEFAULT_CHANGES_LIMIT);
    List<Statement> all = statements.changes(c, since, afterAt, afterId);
    List<Statement> page = all.subList(0, Math.min(limit, all.size()));
    Optional<Object> next =
        page.isEmpty()
            ? cursor.map(k -> k)
            : Optional.of(
                Idl.record(
                    "at", Idl.time(page.get(page.size() - 1).changedAt().get()),
                    "id", Idl.nat(page.get(page.size() - 1).id)));
    return Idl.record(
        "changes", page.stream().map(ZenclaveCanister::summary).toArray(),
        "next", next,
        "hasMore", all.size() > page.size());
  }

  /** Status por ids ou por hashes: um {@code opt} por entrada, na ordem pedida. */
  private Object status(Principal caller, List<Object> a) {
    Context c = readable(caller, a);
    Optional<Object> ids = Candid.variantCase(a.get(2), "ids");
    List<Object> out = new ArrayList<>();
    if (ids.isPresent()) {
      for (Object id : Candid.vec(ids.get())) {
        Statement s = statements.statement(nat(id));
        out.add(Optional.ofNullable(s != null && s.context == c ? summary(s) : null));
      }
    } else {
      for (Object hash : Candid.vec(Candid.variantCase(a.get(2), "hashes").get())) {
        out.add(statements.currentByHash(c, (String) hash).map(ZenclaveCanister::summary));
      }
    }
    return out.toArray();
  }

  /** O acesso do sistema externo: o único contexto, com as suas permissões. */
  private Object access(ExternalSystem s) {
    Context c = statements.context;
    return Idl.record(
        "externalSystemId", Idl.nat(s.id()),
        "externalSystemName", s.name(),
        "organizationId", Idl.nat(c.organization().id()),
        "organizationName", c.organization().name(),
        "organizationActive", c.organization().active(),
        "signingContextId", Idl.nat(c.id()),
        "signingContextCode", c.code(),
        "signingContextName", c.name(),
        "canSubmit", s.canSubmit(),
        "canConsult", s.canConsult(),
        "activePayloadSchemaVersions", new Object[] {Idl.nat(c.schema().version())});
  }

  private Object[] statements(List<Statement> list) {
    return list.stream().map(ZenclaveCanister::statement).toArray();
  }

  static Map<Label, Object> statement(Statement s) {
    Context c = s.context;
    return Idl.record(
        "id", Idl.nat(s.id),
        "organizationId", Idl.nat(c.organization().id()),
        "signingContextId", Idl.nat(c.id()),
        "payloadSchemaId", Idl.nat(c.schema().id()),
        "payloadSchemaVersion", Idl.nat(c.schema().version()),
        "sourceId", Idl.nat(s.sourceId),
        "payload", s.payload,
        "canonicalForm", s.canonicalForm,
        "canonicalHash", s.canonicalHash,
        "schemaHash", c.schema().hash(),
        "submittedAt", Idl.time(s.submittedAt),
        "canceledAt", Optional.ofNullable(s.canceledAt).map(Idl::time),
        "attestedAt", Optional.ofNullable(s.attestedAt).map(Idl::time),
        "requirementsSnapshot", new Object[] {Idl.tuple(c.role(), Idl.nat(c.quantity()))},
        "lastChange", Idl.time(s.lastChange));
  }

  static Map<Label, Object> summary(Statement s) {
    return Idl.record(
        "id", Idl.nat(s.id),
        "canonicalHash", s.canonicalHash,
        "payloadSchemaVersion", Idl.nat(s.context.schema().version()),
        "attestedAt", Optional.ofNullable(s.attestedAt).map(Idl::time),
        "canceledAt", Optional.ofNullable(s.canceledAt).map(Idl::time));
  }

  static long nat(Object value) {
    return ((BigInteger) value).longValueExact();
  }
}
