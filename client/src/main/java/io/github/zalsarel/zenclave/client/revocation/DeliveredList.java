/*
 * Immutable reference to a revocation list the canister accepted, built by
 * RevocationClient.toDelivered from the accepted case of a deliverChunk reply.
 */
package io.github.zalsarel.zenclave.client.revocation;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** Referência de uma lista aceita pelo canister ({@code DeliveredList}). */
public final class DeliveredList {
  private final String issuer;
  /**
   * Nullable: null when the reply's opt number was absent; number() exposes it as Optional, so
   * callers never see null.
   */
  private final Long number;
  private final Instant thisUpdate;
  private final Instant validUntil;

  public DeliveredList(String issuer, Long number, Instant thisUpdate,
      Instant validUntil) {
    this.issuer = Objects.requireNonNull(issuer, "issuer");
    this.number = number;
    this.thisUpdate = Objects.requireNonNull(thisUpdate, "thisUpdate");
    this.validUntil = Objects.requireNonNull(validUntil, "validUntil");
  }

  public String issuer() {
    return issuer;
  }

  public Optional<Long> number() {
    return Optional.ofNullable(number);
  }

  public Instant thisUpdate() {
    return thisUpdate;
  }

  public Instant validUntil() {
    return validUntil;
  }

  @Override
  public String toString() {
    // An absent number prints as "null"; validUntil is left out.
    return "DeliveredList{" + issuer + ", nº " + number + ", " + thisUpdate + "}";
  }
}
