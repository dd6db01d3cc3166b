/*
 * Holds an immutable snapshot of an external system's identity, its organization and signing
 * context, whether it may submit and consult, and its active payload schema versions. All fields
 * are set once in the constructor. The text fields and the version list reject null, and the list
 * is copied so the object never shares it with the caller. Equality covers every field, while
 * hashing and the text form use only a few of them.
 */
package io.github.zalsarel.zenclave.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Identificação imutável do sistema externo, de sua organização e do contexto de assinatura, com as permissões de
 * submissão e consulta e as versões ativas de schema de payload.
 */
public final class ExternalSystemAccess {
  private final long externalSystemId;
  private final String externalSystemName;
  private final long organizationId;
  private final String organizationName;
  private final boolean organizationActive;
  private final long signingContextId;
  private final String signingContextCode;
  private final String signingContextName;
  private final boolean canSubmit;
  private final boolean canConsult;
  /**
   * Unmodifiable copy of the caller's list; order and duplicates are kept as given, since the copy
   * is an ArrayList.
   */
  private final List<Long> activePayloadSchemaVersions;

  public ExternalSystemAccess(
      long externalSystemId,
      String externalSystemName,
      long organizationId,
      String organizationName,
      boolean organizationActive,
      long signingContextId,
      String signingContextCode,
      String signingContextName,
      boolean canSubmit,
      boolean canConsult,
      List<Long> activePayloadSchemaVersions) {
    this.externalSystemId = externalSystemId;
    this.externalSystemName = Objects.requireNonNull(externalSystemName, "externalSystemName");
    this.organizationId = organizationId;
    this.organizationName = Objects.requireNonNull(organizationName, "organizationName");
    this.organizationActive = organizationActive;
    this.signingContextId = signingContextId;
    this.signingContextCode = Objects.requireNonNull(signingContextCode, "signingContextCode");
    this.signingContextName = Objects.requireNonNull(signingContextName, "signingContextName");
    this.canSubmit = canSubmit;
    this.canConsult = canConsult;
    // Copying before wrapping means later changes to the caller's list don't show here. A null
    // list fails with the parameter name, while null elements are carried over into the copy.
    this.activePayloadSchemaVersions = Collections.unmodifiableList(
        new ArrayList<>(Objects.requireNonNull(activePayloadSchemaVersions, "activePayloadSchemaVersions")));
  }

  public long externalSystemId() {
    return externalSystemId;
  }

  public String externalSystemName() {
    return externalSystemName;
  }

  public long organizationId() {
    return organizationId;
  }

  public String organizationName() {
    return organizationName;
  }

  /** Se a organização do sistema está ativa. */
  public boolean organizationActive() {
    return organizationActive;
  }

  /** Id do contexto de assinatura. */
  public long signingContextId() {
    return signingContextId;
  }

  /** Código do contexto de assinatura. */
  public String signingContextCode() {
    return signingContextCode;
  }

  /** Nome do contexto de assinatura. */
  public String signingContextName() {
    return signingContextName;
  }

  /** Se é permitido submeter declarações. */
  public boolean canSubmit() {
    return canSubmit;
  }

  /** Se é permitido consultar. */
  public boolean canConsult() {
    return canConsult;
  }

  /** Versões de schema de payload ativas (lista imutável). */
  public List<Long> activePayloadSchemaVersions() {
    return activePayloadSchemaVersions;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ExternalSystemAccess)) {
      return false;
    }
    ExternalSystemAccess p = (ExternalSystemAccess) o;
    // Compares all eleven fields. The version lists are equal only with the same elements in the
    // same order, so [1, 2] and [2, 1] differ.
    return externalSystemId == p.externalSystemId
        && organizationId == p.organizationId
        && organizationActive == p.organizationActive
        && signingContextId == p.signingContextId
        && canSubmit == p.canSubmit
        && canConsult == p.canConsult
        && externalSystemName.equals(p.externalSystemName)
        && organizationName.equals(p.organizationName)
        && signingContextCode.equals(p.signingContextCode)
        && signingContextName.equals(p.signingContextName)
        && activePayloadSchemaVersions.equals(p.activePayloadSchemaVersions);
  }

  @Override
  public int hashCode() {
    // Hashes only four of the fields that equals checks, so equal objects still get equal hashes;
    // objects that differ only in names, organization state or versions collide.
    return Objects.hash(externalSystemId, signingContextId, canSubmit, canConsult);
  }

  @Override
  public String toString() {
    // Shows only the signing context and the permissions; system and organization names and ids
    // are left out of the text.
    return "ExternalSystemAccess[context=" + signingContextId + " " + signingContextName
        + ", canSubmit=" + canSubmit + ", canConsult=" + canConsult + "]";
  }
}
