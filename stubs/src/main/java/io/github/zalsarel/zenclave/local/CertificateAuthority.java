package io.github.zalsarel.zenclave.local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.zalsarel.zenclave.signer.TestPki;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Stand-in: a autoridade certificadora da PKI de teste, com as CRLs e o OCSP em HTTP. Publica em
 * {@code <base>/crl/} as listas da raiz e da AC intermediária (esta com os seriais revogados até
 * agora) e responde OCSP em {@code <base>/ocsp}, assinado pela chave da intermediária.
 */
public final class CertificateAuthority {

  private final TestPki pki;
  private final String ocspUrl;
  private final PrivateKey ocspKey;
  private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();

  CertificateAuthority(HttpServer http, String baseUrl) {
    this.pki = TestPki.create(baseUrl + "/crl");
    this.ocspUrl = baseUrl + "/ocsp";
    this.ocspKey = intermediateKey(pki);
    http.createContext("/crl/", this::crl);
    http.createContext("/ocsp", this::ocsp);
  }

  public TestPki pki() {
    return pki;
  }

  /** Emite uma folha com o OCSP deste servidor e a grava em {@code p12} com a senha dada. */
  public TestPki.Issued issue(String name, String cpf, Path p12, char[] password) {
    TestPki.Issued issued = pki.issue(name, cpf, ocspUrl);
    pki.writePkcs12(issued, p12, password);
    return issued;
  }

  /** Revoga o serial: entra na próxima lista da intermediária e nas respostas OCSP. */
  public void revoke(BigInteger serial) {
    revoked.add(serial);
  }

  private void crl(HttpExchange ex) throws IOException {
    String name = ex.getRequestURI().getPath().substring("/crl/".length());
    byte[] body =
        switch (name) {
          case TestPki.ROOT_CRL -> pki.rootCrl();
          case TestPki.INTERMEDIATE_CRL -> pki.intermediateCrl(revoked.toArray(BigInteger[]::new));
          default -> null;
        };
    reply(ex, body == null ? 404 : 200, "application/pkix-crl", body == null ? new byte[0] : body);
  }

  private void ocsp(HttpExchange ex) throws IOException {
    try {
      byte[] body = answer(ex.getRequestBody().readAllBytes()).getEncoded();
      reply(ex, 200, "application/ocsp-response", body);
    } catch (GeneralSecurityException | OperatorCreationException | OCSPException e) {
      throw new IOException("Falha ao montar a resposta OCSP: " + e.getMessage(), e);
    }
  }

  /** Bom ou revogado por serial; desconhecido quando o pedido é de outra AC. */
  private OCSPResp answer(byte[] body)
      throws GeneralSecurityException, OperatorCreationException, OCSPException {
    OCSPReq request;
    try {
      request = new OCSPReq(body);
    } catch (IOException e) {
      return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
    }
    DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
    var issuer = new JcaX509CertificateHolder(pki.intermediate());
    var b =
        new JcaBasicOCSPRespBuilder(
            pki.intermediate().getPublicKey(), digests.get(CertificateID.HASH_SHA1));
    Date now = new Date();
    for (Req req : request.getRequestList()) {
      CertificateID id = req.getCertID();
      CertificateStatus status;
      if (!id.matchesIssuer(issuer, digests)) {
        status = new UnknownStatus();
      } else if (revoked.contains(id.getSerialNumber())) {
        // Each answer gives the current time as the revocation time and always keyCompromise as
        // the reason; a real OCSP responder reports the time and reason recorded when the serial
        // was revoked.
        status = new RevokedStatus(now, CRLReason.keyCompromise);
      } else {
        status = CertificateStatus.GOOD;
      }
      b.addResponse(id, status);
    }
    BasicOCSPResp basic =
        b.build(
            new JcaContentSignerBuilder("SHA256withRSA").build(ocspKey),
            null,
            now);
    return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic);
  }

  /** O TestPki não expõe a chave da intermediária; a AC, que a tem, lê o campo. */
  private static PrivateKey intermediateKey(TestPki pki) {
    try {
      var field = TestPki.class.getDeclaredField("intermediate");
      field.setAccessible(true);
      return ((TestPki.Issued) field.get(pki)).keys().getPrivate();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void reply(HttpExchange ex, int code, String type, byte[] body)
      throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (var out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
