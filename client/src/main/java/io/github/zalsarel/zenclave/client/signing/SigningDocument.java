package io.github.zalsarel.zenclave.client.signing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Documento de um item, renderizado para o assinante.
 *
 * <p>{@link #document()} traz o documento-fonte integral; {@link #fields()} traz os
 * campos renderizados, quando a renderização está disponível.
 */
public final class SigningDocument {

  private final long statementId;
  private final String document;
  private final String documentSha256;

  // Exatamente um dos dois é não-nulo.
  private final List<RenderedField> fields;
  private final String unavailable;

  /**
   * The constructor is private, so the two factories are the only way in. Each passes either a
   * list or a reason and null for the other.
   */
  private SigningDocument(long statementId, String document, String documentSha256,
      List<RenderedField> fields, String unavailable) {
    this.statementId = statementId;
    this.document = Objects.requireNonNull(document, "document");
    this.documentSha256 = Objects.requireNonNull(documentSha256, "documentSha256");
    // A null list is kept as null to mark the unavailable state. Otherwise the list is copied and
    // read-only, so the caller's later changes do not reach it.
    this.fields = fields == null ? null : Collections.unmodifiableList(new ArrayList<>(fields));
    this.unavailable = unavailable;
  }

  /** Um documento renderizado. */
  public static SigningDocument rendered(long statementId, String document, String documentSha256,
      List<RenderedField> fields) {
    // This null check stops a rendered document from having neither a list nor a reason. An empty
    // list is accepted and still counts as rendered.
    return new SigningDocument(statementId, document, documentSha256, Objects.requireNonNull(fields, "fields"), null);
  }

  /** Um documento cuja renderização não está disponível, com o motivo. */
  public static SigningDocument unavailable(long statementId, String document, String documentSha256, String reason) {
    return new SigningDocument(statementId, document, documentSha256, null,
        Objects.requireNonNull(reason, "reason"));
  }

  public long statementId() {
    return statementId;
  }

  /** O documento-fonte integral. */
  public String document() {
    return document;
  }

  public String documentSha256() {
    return documentSha256;
  }

  /** Os campos renderizados; vazio quando a renderização está indisponível. */
  public Optional<List<RenderedField>> fields() {
    // This is empty only for documents built by unavailable(...). It is never present at the same
    // time as unavailableReason().
    return Optional.ofNullable(fields);
  }

  /** Por que a renderização não veio, se não veio. */
  public Optional<String> unavailableReason() {
    return Optional.ofNullable(unavailable);
  }

  @Override
  public String toString() {
    // Only the statement id and hash are printed, so the document text and fields stay out.
    return "SigningDocument[" + statementId + ", " + documentSha256 + "]";
  }
}
