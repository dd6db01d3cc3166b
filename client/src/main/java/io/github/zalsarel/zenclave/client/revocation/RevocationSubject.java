package io.github.zalsarel.zenclave.client.revocation;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * O certificado cuja revogação se consulta: o número de série (não negativo),
 * as URLs das CRLs e os emissores em DER. Os arrays são copiados na entrada e
 * na saída.
 */
public final class RevocationSubject {
  private final BigInteger serial;
  private final List<String> crlUrls;
  private final List<byte[]> issuers;

  public RevocationSubject(BigInteger serial, List<String> crlUrls,
      List<byte[]> issuers) {
    this.serial = Objects.requireNonNull(serial, "serial");
    // Zero is accepted; only a negative serial is refused, since it goes out as a nat.
    if (serial.signum() < 0) {
      throw new IllegalArgumentException("Número de série negativo.");
    }
    this.crlUrls = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(crlUrls, "crlUrls")));
    List<byte[]> copies = new ArrayList<>();
    for (byte[] der : Objects.requireNonNull(issuers, "issuers")) {
      // A null element is refused, and each array is cloned so later changes by the caller never
      // reach it.
      copies.add(Objects.requireNonNull(der, "issuers[]").clone());
    }
    this.issuers = Collections.unmodifiableList(copies);
  }

  public BigInteger serial() {
    return serial;
  }

  public List<String> crlUrls() {
    return crlUrls;
  }

  /**
   * Each call returns a new mutable list of fresh clones, so changes to it never reach this
   * subject.
   */
  public List<byte[]> issuers() {
    List<byte[]> copies = new ArrayList<>();
    for (byte[] der : issuers) {
      copies.add(der.clone());
    }
    return copies;
  }
}
