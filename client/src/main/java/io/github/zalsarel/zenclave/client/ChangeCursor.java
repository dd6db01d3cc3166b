package io.github.zalsarel.zenclave.client;

import java.math.BigInteger;
import java.time.Instant;
import java.util.Objects;

/**
 * Posição no log de mudanças de declarações: um composto {@code <nanossegundos>-<id>} formado pelo instante da
 * mudança e pelo id da declaração.
 */
public final class ChangeCursor {
  private static final BigInteger NANOS_PER_SECOND = BigInteger.valueOf(1_000_000_000L);
  private final Instant at;
  private final long statementId;

  public ChangeCursor(Instant at, long statementId) {
    this.at = Objects.requireNonNull(at, "at");
    // Negative ids are rejected, so the id part of toString is always plain digits that parse can
    // read back.
    if (statementId < 0) {
      throw new IllegalArgumentException("Id negativo: " + statementId);
    }
    this.statementId = statementId;
  }

  /** Instante do cursor. */
  public Instant at() {
    return at;
  }

  /** Id da declaração no cursor. */
  public long statementId() {
    return statementId;
  }

  /** Nanossegundos desde a época, sem perda de precisão. */
  public BigInteger epochNanos() {
    return epochNanos(at);
  }

  /**
   * Exact for any Instant. For example, second 2 and nano 5 give 2000000005.
   */
  static BigInteger epochNanos(Instant i) {
    return BigInteger.valueOf(i.getEpochSecond())
        .multiply(NANOS_PER_SECOND)
        .add(BigInteger.valueOf(i.getNano()));
  }

  /**
   * parse only passes non-negative values, so the remainder lies in 0..999999999. longValueExact
   * throws ArithmeticException above the long range, and ofEpochSecond throws DateTimeException
   * outside the Instant range.
   */
  static Instant fromEpochNanos(BigInteger n) {
    BigInteger[] qr = n.divideAndRemainder(NANOS_PER_SECOND);
    return Instant.ofEpochSecond(qr[0].longValueExact(), qr[1].longValueExact());
  }

  /**
   * Reconstrói um cursor a partir da forma {@code <nanossegundos>-<id>}, a mesma produzida por {@link #toString()}.
   *
   * @throws IllegalArgumentException se {@code text} não tiver o formato {@code <nanossegundos>-<id>}, ou se o
   *     instante ou o id estiverem fora do intervalo representável
   */
  public static ChangeCursor parse(String text) {
    Objects.requireNonNull(text, "text");
    String t = text.trim();
    // Splits at the first dash. A leading minus leaves dash at 0 and is rejected, and any second
    // dash fails the digit check.
    int dash = t.indexOf('-');
    if (dash <= 0
        || dash == t.length() - 1
        || !digits(t.substring(0, dash))
        || !digits(t.substring(dash + 1))) {
      throw new IllegalArgumentException(
          "Posição inválida: " + text + " (esperado <nanossegundos>-<id>).");
    }
    try {
      return new ChangeCursor(
          fromEpochNanos(new BigInteger(t.substring(0, dash))),
          Long.parseLong(t.substring(dash + 1)));
    } catch (ArithmeticException | NumberFormatException | java.time.DateTimeException e) {
      throw new IllegalArgumentException("Posição fora do intervalo: " + text, e);
    }
  }

  private static boolean digits(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) < '0' || s.charAt(i) > '9') {
        return false;
      }
    }
    // An empty string has no bad characters, so emptiness is checked here.
    return !s.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ChangeCursor
        && at.equals(((ChangeCursor) o).at)
        && statementId == ((ChangeCursor) o).statementId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(at, statementId);
  }

  @Override
  public String toString() {
    // Same form parse reads, for example 2000000005-7.
    return epochNanos() + "-" + statementId;
  }
}
