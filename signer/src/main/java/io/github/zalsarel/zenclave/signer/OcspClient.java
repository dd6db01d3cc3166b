package io.github.zalsarel.zenclave.signer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Consulta (RFC 6960) a situação do certificado que assina, junto à AC emissora.
 *
 * <p>Muitas ACs não oferecem o serviço, e falhar não derruba a remessa: as assinaturas seguem sem
 * a resposta, e o estado diz o que aconteceu.
 */
public final class OcspClient {

  /**
   * Applied separately to connecting and to reading, so one lookup can wait about 30 seconds
   * before it reports FAILED. The 15000 ms fits the int that the setters take.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(15);

  /**
   * Each constant carries the short sentence for the summary. Only SENT comes with a response.
   */
  public enum Status {
    /** A resposta OCSP foi enviada junto. */
    SENT("A situação do certificado (OCSP) foi enviada junto."),
    /** O certificado não diz onde consultar; a AC publica só a lista de revogação. */
    NOT_OFFERED("O certificado não oferece consulta OCSP: a AC publica só a lista de revogação."),
    /** O serviço da AC não respondeu. */
    FAILED("O serviço OCSP da AC não respondeu; as assinaturas seguiram sem a resposta."),
    /** Sem o certificado da AC emissora não há como montar o pedido. */
    NO_ISSUER("Sem o certificado da AC emissora, a situação (OCSP) não foi consultada."),
    /** Desligado pela opção correspondente. */
    SKIPPED("A consulta OCSP foi desligada.");

    private final String message;

    Status(String message) {
      this.message = message;
    }

    /** A frase curta, para o resumo. */
    public String message() {
      return message;
    }
  }

  /** O resultado da consulta: a resposta assinada (quando houve), o estado e o detalhe. */
  public record Lookup(Status status, byte[] response, String detail) {
    public static Lookup skipped() {
      return new Lookup(Status.SKIPPED, null, null);
    }

    /**
     * The response stays null in every result that is not SENT.
     */
    static Lookup without(Status status, String detail) {
      return new Lookup(status, null, detail);
    }

    public boolean sent() {
      return status == Status.SENT;
    }
  }

  private OcspClient() {}

  /** Onde a AC publica o respondedor OCSP deste certificado, se disser. */
  public static Optional<String> responderUrl(X509Certificate certificate) {
    // The value is the DER OCTET STRING that wraps the extension, so it is unwrapped below. Null
    // means the certificate has no AIA extension, which gives NOT_OFFERED.
    var extension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
    if (extension == null) return Optional.empty();
    var aia = AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(extension).getOctets());
    for (var d : aia.getAccessDescriptions()) {
      // Only an OCSP entry in URI form counts. Other access methods are skipped, and the first
      // match wins.
      if (d.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_ocsp)
          && d.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
        return Optional.of(d.getAccessLocation().getName().toString());
      }
    }
    return Optional.empty();
  }

  /**
   * A resposta assinada da situação do certificado {@code certificate}, segundo a AC {@code issuer}.
   */
  public static Lookup fetch(X509Certificate certificate, X509Certificate issuer) {
    // This is checked before the URL, so a missing issuer reports NO_ISSUER even for a certificate
    // that offers no OCSP.
    if (issuer == null) return Lookup.without(Status.NO_ISSUER, null);
    var url = responderUrl(certificate);
    if (url.isEmpty()) return Lookup.without(Status.NOT_OFFERED, null);
    try {
      // The request is built inside the try, so digest and encoding errors end as FAILED. The url
      // is known to be non-empty here, so the catch may call url.get().
      var request = request(certificate.getSerialNumber(), issuer);
      // A malformed or relative URL throws IllegalArgumentException, which the catch also turns
      // into FAILED.
      HttpURLConnection http = (HttpURLConnection) URI.create(url.get()).toURL().openConnection();
      http.setConnectTimeout((int) TIMEOUT.toMillis());
      http.setReadTimeout((int) TIMEOUT.toMillis());
      // This must come before getOutputStream, or the connection will not send a body.
      http.setDoOutput(true);
      http.setRequestMethod("POST");
      http.setRequestProperty("Content-Type", "application/ocsp-request");
      http.setRequestProperty("Accept", "application/ocsp-response");
      try (var out = http.getOutputStream()) {
        out.write(request);
      }
      int code = http.getResponseCode();
      if (code != 200) {
        return Lookup.without(Status.FAILED, url.get() + ": HTTP " + code);
      }
      byte[] body;
      try (var in = http.getInputStream()) {
        body = in.readAllBytes();
      }
      var response = new OCSPResp(body);
      // SUCCESSFUL is the responder's processing status. The certificate status inside the body is
      // passed on as received.
      if (response.getStatus() != OCSPResp.SUCCESSFUL) {
        return Lookup.without(
            Status.FAILED, url.get() + ": respondedor recusou (status " + response.getStatus() + ")");
      }
      // The raw bytes are kept, not re-encoded, so what is sent is exactly what the responder
      // returned.
      return new Lookup(Status.SENT, body, url.get());
    } catch (IOException | IllegalArgumentException | OCSPException
        | OperatorCreationException
        | CertificateEncodingException e) {
      return Lookup.without(Status.FAILED, url.get() + ": " + e);
    }
  }

  /** O pedido OCSP (DER) para o número de série, identificado pela AC emissora. */
  static byte[] request(BigInteger serial, X509Certificate issuer)
      throws OperatorCreationException,
          OCSPException,
          CertificateEncodingException,
          IOException {
    // The CertID hashes the issuer's name and key with SHA-1. The serial comes from the signing
    // certificate.
    var id =
        new CertificateID(
            new JcaDigestCalculatorProviderBuilder()
                .build()
                .get(CertificateID.HASH_SHA1),
            new JcaX509CertificateHolder(issuer),
            serial);
    // There is one CertID, with no nonce and no requestor signature, so the bytes depend only on
    // the issuer and the serial.
    return new OCSPReqBuilder()
        .addRequest(id)
        .build()
        .getEncoded();
  }
}
