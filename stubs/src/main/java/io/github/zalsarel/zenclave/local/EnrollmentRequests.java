package io.github.zalsarel.zenclave.local;

import static io.github.zalsarel.zenclave.local.Idl.INT;
import static io.github.zalsarel.zenclave.local.Idl.NAT;
import static io.github.zalsarel.zenclave.local.Idl.TEXT;
import static io.github.zalsarel.zenclave.local.Idl.recordType;
import static io.github.zalsarel.zenclave.local.Idl.variantType;
import static io.github.zalsarel.zenclave.local.Idl.vec;

import io.github.zalsarel.zenclave.client.internal.Candid;
import io.github.zalsarel.zenclave.local.Statements.Organization;
import io.github.zalsarel.zenclave.local.Statements.Refused;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ic4j.candid.parser.IDLType;
import org.ic4j.candid.types.Type;
import org.ic4j.types.Principal;

/**
 * Stand-in: os pedidos de cadastro do canister do Zenclave local. Um pedido cadastra um principal
 * na organização; o assinador o assume com o ticket, recebe o termo no formato {@code
 * zenclave.enrollment.v1} e submete o CMS do titular, de que saem o CPF, o nome e a situação de
 * revogação segundo as listas que o canister de revogação guarda.
 */
final class EnrollmentRequests {

  static final String FORMAT = "zenclave.enrollment.v1";

  /** O CNPJ da organização local e a versão do termo. */
  static final String ORGANIZATION_CNPJ = "11222333000181";

  static final String TERM = "termo-cadastro-1";

  static final IDLType CLAIMED =
      recordType(
          "id", NAT, "organizationName", TEXT, "organizationNationalIdentifier", TEXT, "principal",
          TEXT, "language", SigningRequests.LANGUAGE, "document", TEXT, "documentSha256", TEXT,
          "documentFormat", TEXT, "signaturePolicies", vec(TEXT), "expiresAt", INT);
  static final IDLType SIGNED =
      recordType(
          "nationalIdentifier", TEXT, "name", TEXT, "revocation",
          variantType(
              "crlPending", IDLType.createType(Type.NULL), "crlGood", IDLType.createType(Type.NULL),
              "crlQualified", IDLType.createType(Type.NULL), "crlRevoked",
              IDLType.createType(Type.NULL)));

  /** Um pedido: o principal a cadastrar na organização. */
  static final class Request extends TicketedRequest {
    final Principal principal;

    Request(long id, Principal principal) {
      super(id);
      this.principal = principal;
    }
  }

  private final String canisterId;
  private final Organization organization;
  private final RevocationCanister revocation;
  private final Map<Long, Request> requests = new LinkedHashMap<>();

  EnrollmentRequests(String canisterId, Organization organization, RevocationCanister revocation) {
    this.canisterId = canisterId;
    this.organization = organization;
    this.revocation = revocation;
  }

  /** Um pedido de cadastro do principal na organização. */
  Request create(Principal principal) {
    Request r = new Request(requests.size() + 1, principal);
    requests.put(r.id, r);
    return r;
  }

  /** O termo que o titular assina: o cabeçalho do pedido, uma linha em branco e o texto. */
  private String document(Request r) {
    return String.join(
        "\n",
        FORMAT,
        "canister:" + canisterId,
        "organization:" + organization.name(),
        "organizationNationalIdentifier:" + ORGANIZATION_CNPJ,
        "enrollmentRequest:" + r.id,
        "principal:" + r.principal,
        "createdAt:" + r.createdAt,
        "enrollmentTerm:" + TERM,
        "",
        "Eu, titular do certificado com que assino este termo, peço que o principal "
            + r.principal
            + " seja cadastrado em meu nome na organização "
            + organization.name()
            + ", e respondo pelo que for assinado com ele.");
  }

  /** O endereço {@code zenclave://enroll} do pedido. */
  String url(Request r) {
    return r.url("enroll", canisterId);
  }

  byte[] call(String method, List<Object> a, Principal caller) {
    long id = ZenclaveCanister.nat(a.get(0));
    return switch (method) {
      case "claimEnrollmentRequest" ->
          TicketedRequest.claimReply(requests, id, caller, (String) a.get(1), CLAIMED, this::claimed);
      case "submitEnrollmentRequest" ->
          ZenclaveCanister.result(SIGNED, () -> submit(TicketedRequest.find(requests, id, caller), a.get(1)));
      case "cancelEnrollmentRequest" -> TicketedRequest.cancelReply(requests, id, caller);
      default -> throw new Trap("Método desconhecido: " + method);
    };
  }

  private Object claimed(Request r) {
    return Idl.record(
        "id", Idl.nat(r.id),
        "organizationName", organization.name(),
        "organizationNationalIdentifier", ORGANIZATION_CNPJ,
        "principal", r.principal.toString(),
        "language", Idl.variant("ptbr", null),
        "document", document(r),
        "documentSha256", Statements.sha256Hex(document(r)),
        "documentFormat", FORMAT,
        "signaturePolicies", CmsCheck.POLICIES.toArray(),
        "expiresAt", Idl.time(r.expiresAt));
  }

  /** Confere o CMS sobre o termo; o titular precisa de CPF. O pedido se encerra. */
  private Object submit(Request r, Object submission) {
    CmsCheck.Signer signer = CmsCheck.verify(document(r), Candid.text(submission, "cms"));
    String cpf = signer.cpf().orElseThrow(() -> new Refused("certificateWithoutCpf"));
    String state =
        signer.issuer().map(i -> revocation.revocationState(signer.certificate(), i)).orElse("crlPending");
    r.closed = true;
    return Idl.record(
        "nationalIdentifier", cpf,
        "name", signer.name(),
        "revocation", Idl.variant(state, null));
  }
}
