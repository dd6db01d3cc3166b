package io.github.zalsarel.zenclave.client.signing;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Um pedido de assinatura cujo bloqueio foi adquirido por este assinatário.
 */
public final class ClaimedRequest {

  private final long id;
  private final String organizationName;
  private final String signingContextCode;
  private final String signingContextName;
  private final String signingRoleName;
  private final String requesterName;
  private final String requesterCpf;
  private final Language language;
  private final int itemCount;
  private final String documentFormat;
  private final List<String> signaturePolicies;
  private final Instant expiresAt;

  /**
   * @param id                 id do pedido.
   * @param organizationName   nome da organização.
   * @param signingContextCode código do contexto de assinatura.
   * @param signingContextName nome amigável do contexto de assinatura.
   * @param signingRoleName    papel do assinante.
   * @param requesterName      nome de quem fez o pedido.
   * @param requesterCpf       CPF de quem fez o pedido.
   * @param language           idioma em que os documentos são renderizados.
   * @param itemCount          quantos documentos compõem o pedido.
   * @param documentFormat     formato do documento-fonte.
   * @param signaturePolicies  políticas de assinatura exigidas.
   * @param expiresAt          prazo final do pedido.
   */
  public ClaimedRequest(long id, String organizationName, String signingContextCode,
      String signingContextName, String signingRoleName, String requesterName,
      String requesterCpf, Language language, int itemCount, String documentFormat,
      List<String> signaturePolicies, Instant expiresAt) {
    this.id = id;
    // Every reference argument except the policy list is null-checked here, so those getters never
    // return null.
    this.organizationName = Objects.requireNonNull(organizationName, "organizationName");
    this.signingContextCode = Objects.requireNonNull(signingContextCode, "signingContextCode");
    this.signingContextName = Objects.requireNonNull(signingContextName, "signingContextName");
    this.signingRoleName = Objects.requireNonNull(signingRoleName, "signingRoleName");
    this.requesterName = Objects.requireNonNull(requesterName, "requesterName");
    this.requesterCpf = Objects.requireNonNull(requesterCpf, "requesterCpf");
    this.language = Objects.requireNonNull(language, "language");
    // The id and itemCount are stored as given, with no sign or range check.
    this.itemCount = itemCount;
    this.documentFormat = Objects.requireNonNull(documentFormat, "documentFormat");
    // The list is copied before wrapping, so later changes to the caller's list do not show here.
    // A null list throws NullPointerException from the ArrayList constructor, while null elements
    // are kept.
    this.signaturePolicies = Collections.unmodifiableList(new ArrayList<>(signaturePolicies));
    this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
  }

  public long id() {
    return id;
  }

  public String organizationName() {
    return organizationName;
  }

  public String signingContextCode() {
    return signingContextCode;
  }

  public String signingContextName() {
    return signingContextName;
  }

  public String signingRoleName() {
    return signingRoleName;
  }

  public String requesterName() {
    return requesterName;
  }

  public String requesterCpf() {
    return requesterCpf;
  }

  public Language language() {
    return language;
  }

  public int itemCount() {
    return itemCount;
  }

  public String documentFormat() {
    return documentFormat;
  }

  public List<String> signaturePolicies() {
    // This returns the read-only copy, so add or remove on it throws
    // UnsupportedOperationException.
    return signaturePolicies;
  }

  public Instant expiresAt() {
    return expiresAt;
  }

  @Override
  public String toString() {
    // Only the id, context code and item count are printed, so names and the CPF stay out of the
    // text form.
    return "ClaimedRequest[" + id + ", " + signingContextCode + ", " + itemCount + " item(s)]";
  }
}
