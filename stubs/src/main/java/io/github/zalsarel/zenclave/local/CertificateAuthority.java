package io.github.zalsarel.zenclave.local;

import com.sun.net.httpserver.HttpServer;

import io.github.zalsarel.zenclave.signer.TestPki;

/** Stand-in: a autoridade certificadora da PKI de teste, com as CRLs e o OCSP em HTTP. */
public final class CertificateAuthority {

  private final TestPki pki;

  CertificateAuthority(HttpServer http, String baseUrl) {
    this.pki = TestPki.create(baseUrl + "/crl");
  }

  public TestPki pki() {
    return pki;
  }
}
