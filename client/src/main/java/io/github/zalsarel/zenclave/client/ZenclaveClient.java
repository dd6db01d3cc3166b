/*
 * Connects to the Zenclave canister through one Calls instance that the Builder's settings
 * configure. Public methods validate their arguments on the client and turn Java values into
 * Candid arguments: text codes must be non-blank and numbers must be non-negative BigIntegers.
 * Writes go through update; reads go through read, which picks a query, a verified query or an
 * update from the ReadMode. Replies are unwrapped with Calls.unwrapResult where needed and mapped
 * from Candid records into Statement, StatementSummary, StatementChanges, SubmissionOutcome and
 * ExternalSystemAccess. Most calls pass the organization fixed at build time as their first
 * argument.
 */
package io.github.zalsarel.zenclave.client;

import io.github.zalsarel.zenclave.client.internal.Calls;
import io.github.zalsarel.zenclave.client.internal.Candid;

import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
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
import org.ic4j.types.Principal;

/**
 * Cliente para o canister Zenclave. A identidade é a do sistema externo (ver
 * {@link ExternalSystemKeys}). Construa via {@link #builder()}.
 *
 * <pre>{@code
 * try (ZenclaveClient client = ZenclaveClient.builder()
 *         .canisterId("<canister-id>")
 *         .identityPem(Path.of("system.pem"))
 *         .organizationId(1)
 *         .local(4943) // réplica local; omita para mainnet
 *         .build()) {
 *     Statement statement = client.submitStatement("<contexto>", 1, "<payload>");
 * }
 * }</pre>
 */
public final class ZenclaveClient implements AutoCloseable {

    /**
     * Default host; Builder.local replaces it with a loopback address.
     */
    public static final String MAINNET_HOST = "https://icp-api.io";

    /**
     * Shared by every call this client makes, and released by close().
     */
    private final Calls calls;
    /**
     * Taken once from the identity's sender at construction, so principal() needs no call to the
     * canister.
     */
    private final Principal principal;
    private final ReadMode readMode;
    /**
     * Kept as a BigInteger that natArg has already checked, so it can be passed straight into
     * Candid argument lists; organizationId() converts it back to long exactly, because it came
     * from a long.
     */
    private final BigInteger organizationId;

    /** Como as leituras chegam ao canister. */
    public enum ReadMode {
        /**
         * Sent as a query with the verification flag false.
         */
        QUERY,
        /**
         * Sent as a query with the verification flag true; this is the Builder's default.
         */
        VERIFIED_QUERY,
        /**
         * Sent through calls.update, so the read goes through the same path as a write.
         */
        REPLICATED
    }

    /**
     * Reads every Builder field. build() has already rejected a null canisterId, identity or
     * organizationId, so unboxing organizationId here cannot hit null.
     */
    private ZenclaveClient(Builder builder) {
        this.principal = builder.identity.sender();
        this.readMode = builder.readMode;
        this.organizationId = natArg(builder.organizationId);
        this.calls = new Calls(
                builder.host,
                builder.canisterId,
                builder.identity,
                builder.ingressExpiry,
                builder.callTimeout,
                builder.fetchRootKey,
                null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String principal() {
        return principal.toString();
    }

    /** Organização desta conexão (definida no build). */
    public long organizationId() {
        return organizationId.longValue();
    }

    /** Associações que o caller tem neste canister. */
    public List<ExternalSystemAccess> getMyAccess() {
        // Takes no organization argument; the reply is a Candid vec, and each record in it goes
        // through toAccess.
        Object reply = read("getMyExternalSystemAccess", readMode);
        return Candid.vec(reply).stream().map(ZenclaveClient::toAccess).collect(Collectors.toList());
    }

    /** Cria uma declaração. */
    public Statement submitStatement(String signingContextCode, long payloadSchemaVersion, String payload) {
        // Every argument is checked before update runs: code() rejects a blank context and natArg
        // rejects a negative schema version, so an invalid call never reaches the network.
        Objects.requireNonNull(payload, "payload");
        return toStatement(unwrapResult(update(
                "submitStatement",
                organizationId,
                code(signingContextCode),
                natArg(payloadSchemaVersion),
                payload)));
    }

    /**
     * Cria várias declarações de uma vez. Cada entrada traz seu {@link SubmissionOutcome}:
     * sucesso (criação ou reenvio idempotente) e cada rejeição têm o mesmo formato.
     */
    public List<SubmissionOutcome> submitStatements(
            String signingContextCode, long payloadSchemaVersion, List<String> payloads) {
        Objects.requireNonNull(payloads, "payloads");
        // An empty batch is rejected on the client; a null entry fails with its position in the
        // message, for example "payloads[2]".
        if (payloads.isEmpty()) {
            throw new IllegalArgumentException("Lote vazio.");
        }
        for (int i = 0; i < payloads.size(); i++) {
            Objects.requireNonNull(payloads.get(i), "payloads[" + i + "]");
        }

        // Each outcome's index is its position in the reply vector; callers use it to match an
        // outcome back to the payload at the same position.
        List<Object> outcomes = Candid.vec(unwrapResult(update(
                "submitStatements", organizationId, code(signingContextCode), natArg(payloadSchemaVersion),
                payloads)));
        List<SubmissionOutcome> result = new ArrayList<>(outcomes.size());
        for (int i = 0; i < outcomes.size(); i++) {
            result.add(toOutcome(i, outcomes.get(i)));
        }
        return Collections.unmodifiableList(result);
    }

    /** Cancela uma declaração. */
    public Statement cancelStatement(long statementId) {
        // Goes through update and unwrapResult; the returned record is the statement as it stands
        // after the cancellation.
        return toStatement(unwrapResult(update("cancelStatement", organizationId, natArg(statementId))));
    }

    /** Lista as declarações de um contexto. */
    public List<Statement> getStatements(String signingContextCode) {
        // The reply is treated directly as a vec of statement records, without unwrapResult.
        return Candid.vec(read("getStatements", readMode, organizationId, code(signingContextCode)))
                .stream()
                .map(ZenclaveClient::toStatement)
                .collect(Collectors.toList());
    }

    /** Consulta uma declaração pelo ID. */
    public Statement getStatement(long statementId) {
        // The reply is mapped directly as a single statement record.
        return toStatement(read("getStatement", readMode, organizationId, natArg(statementId)));
    }

    /** Verifica um payload pelo hash canônico, usando o modo de leitura da conexão. */
    public Verification verifyStatement(String signingContextCode, String canonicalHash) {
        return verifyStatement(signingContextCode, canonicalHash, readMode);
    }

    /** Verifica um payload pelo hash canônico, com o modo pedido por chamada. */
    public Verification verifyStatement(String signingContextCode, String canonicalHash, ReadMode mode) {
        Objects.requireNonNull(canonicalHash, "canonicalHash");
        // A blank hash such as "  " is rejected before any call is made; otherwise the hash is
        // sent as given, without trimming.
        if (canonicalHash.trim().isEmpty()) {
            throw new IllegalArgumentException("Hash canônico vazio.");
        }
        Object reply = read("verifyStatement", mode, organizationId, code(signingContextCode), canonicalHash);
        // Keeps all returned statements in reply order; Verification.current() then picks the
        // first one that is not canceled.
        return new Verification(
                Candid.vec(reply).stream().map(ZenclaveClient::toStatement).collect(Collectors.toList()));
    }

    /**
     * Lê as mudanças de status desde um instante, com páginas por cursor. A primeira página
     * usa {@code after = null}; as seguintes passam o {@link StatementChanges#next()} da anterior.
     */
    public StatementChanges getStatementChanges(
            String signingContextCode, Instant since, ChangeCursor after, Integer limit) {
        return getStatementChanges(signingContextCode, since, after, limit, readMode);
    }

    /** Como {@link #getStatementChanges(String, Instant, ChangeCursor, Integer)} com modo por chamada. */
    public StatementChanges getStatementChanges(
            String signingContextCode, Instant since, ChangeCursor after, Integer limit, ReadMode mode) {
        // changesArgs builds the five positional arguments; the organization is turned back into a
        // long here and becomes a Nat again inside changesArgs.
        return toChanges(read(
                "getStatementChanges",
                mode,
                changesArgs(organizationId.longValue(), signingContextCode, since, after, limit)));
    }

    /** Status por IDs, no modo de leitura da conexão. */
    public List<Optional<StatementSummary>> getStatementsStatusByIds(
            String signingContextCode, List<Long> ids) {
        return getStatementsStatusByIds(signingContextCode, ids, readMode);
    }

    /** Como {@link #getStatementsStatusByIds(String, List)} com modo por chamada. */
    public List<Optional<StatementSummary>> getStatementsStatusByIds(
            String signingContextCode, List<Long> ids, ReadMode mode) {
        // Both lookup forms call the same canister method, getStatementsStatus, and differ only in
        // the variant case they send: "ids" here, "hashes" below.
        return toLookup(unwrapResult(read(
                "getStatementsStatus",
                mode,
                lookupByIdsArgs(organizationId.longValue(), signingContextCode, ids))));
    }

    /** Status por hashes canônicos, no modo de leitura da conexão. */
    public List<Optional<StatementSummary>> getStatementsStatusByHashes(
            String signingContextCode, List<String> hashes) {
        return getStatementsStatusByHashes(signingContextCode, hashes, readMode);
    }

    /** Como {@link #getStatementsStatusByHashes(String, List)} com modo por chamada. */
    public List<Optional<StatementSummary>> getStatementsStatusByHashes(
            String signingContextCode, List<String> hashes, ReadMode mode) {
        return toLookup(unwrapResult(read(
                "getStatementsStatus",
                mode,
                lookupByHashesArgs(organizationId.longValue(), signingContextCode, hashes))));
    }

    @Override
    public void close() {
        // Closes the shared Calls; the client should not be used afterwards.
        calls.close();
    }

    private Object read(String method, ReadMode mode, Object... args) {
        // REPLICATED reads go through update; the other two modes stay queries and differ only in
        // the verification flag.
        if (mode == ReadMode.REPLICATED) {
            return calls.update(method, args);
        }
        return calls.query(method, mode == ReadMode.VERIFIED_QUERY, args);
    }

    private Object update(String method, Object... args) {
        return calls.update(method, args);
    }

    /**
     * Package-level passthrough, so other classes in this package can use Calls' message handling
     * without touching the internal class.
     */
    static String rejectMessage(String message) {
        return Calls.rejectMessage(message);
    }

    /**
     * Rejects null and blank codes but returns the original string untrimmed, so " ABC " is sent
     * with its spaces.
     */
    private static String code(String signingContextCode) {
        Objects.requireNonNull(signingContextCode, "signingContextCode");
        if (signingContextCode.trim().isEmpty()) {
            throw new IllegalArgumentException("Código do contexto vazio.");
        }
        return signingContextCode;
    }

    /** O cursor Candid {@code record { at : Int; id : Nat }}. */
    private static final IDLType CURSOR_TYPE;

    static {
        // The LinkedHashMap keeps the field order at, then id. CURSOR_TYPE goes with the value
        // into Candid.opt, so an absent cursor still carries its element type.
        Map<String, IDLType> cursor = new LinkedHashMap<>();
        cursor.put("at", Candid.intType());
        cursor.put("id", Candid.natType());
        CURSOR_TYPE = Candid.recordType(cursor);
    }

    /** Argumentos Candid de {@code getStatementChanges}. */
    static Object[] changesArgs(
            long organizationId, String signingContextCode, Instant since, ChangeCursor after, Integer limit) {
        // since is required. A null limit is sent as an empty opt. A limit of 0 or less is
        // rejected; a limit of 50 becomes opt Nat 50.
        Objects.requireNonNull(since, "since");
        if (limit != null && limit < 1) {
            throw new IllegalArgumentException("Limite precisa ser positivo: " + limit);
        }
        // Positional order: organization, context code, since as Int nanoseconds, optional cursor,
        // optional limit.
        return new Object[] {
            natArg(organizationId),
            code(signingContextCode),
            Candid.intArg(ChangeCursor.epochNanos(since)),
            Candid.opt(after == null ? null : cursorArg(after), CURSOR_TYPE),
            Candid.opt(limit == null ? null : Candid.natArg(BigInteger.valueOf(limit)), Candid.natType())
        };
    }

    /** Argumentos Candid de {@code getStatementsStatus} por IDs. */
    static Object[] lookupByIdsArgs(long organizationId, String signingContextCode, List<Long> ids) {
        Objects.requireNonNull(ids, "ids");
        // Each id is null-checked with its index, and natArg rejects negatives, so [5, -1] fails
        // on -1 with "Número negativo: -1". An empty list passes and is sent as an empty vec.
        List<BigInteger> nats = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            nats.add(natArg(Objects.requireNonNull(ids.get(i), "ids[" + i + "]")));
        }
        return new Object[] {
            natArg(organizationId), code(signingContextCode), Candid.variant("ids", Candid.vecNat(nats))
        };
    }

    /** Argumentos Candid de {@code getStatementsStatus} por hashes. */
    static Object[] lookupByHashesArgs(long organizationId, String signingContextCode, List<String> hashes) {
        Objects.requireNonNull(hashes, "hashes");
        // Only null entries are rejected here, each with its index; an empty list is sent as an
        // empty vec.
        for (int i = 0; i < hashes.size(); i++) {
            Objects.requireNonNull(hashes.get(i), "hashes[" + i + "]");
        }
        return new Object[] {
            natArg(organizationId), code(signingContextCode), Candid.variant("hashes", Candid.vecText(hashes))
        };
    }

    /**
     * Builds the same at and id fields as CURSOR_TYPE: at is an Int of epoch nanoseconds, id is a
     * Nat from the statement id.
     */
    private static Candid.Arg cursorArg(ChangeCursor cursor) {
        Map<String, Candid.Arg> fields = new LinkedHashMap<>();
        fields.put("at", Candid.intArg(cursor.epochNanos()));
        fields.put("id", Candid.natArg(BigInteger.valueOf(cursor.statementId())));
        return Candid.record(fields);
    }

    /**
     * The single place where a long becomes a Candid Nat; a negative value throws before any call.
     */
    private static BigInteger natArg(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Número negativo: " + value);
        }
        return BigInteger.valueOf(value);
    }

    static Object unwrapResult(Object result) {
        return Calls.unwrapResult(result);
    }

    /**
     * requirementsSnapshot is a vec of (text, nat) tuples. longValueExact throws
     * ArithmeticException when a nat is beyond the long range.
     */
    static Statement toStatement(Object r) {
        List<Statement.Requirement> snapshot = Candid.vec(Candid.field(r, "requirementsSnapshot")).stream()
                .map(t -> new Statement.Requirement(
                        (String) Candid.tupleItem(t, 0),
                        ((BigInteger) Candid.tupleItem(t, 1)).longValueExact()))
                .collect(Collectors.toList());
        return new Statement(
                Candid.nat(r, "id"),
                Candid.nat(r, "organizationId"),
                Candid.nat(r, "signingContextId"),
                Candid.nat(r, "payloadSchemaId"),
                Candid.nat(r, "payloadSchemaVersion"),
                Candid.nat(r, "sourceId"),
                Candid.text(r, "payload"),
                Candid.text(r, "canonicalForm"),
                Candid.text(r, "canonicalHash"),
                Candid.text(r, "schemaHash"),
                Candid.time(r, "submittedAt"),
                Candid.optTime(r, "canceledAt"),
                Candid.optTime(r, "attestedAt"),
                snapshot,
                Candid.time(r, "lastChange"));
    }

    /**
     * Reads the fields that make up a StatementSummary; attestedAt and canceledAt stay optional.
     */
    static StatementSummary toSummary(Object r) {
        return new StatementSummary(
                Candid.nat(r, "id"),
                Candid.text(r, "canonicalHash"),
                Candid.nat(r, "payloadSchemaVersion"),
                Candid.optTime(r, "attestedAt"),
                Candid.optTime(r, "canceledAt"));
    }

    /**
     * next arrives as a java.util.Optional; when present it becomes a ChangeCursor built from its
     * at time and id, which the caller passes as after to fetch the next page. hasMore is copied
     * as received.
     */
    static StatementChanges toChanges(Object r) {
        List<StatementSummary> changes = Candid.vec(Candid.field(r, "changes")).stream()
                .map(ZenclaveClient::toSummary)
                .collect(Collectors.toList());
        Optional<ChangeCursor> next = ((Optional<?>) Candid.field(r, "next")).map(c -> new ChangeCursor(
                Candid.time(c, "at"),
                Candid.nat(c, "id")));
        return new StatementChanges(changes, next, Candid.bool(r, "hasMore"));
    }

    /**
     * Each reply item is an Optional that stays empty when nothing was found, so the list keeps
     * one slot per reply entry, in reply order.
     */
    static List<Optional<StatementSummary>> toLookup(Object r) {
        List<Optional<StatementSummary>> out = new ArrayList<>();
        for (Object item : Candid.vec(r)) {
            @SuppressWarnings("unchecked")
            Optional<Object> opt = (Optional<Object>) item;
            out.add(opt.map(ZenclaveClient::toSummary));
        }
        return Collections.unmodifiableList(out);
    }

    /** Cada caso do item de lote mapeia para um desfecho próprio. */
    static SubmissionOutcome toOutcome(int index, Object variant) {
        // The cases are tried in order: created, then existing, then rejected; anything else
        // throws IllegalStateException naming the item's index.
        Optional<Object> created = Candid.variantCase(variant, "created");
        if (created.isPresent()) {
            return SubmissionOutcome.created(index, toReceipt(created.get()));
        }
        Optional<Object> existing = Candid.variantCase(variant, "existing");
        if (existing.isPresent()) {
            return SubmissionOutcome.existing(index, toReceipt(existing.get()));
        }
        // A rejection carries a vec of texts, each parsed by ValidationError.parse; for example
        // "tooLong|100" gives key tooLong with args [100].
        Object rejected = Candid.variantCase(variant, "rejected")
                .orElseThrow(() -> new IllegalStateException("Desfecho desconhecido no item " + index + " do lote."));
        return SubmissionOutcome.rejected(
                index,
                Candid.vec(rejected).stream()
                        .map(e -> ZenclaveValidationException.ValidationError.parse((String) e))
                        .collect(Collectors.toList()));
    }

    /**
     * Reads the same three fields for both created and existing receipts.
     */
    private static SubmissionOutcome.Receipt toReceipt(Object r) {
        return new SubmissionOutcome.Receipt(
                Candid.nat(r, "id"), Candid.text(r, "canonicalHash"), Candid.nat(r, "payloadSchemaVersion"));
    }

    /**
     * activePayloadSchemaVersions goes through longValueExact, so a version beyond the long range
     * throws instead of wrapping.
     */
    static ExternalSystemAccess toAccess(Object r) {
        return new ExternalSystemAccess(
                Candid.nat(r, "externalSystemId"),
                Candid.text(r, "externalSystemName"),
                Candid.nat(r, "organizationId"),
                Candid.text(r, "organizationName"),
                Candid.bool(r, "organizationActive"),
                Candid.nat(r, "signingContextId"),
                Candid.text(r, "signingContextCode"),
                Candid.text(r, "signingContextName"),
                Candid.bool(r, "canSubmit"),
                Candid.bool(r, "canConsult"),
                Candid.vec(Candid.field(r, "activePayloadSchemaVersions")).stream()
                        .map(v -> ((BigInteger) v).longValueExact())
                        .collect(Collectors.toList()));
    }

    /** Builder do {@link ZenclaveClient}. */
    public static final class Builder {

        /**
         * Defaults apply unless a setter overrides them; canisterId, identity and organizationId
         * have no default and build() requires all three.
         */
        private String host = MAINNET_HOST;
        private String canisterId;
        private Identity identity;
        /**
         * Stays false unless local() is called.
         */
        private boolean fetchRootKey;
        /**
         * Connection-wide mode; the overloads that take a ReadMode override it for one call.
         */
        private ReadMode readMode = ReadMode.VERIFIED_QUERY;
        private Duration callTimeout = Duration.ofSeconds(60);
        private Duration ingressExpiry = Duration.ofMinutes(4);
        /**
         * Boxed so that an unset value stays null and build() can detect it.
         */
        private Long organizationId;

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

        /** Organização sobre a qual recaem as consultas e gravações desta conexão. */
        public Builder organizationId(long organizationId) {
            // Zero is accepted; only negative values are rejected, here and again later by natArg.
            if (organizationId < 0) {
                throw new IllegalArgumentException("Organização inválida: " + organizationId);
            }
            this.organizationId = organizationId;
            return this;
        }

        public Builder identityPem(Path pem) {
            // Loads the key file and passes the result through identity(), which rejects a null
            // result.
            return identity(ExternalSystemKeys.load(pem));
        }

        /** Réplica local: host local, fetch da root key e sem TLS. */
        public Builder local(int port) {
            this.host = "http://127.0.0.1:" + port;
            this.fetchRootKey = true;
            return this;
        }

        public Builder readMode(ReadMode readMode) {
            this.readMode = Objects.requireNonNull(readMode);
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

        public ZenclaveClient build() {
            // The three required settings are checked here rather than in the constructor, so a
            // missing one fails before any Calls is created.
            Objects.requireNonNull(canisterId, "canisterId é obrigatório");
            Objects.requireNonNull(identity, "identity é obrigatória");
            Objects.requireNonNull(organizationId, "organizationId é obrigatório");
            return new ZenclaveClient(this);
        }
    }
}
