package io.github.zalsarel.zenclave.signer;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

/** O CPF de um certificado de e-CPF (ICP-Brasil), lido do otherName 2.16.76.1.3.1. */
public final class CertificateCpf {

  static final String OID_PF = "2.16.76.1.3.1";

  private CertificateCpf() {}

  /** Os 11 dígitos do CPF do titular; vazio quando o certificado não traz um CPF válido. */
  public static Optional<String> of(X509Certificate certificate) {
    Collection<List<?>> names;
    try {
      names = certificate.getSubjectAlternativeNames();
    } catch (CertificateParsingException e) {
      return Optional.empty();
    }
    if (names == null) return Optional.empty();
    for (List<?> name : names) {
      // Only otherName entries (type 0) are read, as raw DER bytes.
      if (!Integer.valueOf(0).equals(name.get(0)) || !(name.get(1) instanceof byte[] der)) continue;
      try {
        // O JDK entrega o GeneralName inteiro: [0] IMPLICIT OtherName.
        var decoded = ASN1Primitive.fromByteArray(der);
        // Accepts the otherName either still wrapped in its implicit tag or already as a bare
        // sequence.
        var seq = decoded instanceof ASN1TaggedObject t
            ? ASN1Sequence.getInstance(t, false)
            : ASN1Sequence.getInstance(decoded);
        // otherNames with other OIDs are skipped and the search continues.
        if (!OID_PF.equals(seq.getObjectAt(0).toString())) continue;
        // Oito dígitos da data de nascimento, depois o CPF.
        String value = text(ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getExplicitBaseObject());
        // The first otherName with this OID decides: 8 birth-date characters, then the CPF in
        // characters 8 to 18, so at least 19 are needed.
        if (value == null || value.length() < 19) return Optional.empty();
        String cpf = value.substring(8, 19);
        return isValid(cpf) ? Optional.of(cpf) : Optional.empty();
      } catch (java.io.IOException | IllegalArgumentException e) {
        // Any decoding failure yields empty rather than propagating.
        return Optional.empty();
      }
    }
    return Optional.empty();
  }

  private static String text(ASN1Encodable value) {
    if (value instanceof ASN1TaggedObject t) return text(t.getExplicitBaseObject());
    // ISO-8859-1 maps each byte to one char, so positions match byte offsets.
    if (value instanceof ASN1OctetString o) return new String(o.getOctets(), StandardCharsets.ISO_8859_1);
    if (value instanceof ASN1String s) return s.getString();
    return null;
  }

  /** Onze dígitos com os dois dígitos verificadores certos. */
  public static boolean isValid(String cpf) {
    if (cpf == null || !cpf.matches("\\d{11}")) return false;
    for (int check = 9; check <= 10; check++) {
      int sum = 0;
      // Weights run from check+1 down to 2: 10..2 over the first nine digits, then 11..2 over the
      // first ten.
      for (int i = 0; i < check; i++) sum += (cpf.charAt(i) - '0') * (check + 1 - i);
      // A remainder of 10 becomes 0. For 11144477735 the first sum is 162, 1620 % 11 = 3, and the
      // second sum is 204, 2040 % 11 = 5.
      int digit = sum * 10 % 11 % 10;
      if (digit != cpf.charAt(check) - '0') return false;
    }
    return true;
  }

  /** O CPF só com os dígitos do meio à mostra: ***.456.789-**. */
  public static String masked(String cpf) {
    // Any other length masks every digit.
    if (cpf == null || cpf.length() != 11) return "***.***.***-**";
    return "***." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-**";
  }
}
