package io.github.zalsarel.zenclave.client.enrollment;

import io.github.zalsarel.zenclave.client.internal.Calls;
import io.github.zalsarel.zenclave.client.internal.Candid;
import io.github.zalsarel.zenclave.client.signing.Language;

import java.math.BigInteger;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.ic4j.agent.identity.Identity;

/**
 * Cliente do fluxo de matrícula contra o canister {@code enrollment_request}.
 *
 * <p>Instancie via {@link #builder()}. Use {@link #principal()} para descobrir
 * o principal da {@code identity}. {@link #claim} devolve o pedido a assinar e
 * {@link #submit} entrega a assinatura.
 *
 * <p>Erros de negócio das rotas saem como exceções de validação. A instância
 * é dona de um agent HTTP: feche com {@link #close()} ou try-with-resources.
 */
public final class EnrollmentRequestClient implements AutoCloseable {

    private final Calls calls;
    private final String principal;

    private EnrollmentRequestClient(Builder builder) {
        // The principal is read once, when the client is built, and cached for principal().
        this.principal = builder.identity.sender().toString();
        this.calls = new Calls(builder.host, builder.canisterId, builder.identity,
                builder.ingressExpiry, builder.callTimeout, builder.fetchRootKey,
                Calls.httpClient(builder.proxy, builder.systemProxy));
    }

    /** Inicia a construção de um cliente. */
    public static Builder builder() {
        return new Builder();
    }

    /** Devolve o principal da identidade. */
    public String principal() {
        return principal;
    }

    /**
     * Reivindica um pedido.
     *
     * @param requestId Identificador do pedido.
     * @param ticket Ticket de sessão.
     * @param signerVersion Versão do signer em uso; pode ser {@code null}, e
     *     nesse caso não é enviada.
     * @return O pedido de matrícula a assinar.
     */
    public ClaimedEnrollment claim(long requestId, String ticket, String signerVersion) {
        return toClaimed(Calls.unwrapResult(
                calls.update("claimEnrollmentRequest", claimArgs(requestId, ticket, signerVersion))));
    }

    /** Monta os args de {@code claimEnrollmentRequest(id, ticket, signerVersion)}. */
    static Object[] claimArgs(long requestId, String ticket, String signerVersion) {
        Objects.requireNonNull(ticket, "ticket");
        // The text type is passed separately because the value may be null when no signerVersion
        // is sent.
        return new Object[]{natArg(requestId), ticket,
                Candid.opt(signerVersion == null ? null : Candid.textArg(signerVersion), Candid.textType())};
    }

    /**
     * Entrega a assinatura de um pedido.
     *
     * @param requestId Identificador do pedido.
     * @param cmsBase64 Assinatura CMS em base64.
     * @param ocspBase64 Resposta OCSP em base64; pode ser {@code null}.
     * @return O signatário e o estado de revogação.
     */
    public SignedTerm submit(long requestId, String cmsBase64, String ocspBase64) {
        return toSignedTerm(Calls.unwrapResult(
                calls.update("submitEnrollmentRequest", submitArgs(requestId, cmsBase64, ocspBase64))));
    }

    /** Monta os args de {@code submitEnrollmentRequest(id, submission)}. */
    static Object[] submitArgs(long requestId, String cmsBase64, String ocspBase64) {
        Objects.requireNonNull(cmsBase64, "cmsBase64");
        Map<String, Candid.Arg> submission = new LinkedHashMap<>();
        submission.put("cms", Candid.textArg(cmsBase64));
        // A null ocspBase64 is sent as an empty option, not rejected; only cms is required.
        submission.put("ocsp", Candid.opt(
                ocspBase64 == null ? null : Candid.textArg(ocspBase64), Candid.textType()));
        return new Object[]{natArg(requestId), Candid.record(submission)};
    }

    /** Cancela um pedido. */
    public void cancel(long requestId) {
        // The reply carries no data, but it is still unwrapped so that business errors surface as
        // exceptions.
        Calls.unwrapResult(calls.update("cancelEnrollmentRequest", natArg(requestId)));
    }

    /**
     * Mapa chave->texto localizado, lido por query verificada.
     *
     * @param language Idioma solicitado.
     * @return Traduções indexadas por chave.
     */
    public Map<String, String> translations(Language language) {
        Objects.requireNonNull(language, "language");
        Object reply = calls.query("getTranslationsFor", true, Candid.variantUnit(language.candidCase()));
        Map<String, String> out = new LinkedHashMap<>();
        for (Object pair : Candid.vec(reply)) {
            // Each entry is a key/text pair. A repeated key keeps its first position in the map
            // but takes the last value.
            out.put((String) Candid.tupleItem(pair, 0), (String) Candid.tupleItem(pair, 1));
        }
        return Collections.unmodifiableMap(out);
    }

    /** Libera o agent HTTP subjacente. */
    @Override
    public void close() {
        calls.close();
    }

    /** Converte um id Java para {@code nat} Candid; rejeita negativos. */
    private static BigInteger natArg(long value) {
        // Candid nat has no negatives, so this is rejected before any call is made. Every
        // non-negative long fits.
        if (value < 0L) {
            throw new IllegalArgumentException("Número negativo: " + value);
        }
        return BigInteger.valueOf(value);
    }

    static ClaimedEnrollment toClaimed(Object data) {
        // Only en and ptbr are accepted. Any other language fails the whole claim, unlike
        // revocation, which falls back to OTHER.
        Language language = Candid.variantName(Candid.field(data, "language"), "en", "ptbr")
                .map(name -> name.equals("en") ? Language.EN : Language.PTBR)
                .orElseThrow(() -> new IllegalStateException("Idioma desconhecido no pedido."));
        // Each element is cast to String, so a non-text element throws ClassCastException.
        List<String> policies = Candid.vec(Candid.field(data, "signaturePolicies")).stream()
                .map(p -> (String) p).collect(Collectors.toList());
        return new ClaimedEnrollment(
                Candid.nat(data, "id"),
                Candid.text(data, "organizationName"),
                Candid.text(data, "organizationNationalIdentifier"),
                Candid.text(data, "principal"),
                language,
                Candid.text(data, "document"),
                Candid.text(data, "documentSha256"),
                Candid.text(data, "documentFormat"),
                policies,
                Candid.time(data, "expiresAt"));
    }

    static SignedTerm toSignedTerm(Object data) {
        // Todos os casos exceto OTHER (o último); um caso desconhecido vira OTHER.
        String[] cases = new String[SignedTerm.Revocation.values().length - 1];
        for (int i = 0; i < cases.length; i++) {
            cases[i] = SignedTerm.Revocation.values()[i].candidCase();
        }
        SignedTerm.Revocation revocation = Candid.variantName(Candid.field(data, "revocation"), cases)
                .map(SignedTerm.Revocation::ofCase)
                .orElse(SignedTerm.Revocation.OTHER);
        return new SignedTerm(
                Candid.text(data, "nationalIdentifier"),
                Candid.text(data, "name"),
                revocation);
    }

    /** Configura e cria um {@link EnrollmentRequestClient}. */
    public static final class Builder {
        private String host = "https://icp-api.io";
        private String canisterId;
        private Identity identity;
        private boolean fetchRootKey;
        private URI proxy;
        private boolean systemProxy;
        private Duration callTimeout = Duration.ofSeconds(120);
        private Duration ingressExpiry = Duration.ofMinutes(4);

        private Builder() {}

        /** Endereço HTTP do node; padrão {@code https://icp-api.io}. */
        public Builder host(String host) {
            this.host = Objects.requireNonNull(host);
            return this;
        }

        /** Principal do canister de matrícula. Obrigatório. */
        public Builder canisterId(String canisterId) {
            this.canisterId = Objects.requireNonNull(canisterId);
            return this;
        }

        /** Identidade que assina as chamadas. Obrigatória. */
        public Builder identity(Identity identity) {
            this.identity = Objects.requireNonNull(identity);
            return this;
        }

        /**
         * Aponta para o replica local em {@code 127.0.0.1:&lt;port&gt;} e busca
         * a root key.
         */
        public Builder local(int port) {
            // This overwrites any earlier host(). A later host() replaces the address but leaves
            // fetchRootKey true.
            this.host = "http://127.0.0.1:" + port;
            this.fetchRootKey = true;
            return this;
        }

        /** Roteia as chamadas por proxy HTTP; sobrepõe {@link #systemProxy()}. */
        public Builder proxy(URI proxy) {
            this.proxy = Objects.requireNonNull(proxy);
            return this;
        }

        /** Usa o proxy configurado no sistema ({@link java.net.ProxySelector} padrão). */
        public Builder systemProxy() {
            this.systemProxy = true;
            return this;
        }

        /** Teto de espera da resposta de cada chamada; padrão 120 s. */
        public Builder callTimeout(Duration callTimeout) {
            this.callTimeout = Objects.requireNonNull(callTimeout);
            return this;
        }

        /** Prazo de validade da requisição assinada no node; padrão 4 minutos. */
        public Builder ingressExpiry(Duration ingressExpiry) {
            this.ingressExpiry = Objects.requireNonNull(ingressExpiry);
            return this;
        }

        /** Cria o cliente e abre o agent HTTP. */
        public EnrollmentRequestClient build() {
            // The setters already reject null, so these checks only catch a setter that was never
            // called.
            Objects.requireNonNull(canisterId, "canisterId é obrigatório");
            Objects.requireNonNull(identity, "identity é obrigatória");
            return new EnrollmentRequestClient(this);
        }
    }
}
