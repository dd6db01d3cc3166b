/*
 * Gives a signer typed access to the canister's signing-request methods. The Builder collects
 * host, canister id, identity, proxy and timeouts, and the constructor turns them into one Calls
 * object that every public method shares until close releases it. claim, submit and cancel go
 * through update calls; documents and translations go through queries. The static *Args methods
 * encode Java values as positional Candid arguments, and the static to* methods decode replies
 * into this package's value types. documents follows pages until none remains, and submit pairs
 * each reply outcome with the submitted item at the same index.
 */
package io.github.zalsarel.zenclave.client.signing;

import io.github.zalsarel.zenclave.client.ZenclaveValidationException;
import io.github.zalsarel.zenclave.client.internal.Calls;
import io.github.zalsarel.zenclave.client.internal.Candid;

import java.math.BigInteger;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.ic4j.agent.identity.Identity;
import org.ic4j.candid.parser.IDLType;

/**
 * Cliente dos pedidos de assinatura no canister, pelo lado do assinatário.
 */
public final class SigningRequestClient implements AutoCloseable {

  private final Calls calls;

  /** Principal do chamador. */
  private final String principal;

  private SigningRequestClient(Builder b) {
    // The principal is read from the identity once, here, so principal() makes no call.
    this.principal = b.identity.sender().toString();
    this.calls = new Calls(b.host, b.canisterId, b.identity, b.ingressExpiry,
        b.callTimeout, b.fetchRootKey, Calls.httpClient(b.proxy, b.systemProxy));
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Principal do chamador. */
  public String principal() {
    return principal;
  }

  /**
   * Bloqueia um pedido para este assinatário.
   */
  public ClaimedRequest claim(long requestId, String ticket, String signerVersion) {
    // The arguments are built before the update call, so a null ticket or a negative id fails
    // locally and nothing is sent.
    return toClaimed(Calls.unwrapResult(calls.update(
        "claimSigningRequest", claimArgs(requestId, ticket, signerVersion))));
  }

  /**
   * Monta os argumentos do claim. {@code ticket} é obrigatório; {@code signerVersion}
   * é opcional.
   */
  static Object[] claimArgs(long requestId, String ticket, String signerVersion) {
    Objects.requireNonNull(ticket, "ticket");
    // Array order is the argument order: nat id, text ticket, then an optional text; a null
    // signerVersion becomes an empty opt rather than a text value.
    return new Object[] {
        natArg(requestId),
        ticket,
        Candid.opt(signerVersion == null ? null : Candid.textArg(signerVersion), Candid.textType()),
    };
  }

  /**
   * Busca os documentos de um pedido, em uma página ou mais.
   */
  public List<SigningDocument> documents(long requestId) {
    List<SigningDocument> all = new ArrayList<>();
    // Paging starts at 0, and each reply's next value becomes the following from. For example,
    // replies with next 50 and then none cause two queries, from 0 and then from 50, and return
    // both pages' items in order.
    long from = 0;
    while (true) {
      Object page = Calls.unwrapResult(
          calls.query("getSigningRequestDocuments", true, natArg(requestId), natArg(from)));
      all.addAll(toDocuments(page));
      // Segue a paginação até não haver próxima página.
      Optional<Long> next = nextOf(page);
      if (!next.isPresent()) {
        return Collections.unmodifiableList(all);
      }
      from = next.get();
    }
  }

  /**
   * Submete as assinaturas.
   *
   * <p>Cada item recebe um desfecho na mesma ordem da entrada. {@code ocspBase64} é
   * opcional.
   */
  public List<ItemOutcome> submit(long requestId, List<SubmittedItem> items, String ocspBase64) {
    // The submitted items are passed on as well, because the outcomes carry no statement id of
    // their own and are matched to items by position.
    return toOutcomes(items,
        Calls.unwrapResult(calls.update("submitSigningRequest", submitArgs(requestId, items, ocspBase64))));
  }

  /**
   * Monta os argumentos do submit.
   */
  static Object[] submitArgs(long requestId, List<SubmittedItem> items, String ocspBase64) {
    Objects.requireNonNull(items, "items");
    List<Candid.Arg> encoded = new ArrayList<>(items.size());
    // The index goes into the null message, so a null third element fails as items[2].
    for (int i = 0; i < items.size(); i++) {
      SubmittedItem item = Objects.requireNonNull(items.get(i), "items[" + i + "]");
      // LinkedHashMap keeps the record fields in insertion order: statementId, then cms.
      Map<String, Candid.Arg> fields = new LinkedHashMap<>();
      fields.put("statementId", Candid.natArg(natArg(item.statementId())));
      fields.put("cms", Candid.textArg(item.cmsBase64()));
      encoded.add(Candid.record(fields));
    }
    Map<String, Candid.Arg> submission = new LinkedHashMap<>();
    // The element type is given explicitly rather than read from the elements, so an empty items
    // list still has a type.
    submission.put("items", Candid.vecOf(encoded, ITEM_TYPE));
    submission.put("ocsp",
        Candid.opt(ocspBase64 == null ? null : Candid.textArg(ocspBase64), Candid.textType()));
    // requestId goes through natArg, so a negative value throws IllegalArgumentException before
    // the call.
    return new Object[] {natArg(requestId), Candid.record(submission)};
  }

  /** Cancela o pedido. */
  public void cancel(long requestId) {
    Calls.unwrapResult(calls.update("cancelSigningRequest", natArg(requestId)));
  }

  /**
   * Dicionário de textos do backend, no idioma pedido.
   */
  public Map<String, String> translations(Language language) {
    Objects.requireNonNull(language, "language");
    // This reply is not passed through unwrapResult; it is read directly as a vector of text
    // pairs. If a key appears twice, the later pair overwrites the earlier one in the map.
    Object reply = calls.query("getTranslationsFor", true, Candid.variantUnit(language.candidCase()));
    Map<String, String> out = new LinkedHashMap<>();
    for (Object pair : Candid.vec(reply)) {
      out.put((String) Candid.tupleItem(pair, 0), (String) Candid.tupleItem(pair, 1));
    }
    return Collections.unmodifiableMap(out);
  }

  @Override
  public void close() {
    calls.close();
  }

  // --- construção de argumentos ----------------------------------------------

  private static BigInteger natArg(long value) {
    // Candid nat is unsigned, so negatives are rejected rather than encoded; -1 throws, while 0
    // becomes BigInteger.ZERO.
    if (value < 0) {
      throw new IllegalArgumentException("Número negativo: " + value);
    }
    return BigInteger.valueOf(value);
  }

  // --- leitura das respostas (pedido, página de documentos, desfechos) ---------

  static ClaimedRequest toClaimed(Object r) {
    // Only the variant names en and ptbr are accepted; any other case ends in
    // IllegalStateException.
    Language language = Candid.variantName(Candid.field(r, "language"), "en", "ptbr")
        .map(name -> name.equals("en") ? Language.EN : Language.PTBR)
        .orElseThrow(() -> new IllegalStateException("Idioma desconhecido no pedido."));
    List<String> policies = Candid.vec(Candid.field(r, "signaturePolicies")).stream()
        .map(p -> (String) p).collect(Collectors.toList());
    return new ClaimedRequest(
        Candid.nat(r, "id"),
        Candid.text(r, "organizationName"),
        Candid.text(r, "signingContextCode"),
        Candid.text(r, "signingContextName"),
        Candid.text(r, "signingRoleName"),
        Candid.text(r, "requesterName"),
        Candid.text(r, "requesterCpf"),
        language,
        (int) Candid.nat(r, "itemCount"),
        Candid.text(r, "documentFormat"),
        policies,
        Candid.time(r, "expiresAt"));
  }

  static List<SigningDocument> toDocuments(Object page) {
    return Candid.vec(Candid.field(page, "items")).stream()
        .map(SigningRequestClient::toDocument).collect(Collectors.toList());
  }

  static Optional<Long> nextOf(Object page) {
    // next is an optional nat; longValueExact throws ArithmeticException if the value does not fit
    // in a long.
    return ((Optional<?>) Candid.field(page, "next"))
        .map(n -> ((BigInteger) n).longValueExact());
  }

  private static SigningDocument toDocument(Object item) {
    long statementId = Candid.nat(item, "statementId");
    String document = Candid.text(item, "document");
    String sha256 = Candid.text(item, "documentSha256");

    Object rendering = Candid.field(item, "rendering");
    // The rendering variant is tested for the fields case first and then for unavailable. A
    // variant with neither case throws, naming the statement id.
    Optional<Object> fields = Candid.variantCase(rendering, "fields");
    if (fields.isPresent()) {
      return SigningDocument.rendered(statementId, document, sha256,
          Candid.vec(fields.get()).stream()
              .map(SigningRequestClient::toField).collect(Collectors.toList()));
    }
    String reason = (String) Candid.variantCase(rendering, "unavailable")
        .orElseThrow(() -> new IllegalStateException("Renderização desconhecida no item " + statementId + "."));
    return SigningDocument.unavailable(statementId, document, sha256, reason);
  }

  private static RenderedField toField(Object f) {
    return new RenderedField(
        Candid.text(f, "key"),
        Candid.text(f, "title"),
        Candid.text(f, "description"),
        Candid.bool(f, "required"),
        Candid.text(f, "format"),
        Candid.optText(f, "value").orElse(null),
        Candid.optText(f, "display").orElse(null));
  }

  static List<ItemOutcome> toOutcomes(List<SubmittedItem> items, Object reply) {
    List<Object> outcomes = Candid.vec(reply);
    // Counts are compared before any pairing. For example, 3 submitted items and 2 outcomes throw,
    // and no partial list is returned.
    if (outcomes.size() != items.size()) {
      throw new IllegalStateException("Desfechos (" + outcomes.size()
          + ") não batem com os itens enviados (" + items.size() + ").");
    }
    List<ItemOutcome> out = new ArrayList<>(outcomes.size());
    for (int i = 0; i < outcomes.size(); i++) {
      // The statement id comes from the submitted item at index i, not from the reply.
      long statementId = items.get(i).statementId();
      Object variant = outcomes.get(i);
      Optional<Object> signed = Candid.variantCase(variant, "signed");
      if (signed.isPresent()) {
        out.add(ItemOutcome.signed(
            statementId,
            Candid.nat(signed.get(), "signatureId"),
            Candid.bool(signed.get(), "attested")));
      } else {
        // An outcome that is neither signed nor rejected throws for that item, and no list is
        // returned.
        Object rejected = Candid.variantCase(variant, "rejected")
            .orElseThrow(() -> new IllegalStateException("Desfecho desconhecido no item " + statementId + "."));
        // Each rejection entry is a text that ValidationError.parse turns into one error.
        out.add(ItemOutcome.rejected(statementId,
            Candid.vec(rejected).stream()
                .map(e -> ZenclaveValidationException.ValidationError.parse((String) e))
                .collect(Collectors.toList())));
      }
    }
    return Collections.unmodifiableList(out);
  }

  /** Tipo Candid de um item do submit: o id do enunciado e o envelope CMS. */
  private static final IDLType ITEM_TYPE = Candid.recordType(recordFields());

  private static Map<String, IDLType> recordFields() {
    Map<String, IDLType> item = new LinkedHashMap<>();
    item.put("statementId", Candid.natType());
    item.put("cms", Candid.textType());
    return item;
  }

  // -----------------------------------------------------------------
  // Builder
  // -----------------------------------------------------------------

  /** Configura um {@link SigningRequestClient}. */
  public static final class Builder {

    /**
     * This is the default host. local() replaces it with a loopback address, and host() replaces
     * it with any given address.
     */
    private String host = "https://icp-api.io";
    private String canisterId;
    private Identity identity;
    private boolean fetchRootKey;
    private URI proxy;
    private boolean systemProxy;
    /**
     * Defaults: 120 seconds per call and a 4-minute ingress expiry window.
     */
    private Duration callTimeout = Duration.ofSeconds(120);
    private Duration ingressExpiry = Duration.ofMinutes(4);

    private Builder() {}

    public Builder host(String host) {
      this.host = Objects.requireNonNull(host);
      return this;
    }

    public Builder canisterId(String canisterId) {
      this.canisterId = Objects.requireNonNull(canisterId);
      return this;
    }

    public Builder identity(Identity identity) {
      this.identity = Objects.requireNonNull(identity);
      return this;
    }

    /**
     * Endereça uma réplica local na porta dada e habilita o {@code fetchRootKey}.
     */
    public Builder local(int port) {
      this.host = "http://127.0.0.1:" + port;
      // fetchRootKey is only ever set to true, by this method, so it stays on even if host() is
      // called afterwards.
      this.fetchRootKey = true;
      return this;
    }

    /** Fixa um proxy explícito. */
    public Builder proxy(URI proxy) {
      this.proxy = Objects.requireNonNull(proxy);
      return this;
    }

    /** Usa o proxy do sistema. */
    public Builder systemProxy() {
      this.systemProxy = true;
      return this;
    }

    /** Tempo máximo de uma chamada. Padrão: 2 min. */
    public Builder callTimeout(Duration callTimeout) {
      this.callTimeout = Objects.requireNonNull(callTimeout);
      return this;
    }

    /** Janela de expiração das mensagens de ingress. Padrão: 4 min. */
    public Builder ingressExpiry(Duration ingressExpiry) {
      this.ingressExpiry = Objects.requireNonNull(ingressExpiry);
      return this;
    }

    /** Constrói o cliente. */
    public SigningRequestClient build() {
      // Only canisterId and identity lack defaults, so build checks them before creating Calls.
      Objects.requireNonNull(canisterId, "canisterId é obrigatório");
      Objects.requireNonNull(identity, "identity é obrigatória");
      return new SigningRequestClient(this);
    }
  }
}
