/*
 * Holds a compact immutable view of a statement with the two optional times that decide its state.
 * status and changedAt both give cancellation precedence over attestation, so they always agree on
 * which time matters.
 */
package io.github.zalsarel.zenclave.client;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** Resumo leve de uma declaração: id, hash canônico, versão do schema e instantes de atestação e cancelamento. */
public final class StatementSummary {
  private final long id;
  private final String canonicalHash;
  private final long payloadSchemaVersion;
  private final Optional<Instant> attestedAt;
  private final Optional<Instant> canceledAt;

  public StatementSummary(
      long id,
      String canonicalHash,
      long payloadSchemaVersion,
      Optional<Instant> attestedAt,
      Optional<Instant> canceledAt) {
    this.id = id;
    this.canonicalHash = Objects.requireNonNull(canonicalHash, "canonicalHash");
    this.payloadSchemaVersion = payloadSchemaVersion;
    this.attestedAt = Objects.requireNonNull(attestedAt, "attestedAt");
    this.canceledAt = Objects.requireNonNull(canceledAt, "canceledAt");
  }

  public long id() { return id; }

  public String canonicalHash() { return canonicalHash; }

  public long payloadSchemaVersion() { return payloadSchemaVersion; }

  public Optional<Instant> attestedAt() { return attestedAt; }

  public Optional<Instant> canceledAt() { return canceledAt; }

  /** O estado efetivo da declaração: cancelamento prevalece sobre atestação. */
  public StatementStatus status() {
    // Same precedence as Statement.status(): with both times present the result is CANCELED.
    if (canceledAt.isPresent()) {
      return StatementStatus.CANCELED;
    }
    if (attestedAt.isPresent()) {
      return StatementStatus.ATTESTED;
    }
    return StatementStatus.PENDING;
  }

  /** Instante da mudança (o {@code canceledAt} quando cancelada, senão o {@code attestedAt}). */
  public Optional<Instant> changedAt() {
    // With only attestedAt set it returns that time; with neither set it returns an empty
    // Optional, matching PENDING.
    return canceledAt.isPresent() ? canceledAt : attestedAt;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StatementSummary)) {
      return false;
    }
    StatementSummary s = (StatementSummary) o;
    return id == s.id
        && canonicalHash.equals(s.canonicalHash)
        && payloadSchemaVersion == s.payloadSchemaVersion
        && attestedAt.equals(s.attestedAt)
        && canceledAt.equals(s.canceledAt);
  }

  @Override
  public int hashCode() {
    // Leaves out the schema version that equals compares, which still keeps equal summaries
    // hashing alike.
    return Objects.hash(id, canonicalHash, attestedAt, canceledAt);
  }

  @Override
  public String toString() {
    // Status is derived on each call rather than stored.
    return "StatementSummary[id=" + id + ", status=" + status() + ", canonicalHash=" + canonicalHash + "]";
  }
}
