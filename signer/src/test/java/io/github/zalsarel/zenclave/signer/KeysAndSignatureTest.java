/*
 * Checks three things against one shared test PKI: reading and masking the CPF in a certificate,
 * producing a detached CAdES signature with its signed attributes, and choosing the signing key
 * inside a PKCS#12 file. The issue method runs once before all tests and creates the PKI and one
 * leaf certificate carrying CPF. Every test reads that same pki and leaf. The key-choice test also
 * builds a second keystore whose only certificate has no CPF.
 */
package io.github.zalsarel.zenclave.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Optional;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O CPF do certificado, a assinatura CAdES e a escolha da chave num .p12, sobre a TestPki. */
class KeysAndSignatureTest {

  /**
   * Used both to issue the leaf and as the CPF filter, so the filtered lookup must find the leaf.
   */
  static final String CPF = "52998224725";
  static final char[] PIN = "1234".toCharArray();

  static TestPki pki;
  static TestPki.Issued leaf;

  /**
   * Static and run once, so every test sees the same keys and certificates.
   */
  @BeforeAll
  static void issue() {
    pki = TestPki.create();
    leaf = pki.issue("Ana de Teste", CPF);
  }

  @Test
  void cpfOfTheCertificate() {
    assertEquals(Optional.of(CPF), CertificateCpf.of(leaf.certificate()));
    assertEquals(Optional.empty(), CertificateCpf.of(pki.intermediate()));
    assertTrue(CertificateCpf.isValid("11144477735"));
    // Rejected inputs are null, 10 and 12 digits, a letter, and two 11-digit strings differing
    // from CPF in one digit.
    for (String bad : new String[] {null, "5299822472", "529982247250", "5299822472a", "52998224735", "52998224724"}) {
      assertFalse(CertificateCpf.isValid(bad), bad);
    }
    // Masking keeps the middle six digits with dots and a dash. A string that is not a full CPF,
    // such as "123", is masked completely.
    assertEquals("***.982.247-**", CertificateCpf.masked(CPF));
    assertEquals("***.***.***-**", CertificateCpf.masked("123"));
  }

  @Test
  void cadesDetachedWithSigningCertificateAndPolicy() throws Exception {
    byte[] content = "zenclave.statement.v1\nconteúdo\n".getBytes(StandardCharsets.UTF_8);
    byte[] der = CadesSigner.sign(content, leaf.keys().getPrivate(), null,
        List.of(leaf.certificate(), pki.intermediate()), CadesSigner.AdRbPolicy.V2_4);

    // Detached means the content is not inside the DER, so the verifier below has to be given the
    // same bytes again.
    assertTrue(new CMSSignedData(der).isDetachedSignature());
    var verifier = new JcaSimpleSignerInfoVerifierBuilder().build(leaf.certificate());
    SignerInformation signer =
        new CMSSignedData(new CMSProcessableByteArray(content), der).getSignerInfos().iterator().next();
    assertTrue(signer.verify(verifier));

    var attrs = signer.getSignedAttributes();
    var certId = SigningCertificateV2.getInstance(
        attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0)).getCerts()[0];
    // The signing-certificate attribute must carry the SHA-256 of the leaf's DER encoding.
    assertArrayEquals(DocumentCheck.sha256(leaf.certificate().getEncoded()), certId.getCertHash());
    var policy = SignaturePolicyIdentifier.getInstance(
        attrs.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId).getAttrValues().getObjectAt(0));
    assertEquals(CadesSigner.AdRbPolicy.V2_4.oid(), policy.getSignaturePolicyId().getSigPolicyId().getId());

    // The same signature over different bytes must fail with a digest mismatch exception, not by
    // returning false.
    SignerInformation other = new CMSSignedData(new CMSProcessableByteArray("outro".getBytes(StandardCharsets.UTF_8)), der)
        .getSignerInfos().iterator().next();
    assertThrows(CMSSignerDigestMismatchException.class, () -> other.verify(verifier));
  }

  @Test
  void pkcs12ChoosesTheOneECpf(@TempDir Path dir) throws Exception {
    Path p12 = dir.resolve("ana.p12");
    pki.writePkcs12(leaf, p12, PIN);
    // With a null CPF filter, the only key carrying a CPF is chosen, together with its issuer and
    // private key.
    var key = SigningKeys.pkcs12(p12, PIN, null);
    assertEquals(leaf.certificate(), key.certificate());
    assertEquals(pki.intermediate(), key.issuer());
    assertArrayEquals(leaf.keys().getPrivate().getEncoded(), key.key().getEncoded());
    assertEquals(leaf.certificate(), SigningKeys.pkcs12(p12, PIN, CPF).certificate());

    // A CPF that matches no certificate fails, and the message masks both the requested CPF and
    // the ones found.
    var wrong = assertThrows(IllegalStateException.class, () -> SigningKeys.pkcs12(p12, PIN, "11144477735"));
    assertEquals("Nenhum certificado com o CPF de quem pediu (***.444.777-**). Encontrados: ***.982.247-**.",
        wrong.getMessage());

    // Uma chave cujo certificado não traz CPF (o da AC).
    Path noCpf = dir.resolve("ac.p12");
    // The keystore is built by hand: the leaf's private key is paired with the intermediate
    // certificate, which has no CPF.
    var store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("ac", leaf.keys().getPrivate(), PIN, new Certificate[] {pki.intermediate()});
    try (var out = Files.newOutputStream(noCpf)) {
      store.store(out, PIN);
    }
    var none = assertThrows(IllegalStateException.class, () -> SigningKeys.pkcs12(noCpf, PIN, null));
    assertEquals("Nenhum certificado de e-CPF. Encontrados: sem CPF.", none.getMessage());
  }
}
