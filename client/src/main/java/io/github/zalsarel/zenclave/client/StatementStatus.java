package io.github.zalsarel.zenclave.client;

/** Estado efetivo de uma declaração. */
public enum StatementStatus {
  /**
   * Derived by status() from the instants. A canceled statement is CANCELED even if it was also
   * attested.
   */
  PENDING,
  ATTESTED,
  CANCELED,
}
