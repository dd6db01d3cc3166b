package io.github.zalsarel.zenclave.client.signing;

import java.util.Objects;

/** Uma assinatura a submeter: o enunciado e o envelope CMS dele. */
public final class SubmittedItem {

  private final long statementId;
  private final String cmsBase64;

  /**
   * @param statementId id do enunciado assinado.
   * @param cmsBase64   o envelope CMS do enunciado, em base64.
   */
  public SubmittedItem(long statementId, String cmsBase64) {
    // Zero is accepted, and only negative ids throw. The base64 text is only null-checked, never
    // decoded here.
    if (statementId < 0) {
      throw new IllegalArgumentException("Id negativo: " + statementId);
    }
    this.statementId = statementId;
    this.cmsBase64 = Objects.requireNonNull(cmsBase64, "cmsBase64");
  }

  public long statementId() {
    return statementId;
  }

  /** Envelope CMS em base64. */
  public String cmsBase64() {
    return cmsBase64;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SubmittedItem)) {
      return false;
    }
    SubmittedItem i = (SubmittedItem) o;
    // This compares the base64 text as is, so differently encoded copies of the same bytes are not
    // equal.
    return statementId == i.statementId && cmsBase64.equals(i.cmsBase64);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statementId, cmsBase64);
  }

  @Override
  public String toString() {
    // O envelope fica fora da representação textual.
    return "SubmittedItem[" + statementId + "]";
  }
}
