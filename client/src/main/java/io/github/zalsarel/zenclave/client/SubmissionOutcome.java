package io.github.zalsarel.zenclave.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Desfecho por entrada de uma submissão em lote. */
public final class SubmissionOutcome {

    /** Como o item foi tratado. */
    public enum Kind {
        /** Criado agora; {@link #receipt()} traz o ID da declaração e o hash canônico. */
        CREATED,
        /** Já existia (idempotência). */
        EXISTING,
        /** Recusado neste item: ver {@link #errors()}. */
        REJECTED
    }

    /** Recibo de criação/existência: o identificador e o hash canônico da declaração. */
    public static final class Receipt {

        private final long statementId;
        private final String canonicalHash;
        private final long payloadSchemaVersion;

        /**
         * Only canonicalHash is null-checked, which lets equals call canonicalHash.equals without
         * a guard. The two numbers are stored without any range check.
         */
        public Receipt(long statementId, String canonicalHash, long payloadSchemaVersion) {
            this.statementId = statementId;
            this.canonicalHash = Objects.requireNonNull(canonicalHash, "canonicalHash");
            this.payloadSchemaVersion = payloadSchemaVersion;
        }

        public long statementId() {
            return statementId;
        }

        public String canonicalHash() {
            return canonicalHash;
        }

        public long payloadSchemaVersion() {
            return payloadSchemaVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Receipt)) {
                return false;
            }
            Receipt r = (Receipt) o;
            return statementId == r.statementId
                    && canonicalHash.equals(r.canonicalHash)
                    && payloadSchemaVersion == r.payloadSchemaVersion;
        }

        @Override
        public int hashCode() {
            return Objects.hash(statementId, canonicalHash, payloadSchemaVersion);
        }

        @Override
        public String toString() {
            return "Receipt[" + statementId + ", " + canonicalHash + ", v" + payloadSchemaVersion + "]";
        }
    }

    private final int index;
    private final Kind kind;
    private final Receipt receipt;
    private final List<ZenclaveValidationException.ValidationError> errors;

    private SubmissionOutcome(
            int index, Kind kind, Receipt receipt, List<ZenclaveValidationException.ValidationError> errors) {
        this.index = index;
        this.kind = kind;
        this.receipt = receipt;
        // The list is copied before it is wrapped, so later edits to the caller's list never show
        // through here.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    /** Criado agora. */
    public static SubmissionOutcome created(int index, Receipt receipt) {
        return new SubmissionOutcome(
                index, Kind.CREATED, Objects.requireNonNull(receipt, "receipt"), Collections.emptyList());
    }

    /** Já existia (idempotência). */
    public static SubmissionOutcome existing(int index, Receipt receipt) {
        return new SubmissionOutcome(
                index, Kind.EXISTING, Objects.requireNonNull(receipt, "receipt"), Collections.emptyList());
    }

    /** Recusado neste item, com as chaves de erro localizáveis. */
    public static SubmissionOutcome rejected(
            int index, List<ZenclaveValidationException.ValidationError> errors) {
        // REJECTED is the only kind built with a null receipt, and receipt() turns that into
        // Optional.empty(). An empty error list is accepted.
        return new SubmissionOutcome(index, Kind.REJECTED, null, Objects.requireNonNull(errors, "errors"));
    }

    /** Posição do item no lote (base 0). */
    public int index() {
        return index;
    }

    public Kind kind() {
        return kind;
    }

    /** O recibo, presente em CREATED e EXISTING. */
    public Optional<Receipt> receipt() {
        return Optional.ofNullable(receipt);
    }

    /** As chaves de erro; vazia fora de REJECTED. */
    public List<ZenclaveValidationException.ValidationError> errors() {
        return errors;
    }

    /** true para CREATED e EXISTING. */
    public boolean isAccepted() {
        return kind != Kind.REJECTED;
    }

    /** true se este item foi recusado com a chave informada. */
    public boolean hasError(String key) {
        // Matches on the key alone and ignores args. Returns at the first match.
        for (ZenclaveValidationException.ValidationError e : errors) {
            if (e.key().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubmissionOutcome)) {
            return false;
        }
        SubmissionOutcome s = (SubmissionOutcome) o;
        // Objects.equals is needed because receipt is null for every REJECTED outcome.
        return index == s.index
                && kind == s.kind
                && Objects.equals(receipt, s.receipt)
                && errors.equals(s.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, kind, receipt, errors);
    }

    @Override
    public String toString() {
        // Prints the receipt when there is one, otherwise the error list.
        return "SubmissionOutcome[" + index + ", " + kind + ", " + (receipt != null ? receipt : errors) + "]";
    }
}
