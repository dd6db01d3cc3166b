package io.github.zalsarel.zenclave.client.signing;

import io.github.zalsarel.zenclave.client.ZenclaveValidationException.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * O desfecho de um item no {@code submitSigningRequest}, na mesma posição do item
 * enviado: assinado, com a {@code signatureId}, ou rejeitado, com os erros.
 */
public final class ItemOutcome {

  private final long statementId;
  private final Long signatureId;
  private final boolean attested;
  private final List<ValidationError> errors;

  private ItemOutcome(long statementId, Long signatureId, boolean attested, List<ValidationError> errors) {
    this.statementId = statementId;
    this.signatureId = signatureId;
    this.attested = attested;
    // The list is copied and wrapped, so later changes to the caller's list never reach this
    // outcome.
    this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
  }

  /** Um item assinado. */
  public static ItemOutcome signed(long statementId, long signatureId, boolean attested) {
    return new ItemOutcome(statementId, signatureId, attested, Collections.emptyList());
  }

  /** Um item rejeitado, com os seus erros. */
  public static ItemOutcome rejected(long statementId, List<ValidationError> errors) {
    // A null signatureId is the only marker of a rejected item, and isSigned and signatureId()
    // rely on it.
    return new ItemOutcome(statementId, null, false, Objects.requireNonNull(errors, "errors"));
  }

  public long statementId() {
    return statementId;
  }

  /** O item foi assinado (os erros vêm vazios). */
  public boolean isSigned() {
    // The signed state is read from signatureId alone, so it must stay null exactly when the item
    // was rejected.
    return signatureId != null;
  }

  /** A assinatura; lança se o item foi rejeitado. */
  public long signatureId() {
    if (signatureId == null) {
      throw new IllegalStateException("Item recusado: sem assinatura.");
    }
    return signatureId;
  }

  /** O indicador {@code attested} devolvido pelo backend; falso se o item foi rejeitado. */
  public boolean attested() {
    return attested;
  }

  /** Os erros do item; vazio se o item foi assinado. */
  public List<ValidationError> errors() {
    return errors;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ItemOutcome)) {
      return false;
    }
    ItemOutcome i = (ItemOutcome) o;
    // signatureId is boxed and may be null, hence Objects.equals. The error lists compare element
    // by element, in order.
    return statementId == i.statementId && Objects.equals(signatureId, i.signatureId)
        && attested == i.attested && errors.equals(i.errors);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statementId, signatureId, attested, errors);
  }

  @Override
  public String toString() {
    return isSigned()
        ? "ItemOutcome[" + statementId + " signed " + signatureId + (attested ? ", attested]" : "]")
        : "ItemOutcome[" + statementId + " rejected " + errors + "]";
  }
}
