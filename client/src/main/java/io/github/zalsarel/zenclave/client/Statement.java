/*
 * Holds one statement as an immutable value: its ids, schema version, payload with its canonical
 * form and hashes, submission, cancellation and attestation times, a copy of its signing
 * requirements and its last change. The effective state is derived from the two optional times
 * rather than stored. Equality covers every field, while hashing uses three. Requirement pairs a
 * role name with a quantity and is compared by both.
 */
package io.github.zalsarel.zenclave.client;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Uma declaração completa. */
public final class Statement {
  /** Papel de assinatura exigido e a quantidade exigida. */
  public static final class Requirement {
    /**
     * Required; a null role fails in the constructor. The quantity is stored as given, with no
     * range check.
     */
    private final String roleName;
    private final long quantity;

    public Requirement(String roleName, long quantity) {
      this.roleName = Objects.requireNonNull(roleName, "roleName");
      this.quantity = quantity;
    }

    public String roleName() { return roleName; }

    public long quantity() { return quantity; }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Requirement)) {
        return false;
      }
      Requirement r = (Requirement) o;
      return quantity == r.quantity && roleName.equals(r.roleName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(roleName, quantity);
    }

    @Override
    public String toString() {
      // A role named signer with quantity 2 prints as signer x2.
      return roleName + " x" + quantity;
    }
  }

  private final long id;
  private final long organizationId;
  private final long signingContextId;
  private final long payloadSchemaId;
  private final long payloadSchemaVersion;
  private final long sourceId;
  private final String payload;
  private final String canonicalForm;
  private final String canonicalHash;
  private final String schemaHash;
  private final Instant submittedAt;
  /**
   * Absence is an empty Optional; passing null instead of Optional.empty() fails in the
   * constructor.
   */
  private final Optional<Instant> canceledAt;
  private final Optional<Instant> attestedAt;
  /**
   * Unmodifiable copy, so later changes to the caller's list don't reach this object.
   */
  private final List<Requirement> requirementsSnapshot;
  private final Instant lastChange;

  public Statement(
      long id,
      long organizationId,
      long signingContextId,
      long payloadSchemaId,
      long payloadSchemaVersion,
      long sourceId,
      String payload,
      String canonicalForm,
      String canonicalHash,
      String schemaHash,
      Instant submittedAt,
      Optional<Instant> canceledAt,
      Optional<Instant> attestedAt,
      List<Requirement> requirementsSnapshot,
      Instant lastChange) {
    this.id = id;
    this.organizationId = organizationId;
    this.signingContextId = signingContextId;
    this.payloadSchemaId = payloadSchemaId;
    this.payloadSchemaVersion = payloadSchemaVersion;
    this.sourceId = sourceId;
    this.payload = Objects.requireNonNull(payload, "payload");
    this.canonicalForm = Objects.requireNonNull(canonicalForm, "canonicalForm");
    this.canonicalHash = Objects.requireNonNull(canonicalHash, "canonicalHash");
    this.schemaHash = Objects.requireNonNull(schemaHash, "schemaHash");
    this.submittedAt = Objects.requireNonNull(submittedAt, "submittedAt");
    this.canceledAt = Objects.requireNonNull(canceledAt, "canceledAt");
    this.attestedAt = Objects.requireNonNull(attestedAt, "attestedAt");
    // This argument has no requireNonNull, but copying a null list into an ArrayList still throws
    // NullPointerException, just without the parameter name.
    this.requirementsSnapshot =
        Collections.unmodifiableList(new ArrayList<>(requirementsSnapshot));
    this.lastChange = Objects.requireNonNull(lastChange, "lastChange");
  }

  public long id() { return id; }

  public long organizationId() { return organizationId; }

  public long signingContextId() { return signingContextId; }

  public long payloadSchemaId() { return payloadSchemaId; }

  public long payloadSchemaVersion() { return payloadSchemaVersion; }

  public long sourceId() { return sourceId; }

  public String payload() { return payload; }

  public String canonicalForm() { return canonicalForm; }

  public String canonicalHash() { return canonicalHash; }

  public String schemaHash() { return schemaHash; }

  public Instant submittedAt() { return submittedAt; }

  public Optional<Instant> canceledAt() { return canceledAt; }

  public Optional<Instant> attestedAt() { return attestedAt; }

  public List<Requirement> requirementsSnapshot() { return requirementsSnapshot; }

  public Instant lastChange() { return lastChange; }

  /** O estado efetivo da declaração: cancelamento prevalece sobre atestação. */
  public StatementStatus status() {
    // Cancellation is checked first, so a statement with both times set reports CANCELED; only
    // with neither set is it PENDING.
    if (canceledAt.isPresent()) {
      return StatementStatus.CANCELED;
    }
    if (attestedAt.isPresent()) {
      return StatementStatus.ATTESTED;
    }
    return StatementStatus.PENDING;
  }

  public boolean isCanceled() {
    return canceledAt.isPresent();
  }

  /**
   * Reads the time directly, apart from the precedence in status(): a canceled statement that was
   * also attested still answers true here.
   */
  public boolean isAttested() {
    return attestedAt.isPresent();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Statement)) {
      return false;
    }
    Statement s = (Statement) o;
    // Compares every field, including both optional times and the requirement list in order.
    return id == s.id
        && organizationId == s.organizationId
        && signingContextId == s.signingContextId
        && payloadSchemaId == s.payloadSchemaId
        && payloadSchemaVersion == s.payloadSchemaVersion
        && sourceId == s.sourceId
        && payload.equals(s.payload)
        && canonicalForm.equals(s.canonicalForm)
        && canonicalHash.equals(s.canonicalHash)
        && schemaHash.equals(s.schemaHash)
        && submittedAt.equals(s.submittedAt)
        && canceledAt.equals(s.canceledAt)
        && attestedAt.equals(s.attestedAt)
        && requirementsSnapshot.equals(s.requirementsSnapshot)
        && lastChange.equals(s.lastChange);
  }

  @Override
  public int hashCode() {
    // Uses only id, canonical hash and last change, all of which equals also compares, so equal
    // statements hash alike.
    return Objects.hash(id, canonicalHash, lastChange);
  }

  @Override
  public String toString() {
    // The status shown is computed by status() at call time, so a statement that is both canceled
    // and attested prints as CANCELED.
    return "Statement[id="
        + id
        + ", signingContextId="
        + signingContextId
        + ", payloadSchemaVersion="
        + payloadSchemaVersion
        + ", status="
        + status()
        + ", canonicalHash="
        + canonicalHash
        + "]";
  }
}
