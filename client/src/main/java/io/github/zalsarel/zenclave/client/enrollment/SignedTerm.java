package io.github.zalsarel.zenclave.client.enrollment;

import java.util.Objects;

/**
 * Resultado da submissão de uma assinatura, devolvido por
 * {@code submitEnrollmentRequest}.
 *
 * @param nationalIdentifier Identificador nacional do signatário.
 * @param name Nome do signatário.
 * @param revocation Estado de revogação do certificado.
 */
public final class SignedTerm {

    /** Estado de revogação após a submissão. */
    public enum Revocation {
        PENDING("crlPending"),
        CHECKED("crlGood"),
        QUALIFIED("crlQualified"),
        REVOKED("crlRevoked"),
        /** Caso não reconhecido na variante Candid. */
        OTHER("");

        private final String candidCase;

        Revocation(String candidCase) {
            this.candidCase = candidCase;
        }

        /** Devolve o identificador do caso na variante Candid. */
        public String candidCase() {
            return candidCase;
        }

        static Revocation ofCase(String name) {
            for (Revocation r : values()) {
                // OTHER never matches by name. It is reached only as the fallback when no other
                // case matches.
                if (r != OTHER && r.candidCase.equals(name)) {
                    return r;
                }
            }
            return OTHER;
        }
    }

    private final String nationalIdentifier;
    private final String name;
    private final Revocation revocation;

    /** Constrói um resultado de submissão. */
    public SignedTerm(String nationalIdentifier, String name, Revocation revocation) {
        this.nationalIdentifier = Objects.requireNonNull(nationalIdentifier, "nationalIdentifier");
        this.name = Objects.requireNonNull(name, "name");
        this.revocation = Objects.requireNonNull(revocation, "revocation");
    }

    /** Devolve o identificador nacional do signatário. */
    public String nationalIdentifier() {
        return nationalIdentifier;
    }

    /** Devolve o nome do signatário. */
    public String name() {
        return name;
    }

    /** Devolve o estado de revogação. */
    public Revocation revocation() {
        return revocation;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SignedTerm)) {
            return false;
        }
        SignedTerm other = (SignedTerm) o;
        // No null checks are needed, because the constructor rejects null fields. The enum is
        // compared by identity.
        return nationalIdentifier.equals(other.nationalIdentifier)
                && name.equals(other.name) && revocation == other.revocation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nationalIdentifier, name, revocation);
    }

    @Override
    public String toString() {
        // The national identifier is left out of the text form.
        return "SignedTerm[" + name + ", " + revocation + "]";
    }
}
