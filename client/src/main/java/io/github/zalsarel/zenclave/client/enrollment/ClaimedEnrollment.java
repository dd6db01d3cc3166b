package io.github.zalsarel.zenclave.client.enrollment;

import io.github.zalsarel.zenclave.client.signing.Language;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Pedido de matrícula devolvido por {@code claimEnrollmentRequest}.
 *
 * <p>Traz o {@code document} (base64) a ser assinado, o {@code documentSha256},
 * o {@code documentFormat}, as {@code signaturePolicies} aceitas e o
 * {@code expiresAt} do pedido.
 *
 * @param id Identificador do pedido.
 * @param organizationName Nome da organização.
 * @param organizationNationalIdentifier Identificador nacional da organização.
 * @param principal Titular cadastrado no pedido.
 * @param language Idioma do documento.
 * @param document Documento a assinar, em base64.
 * @param documentSha256 SHA-256 do documento.
 * @param documentFormat Formato do documento.
 * @param signaturePolicies Políticas de assinatura aceitas.
 * @param expiresAt Expiração do pedido.
 */
public final class ClaimedEnrollment {

    private final long id;
    private final String organizationName;
    private final String organizationNationalIdentifier;
    private final String principal;
    private final Language language;
    private final String document;
    private final String documentSha256;
    private final String documentFormat;
    private final List<String> signaturePolicies;
    private final Instant expiresAt;

    /** Constrói um pedido de matrícula reivindicado. */
    public ClaimedEnrollment(long id, String organizationName, String organizationNationalIdentifier,
                             String principal, Language language, String document, String documentSha256,
                             String documentFormat, List<String> signaturePolicies, Instant expiresAt) {
        // The id is not range-checked here, so any long is accepted, including negatives.
        this.id = id;
        this.organizationName = Objects.requireNonNull(organizationName, "organizationName");
        this.organizationNationalIdentifier =
                Objects.requireNonNull(organizationNationalIdentifier, "organizationNationalIdentifier");
        this.principal = Objects.requireNonNull(principal, "principal");
        this.language = Objects.requireNonNull(language, "language");
        // The document is kept as received: it is not decoded, and it is not checked against
        // documentSha256.
        this.document = Objects.requireNonNull(document, "document");
        this.documentSha256 = Objects.requireNonNull(documentSha256, "documentSha256");
        this.documentFormat = Objects.requireNonNull(documentFormat, "documentFormat");
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show here. An empty list is accepted, null elements are kept, and a null list throws
        // from the copy.
        this.signaturePolicies = Collections.unmodifiableList(new ArrayList<>(signaturePolicies));
        this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
    }

    /** Devolve o identificador do pedido. */
    public long id() {
        return id;
    }

    /** Devolve o nome da organização. */
    public String organizationName() {
        return organizationName;
    }

    /** Devolve o identificador nacional da organização. */
    public String organizationNationalIdentifier() {
        return organizationNationalIdentifier;
    }

    /** Devolve o titular cadastrado no pedido. */
    public String principal() {
        return principal;
    }

    /** Devolve o idioma do documento. */
    public Language language() {
        return language;
    }

    /** Devolve o documento a assinar, em base64. */
    public String document() {
        return document;
    }

    /** Devolve o SHA-256 do documento. */
    public String documentSha256() {
        return documentSha256;
    }

    /** Devolve o formato do documento. */
    public String documentFormat() {
        return documentFormat;
    }

    /** Devolve as políticas de assinatura aceitas. */
    public List<String> signaturePolicies() {
        // The list is unmodifiable, so mutators on it throw UnsupportedOperationException.
        return signaturePolicies;
    }

    /** Devolve a expiração do pedido. */
    public Instant expiresAt() {
        return expiresAt;
    }

    @Override
    public String toString() {
        // Only the id and the organization name are printed; the document, hash and principal are
        // left out.
        return "ClaimedEnrollment[" + id + ", " + organizationName + "]";
    }
}
