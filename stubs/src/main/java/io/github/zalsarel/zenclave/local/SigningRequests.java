package io.github.zalsarel.zenclave.local;

import static io.github.zalsarel.zenclave.local.Idl.BOOL;
import static io.github.zalsarel.zenclave.local.Idl.INT;
import static io.github.zalsarel.zenclave.local.Idl.NAT;
import static io.github.zalsarel.zenclave.local.Idl.TEXT;
import static io.github.zalsarel.zenclave.local.Idl.opt;
import static io.github.zalsarel.zenclave.local.Idl.recordType;
import static io.github.zalsarel.zenclave.local.Idl.variantType;
import static io.github.zalsarel.zenclave.local.Idl.vec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.zalsarel.zenclave.client.internal.Candid;
import io.github.zalsarel.zenclave.local.Statements.Context;
import io.github.zalsarel.zenclave.local.Statements.Field;
import io.github.zalsarel.zenclave.local.Statements.Refused;
import io.github.zalsarel.zenclave.local.Statements.Statement;
import io.github.zalsarel.zenclave.signer.CertificateCpf;

import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.ic4j.candid.parser.IDLType;
import org.ic4j.candid.types.Type;
import org.ic4j.types.Principal;

/**
 * Stand-in: os pedidos de assinatura do canister do Zenclave local. Um pedido junta as declarações
 * pendentes do contexto para quem as assina (nome e CPF); o assinador o assume com o ticket, lê os
 * documentos no formato {@code zenclave.statement.v1} em páginas, e submete um CMS por declaração,
 * que é conferido e, cumprido o requisito do contexto, atesta a declaração.
 */
final class SigningRequests {

  /** Página pequena, para a paginação do cliente correr. */
  static final int PAGE = 2;

  static final String FORMAT = "zenclave.statement.v1";

  static final IDLType LANGUAGE =
      variantType("en", IDLType.createType(Type.NULL), "ptbr", IDLType.createType(Type.NULL));
  static final IDLType CLAIMED =
      recordType(
          "id", NAT, "organizationName", TEXT, "signingContextCode", TEXT, "signingContextName",
          TEXT, "signingRoleName", TEXT, "requesterName", TEXT, "requesterCpf", TEXT, "language",
          LANGUAGE, "itemCount", NAT, "documentFormat", TEXT, "signaturePolicies", vec(TEXT),
          "expiresAt", INT);
  static final IDLType FIELD =
      recordType(
          "key", TEXT, "title", TEXT, "description", TEXT, "required", BOOL, "format", TEXT,
          "value", opt(TEXT), "display", opt(TEXT));
  static final IDLType DOCUMENT =
      recordType(
          "statementId", NAT, "document", TEXT, "documentSha256", TEXT, "rendering",
          variantType("fields", vec(FIELD), "unavailable", TEXT));
  static final IDLType PAGE_TYPE = recordType("items", vec(DOCUMENT), "next", opt(NAT));
  static final IDLType OUTCOME =
      variantType(
          "signed", recordType("signatureId", NAT, "attested", BOOL), "rejected", vec(TEXT));

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final DateTimeFormatter BR_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

  /** Um pedido: as declarações, na ordem, para quem assina. */
  static final class Request extends TicketedRequest {
    final String requesterName;
    final String requesterCpf;
    final List<Statement> items;

    Request(long id, String requesterName, String requesterCpf, List<Statement> items) {
      super(id);
      this.requesterName = requesterName;
      this.requesterCpf = requesterCpf;
      this.items = items;
    }
  }

  /** Uma assinatura aceita de uma declaração, pelo papel do contexto. */
  record Signature(long id, long statementId, String role) {}

  private final String canisterId;
  private final Statements statements;
  private final Map<Long, Request> requests = new LinkedHashMap<>();
  private final List<Signature> signatures = new ArrayList<>();

  SigningRequests(String canisterId, Statements statements) {
    this.canisterId = canisterId;
    this.statements = statements;
  }

  /** Um pedido para a pessoa sobre as declarações pendentes que não estão em outro pedido aberto. */
  Request create(String cpf, String name) {
    if (!CertificateCpf.isValid(cpf)) {
      throw new IllegalArgumentException("CPF inválido: " + cpf + ".");
    }
    List<Statement> free =
        statements.pending(statements.context).stream()
            .filter(
                s ->
                    requests.values().stream()
                        .noneMatch(r -> r.open() && r.items.contains(s)))
            .toList();
    if (free.isEmpty()) {
      throw new IllegalArgumentException("Não há declarações pendentes fora de outro pedido aberto.");
    }
    Request r = new Request(requests.size() + 1, name, cpf, free);
    requests.put(r.id, r);
    return r;
  }

  /** O endereço {@code zenclave://sign} do pedido. */
  String url(Request r) {
    return r.url("sign", canisterId);
  }

  byte[] call(String method, List<Object> a, Principal caller) {
    long id = ZenclaveCanister.nat(a.get(0));
    return switch (method) {
      case "claimSigningRequest" ->
          TicketedRequest.claimReply(requests, id, caller, (String) a.get(1), CLAIMED, this::claimed);
      case "getSigningRequestDocuments" ->
          ZenclaveCanister.result(
              PAGE_TYPE, () -> page(TicketedRequest.find(requests, id, caller), (int) ZenclaveCanister.nat(a.get(1))));
      case "submitSigningRequest" ->
          ZenclaveCanister.result(vec(OUTCOME), () -> submit(TicketedRequest.find(requests, id, caller), a.get(1)));
      case "cancelSigningRequest" -> TicketedRequest.cancelReply(requests, id, caller);
      default -> throw new Trap("Método desconhecido: " + method);
    };
  }

  private Object claimed(Request r) {
    Context c = statements.context;
    return Idl.record(
        "id", Idl.nat(r.id),
        "organizationName", c.organization().name(),
        "signingContextCode", c.code(),
        "signingContextName", c.name(),
        "signingRoleName", c.role(),
        "requesterName", r.requesterName,
        "requesterCpf", r.requesterCpf,
        "language", Idl.variant("ptbr", null),
        "itemCount", Idl.nat(r.items.size()),
        "documentFormat", FORMAT,
        "signaturePolicies", CmsCheck.POLICIES.toArray(),
        "expiresAt", Idl.time(r.expiresAt));
  }

  /** Os documentos a partir de {@code from}, uma página por vez. */
  private Object page(Request r, int from) {
    List<Object> items = new ArrayList<>();
    int to = Math.min(r.items.size(), from + PAGE);
    for (int i = from; i < to; i++) {
      Statement s = r.items.get(i);
      String document = document(r, s);
      items.add(
          Idl.record(
              "statementId", Idl.nat(s.id),
              "document", document,
              "documentSha256", Statements.sha256Hex(document),
              "rendering", Idl.variant("fields", fields(s))));
    }
    return Idl.record(
        "items", items.toArray(),
        "next", to < r.items.size() ? Optional.of(Idl.nat(to)) : Optional.empty());
  }

  /** O documento que se assina: o cabeçalho do pedido, uma linha em branco e a forma canônica. */
  private String document(Request r, Statement s) {
    Context c = s.context;
    return String.join(
            "\n",
            FORMAT,
            "canister:" + canisterId,
            "organization:" + c.organization().name(),
            "signingContext:" + c.name(),
            "signingContextCode:" + c.code(),
            "statement:" + s.id,
            "payloadSchema:" + c.schema().id(),
            "payloadSchemaVersion:" + c.schema().version(),
            "schemaHash:" + c.schema().hash(),
            "canonicalHash:" + s.canonicalHash,
            "signingAuthorization:" + r.id,
            "signingRole:" + c.role(),
            "signer:" + r.requesterCpf)
        + "\n\n"
        + s.canonicalForm;
  }

  /** Os campos do schema com o valor da forma canônica; a data aparece como dd/MM/aaaa. */
  private static Object[] fields(Statement s) {
    JsonNode canonical;
    try {
      canonical = JSON.readTree(s.canonicalForm);
    } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
    List<Object> out = new ArrayList<>();
    for (Field f : s.context.schema().fields()) {
      Optional<String> value = Optional.ofNullable(canonical.get(f.key())).map(JsonNode::asText);
      Optional<String> display =
          value.map(v -> f.format().equals("date") ? LocalDate.parse(v).format(BR_DATE) : v);
      out.add(
          Idl.record(
              "key", f.key(),
              "title", f.title(),
              "description", f.description(),
              "required", f.required(),
              "format", f.format(),
              "value", value,
              "display", display));
    }
    return out.toArray();
  }

  /**
   * Confere cada item e responde um desfecho por item, na ordem; o pedido se encerra. Cumprido o
   * requisito (as assinaturas do papel do contexto), a declaração é atestada.
   */
  private Object submit(Request r, Object submission) {
    List<Object> outcomes = new ArrayList<>();
    for (Object item : Candid.vec(Candid.field(submission, "items"))) {
      long statementId = Candid.nat(item, "statementId");
      try {
        Statement s =
            r.items.stream()
                .filter(x -> x.id == statementId)
                .findFirst()
                .orElseThrow(() -> new Refused("statementNotInRequest|" + statementId));
        if (!s.pending()) {
          throw new Refused("statementNotPending|" + statementId);
        }
        CmsCheck.Signer signer = CmsCheck.verify(document(r, s), Candid.text(item, "cms"));
        String cpf = signer.cpf().orElse("-");
        if (!cpf.equals(r.requesterCpf)) {
          throw new Refused("signerCpfMismatch|" + cpf);
        }
        Context c = s.context;
        Signature signature = new Signature(signatures.size() + 1, s.id, c.role());
        signatures.add(signature);
        long count =
            signatures.stream().filter(x -> x.statementId() == s.id && x.role().equals(c.role())).count();
        if (count >= c.quantity()) {
          s.attest(Instant.now());
        }
        outcomes.add(
            Idl.variant(
                "signed",
                Idl.record("signatureId", Idl.nat(signature.id()), "attested", s.attestedAt != null)));
      } catch (Refused e) {
        outcomes.add(Idl.variant("rejected", e.errors.toArray(new String[0])));
      }
    }
    r.closed = true;
    return outcomes.toArray();
  }
}
