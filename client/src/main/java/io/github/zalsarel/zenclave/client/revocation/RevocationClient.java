package io.github.zalsarel.zenclave.client.revocation;

import io.github.zalsarel.zenclave.client.internal.Calls;
import io.github.zalsarel.zenclave.client.internal.Candid;

import java.math.BigInteger;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.ic4j.agent.identity.Identity;

/**
 * Entrega de listas de revogação ao serviço: consulta o que falta e envia cada
 * lista numa sequência de updates, uma chamada por pedaço de até
 * {@value #CHUNK_BYTES} bytes, respondida com o {@code Result<DeliveryState, text>}.
 */
public final class RevocationClient implements AutoCloseable {

  /** O tamanho máximo de uma lista entregue, em bytes. */
  public static final int MAX_LIST_BYTES = 8_000_000;

  /** O tamanho de cada pedaço enviado por chamada, em bytes. */
  public static final int CHUNK_BYTES = 1_900_000;

  private final Calls calls;

  private RevocationClient(Builder b) {
    // One Calls instance serves the whole client and is released by close().
    this.calls = new Calls(b.host, b.canisterId, b.identity, b.ingressExpiry, b.callTimeout,
        b.fetchRootKey, Calls.httpClient(b.proxy, b.systemProxy));
  }

  public static Builder builder() {
    return new Builder();
  }

  /** As listas que ainda faltam entregar para o {@code subject}. */
  public List<MissingList> missing(RevocationSubject subject) {
    return toMissing(calls.query("missing", true, subjectArg(subject)));
  }

  /**
   * Entrega uma lista de revogação ao serviço, em pedaços de até
   * {@value #CHUNK_BYTES} bytes.
   *
   * @return a referência com que a lista ficou vinculada
   * @throws RevocationRefusedException bytes que o serviço recusou, com o motivo dele
   */
  public DeliveredList deliver(RevocationSubject subject, int level, byte[] list) {
    Objects.requireNonNull(list, "list");
    // Empty or oversized input is rejected before any call, so no beginDelivery is ever opened for
    // it.
    if (list.length == 0 || list.length > MAX_LIST_BYTES) {
      throw new IllegalArgumentException("Lista de " + list.length + " bytes: fora do limite.");
    }

    // The delivery id comes back as a nat, which unwrapText already turns into a Long.
    long id = (Long) unwrapText(calls.update("beginDelivery",
        beginArgs(subject, level, list.length)));

    int offset = 0;
    // O canister responde a cada pedaço com o total recebido (partial) ou com a
    // lista aceita (accepted).
    while (true) {
      // With 5,000,000 bytes the chunks are [0, 1,900,000), [1,900,000, 3,800,000) and [3,800,000,
      // 5,000,000), three calls.
      int end = Math.min(offset + CHUNK_BYTES, list.length);
      Object state = unwrapText(calls.update("deliverChunk",
          chunkArgs(id, offset, Arrays.copyOfRange(list, offset, end))));
      // The loop only ends when the canister answers accepted; any other case throws.
      Optional<Object> accepted = Candid.variantCase(state, "accepted");
      if (accepted.isPresent()) {
        return toDelivered(accepted.get());
      }
      // Here the state is still a variant, so its nat arrives as a BigInteger; longValueExact
      // throws if it does not fit in a long.
      long received = ((BigInteger) Candid
          .variantCase(state, "partial")
          .orElseThrow(() -> new IllegalStateException("Situação da entrega desconhecida."))).longValueExact();
      // The canister must hold exactly the bytes sent so far; otherwise offset would drift from
      // its count, so the delivery stops instead of resending.
      if (received != end) {
        throw new IllegalStateException("O canister recebeu " + received + " bytes; enviados " + end
            + ".");
      }
      offset = end;
    }
  }

  @Override
  public void close() {
    calls.close();
  }

  // Montagem dos argumentos e leitura das respostas, sem rede.

  static Candid.Arg subjectArg(RevocationSubject subject) {
    Objects.requireNonNull(subject, "subject");
    List<Candid.Arg> issuers = new ArrayList<>();
    for (byte[] der : subject.issuers()) {
      issuers.add(Candid.blobArg(der));
    }
    // A LinkedHashMap keeps the fields in insertion order: serial, crlUrls, issuers.
    Map<String, Candid.Arg> fields = new LinkedHashMap<>();
    fields.put("serial", Candid.natArg(subject.serial()));
    fields.put("crlUrls", Candid.vecText(subject.crlUrls()));
    fields.put("issuers", Candid.vecOf(issuers, Candid.blobType()));
    return Candid.record(fields);
  }

  /** (subject, level, expectedBytes) */
  static Object[] beginArgs(RevocationSubject subject, int level, int total) {
    // A negative level cannot be encoded as a nat, so it fails before the subject is built.
    if (level < 0) {
      throw new IllegalArgumentException("Elo negativo: " + level);
    }
    return new Object[] {subjectArg(subject), BigInteger.valueOf(level), BigInteger.valueOf(total)};
  }

  /** (id, offset, chunk) */
  static Object[] chunkArgs(long id, int offset, byte[] chunk) {
    return new Object[] {BigInteger.valueOf(id), BigInteger.valueOf(offset), Candid.blobArg(chunk)};
  }

  static List<MissingList> toMissing(Object reply) {
    return Collections.unmodifiableList(Candid.vec(reply).stream().map(
        w -> new MissingList(
        Candid.text(w, "name"),
        Candid.vec(Candid.field(w, "urls")).stream().map(u -> (String) u).collect(Collectors.toList()),
        (int) Candid.nat(w, "level"))).collect(Collectors.toList()));
  }

  static DeliveredList toDelivered(Object ref) {
    // The number is an opt nat; when absent it is stored as null in DeliveredList.
    Long number = ((Optional<?>) Candid.field(ref, "number"))
        .map(n -> ((BigInteger) n).longValueExact()).orElse(null);
    return new DeliveredList(
        Candid.text(ref, "issuer"),
        number,
        Candid.time(ref, "thisUpdate"),
        Candid.time(ref, "validUntil"));
  }

  /** O {@code Result<T, text>}: ok desembrulhado, err lançado como {@link RevocationRefusedException}. */
  static Object unwrapText(Object result) {
    Optional<Object> ok = Candid.variantCase(result, "ok");
    if (ok.isPresent()) {
      Object value = ok.get();
      // Um nat chega como BigInteger; devolve-o como Long.
      return value instanceof BigInteger ? ((BigInteger) value).longValueExact() : value;
    }
    // A reply with neither case is a protocol error, kept apart from a refusal by the service.
    String err = (String) Candid
        .variantCase(result, "err")
        .orElseThrow(() -> new IllegalStateException("Result sem ok nem err."));
    throw new RevocationRefusedException(err);
  }

  /** Construtor da {@link RevocationClient}. */
  public static final class Builder {
    /**
     * Defaults: the mainnet host, a 120 s call timeout and a 4 min ingress expiry.
     */
    private String host = "https://icp-api.io";
    private String canisterId;
    private Identity identity;
    private boolean fetchRootKey;
    private URI proxy;
    private boolean systemProxy;
    private Duration callTimeout = Duration.ofSeconds(120);
    private Duration ingressExpiry = Duration.ofMinutes(4);

    private Builder() {
    }

    /** Host da API do IC — o mainnet por padrão. */
    public Builder host(String host) {
      this.host = Objects.requireNonNull(host);
      return this;
    }

    public Builder canisterId(String canisterId) {
      this.canisterId = Objects.requireNonNull(canisterId);
      return this;
    }

    /** A identidade que assina as chamadas. */
    public Builder identity(Identity identity) {
      this.identity = Objects.requireNonNull(identity);
      return this;
    }

    /** Réplica local na porta dada — busca a root key dela. */
    public Builder local(int port) {
      // Always plain http on loopback; fetchRootKey stays on even if host() is called afterwards.
      this.host = "http://127.0.0.1:" + port;
      this.fetchRootKey = true;
      return this;
    }

    /** Proxy explícito para o host da API do IC. */
    public Builder proxy(URI proxy) {
      this.proxy = Objects.requireNonNull(proxy);
      return this;
    }

    /** Usa o proxy do sistema. */
    public Builder systemProxy() {
      this.systemProxy = true;
      return this;
    }

    public Builder callTimeout(Duration callTimeout) {
      this.callTimeout = Objects.requireNonNull(callTimeout);
      return this;
    }

    public Builder ingressExpiry(Duration ingressExpiry) {
      this.ingressExpiry = Objects.requireNonNull(ingressExpiry);
      return this;
    }

    /** Cria o cliente; {@code canisterId} e {@code identity} são obrigatórios. */
    public RevocationClient build() {
      // Only these two are required; every other setting has a default or stays off.
      Objects.requireNonNull(canisterId, "canisterId é obrigatório");
      Objects.requireNonNull(identity, "identity é obrigatória");
      return new RevocationClient(this);
    }
  }
}
