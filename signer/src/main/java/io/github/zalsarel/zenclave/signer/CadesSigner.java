package io.github.zalsarel.zenclave.signer;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes the CAdES signature of a document string. The text is never reshaped:
 * it enters the CMS as raw, detached content and nothing around it changes.
 */
public final class CadesSigner {

  /**
   * The AD-RB signature policies this signer can reference: each carries its
   * OID and the SHA-256 of the policy, as written into the
   * {@code sigPolicyId} attribute.
   */
  public enum AdRbPolicy {
    /**
     * Each hash is 64 hex digits, which parse to the 32-byte SHA-256 of that policy. The OID and
     * the hash must change together.
     */
    V2_3("2.16.76.1.7.1.1.2.3", "b16e88bbf77322a67995b79078778ed3d0ea7c88587b6f6d518b715e8f76a3d5"),
    V2_4("2.16.76.1.7.1.1.2.4", "1f3c904c44c392feef447e21faa7a04e85d9c0153346320f557b7042af5dcf13");

    private final String oid;
    private final byte[] hash;

    AdRbPolicy(String oid, String hashHex) {
      this.oid = oid;
      // parseHex throws on an odd length or a non-hex character. Because this runs in the enum
      // constructor, a bad string fails the first use of the enum.
      this.hash = HexFormat.of().parseHex(hashHex);
    }

    public String oid() {
      return oid;
    }

    /** Accepts the human-facing version number ({@code "2.3"} / {@code "2.4"}). */
    public static AdRbPolicy fromVersion(String version) {
      // Matching is exact, so "2.3 " or "v2.3" reach the default branch. A null version throws
      // NullPointerException from the switch.
      return switch (version) {
        case "2.3" -> V2_3;
        case "2.4" -> V2_4;
        default ->
            throw new IllegalArgumentException(
                "Política AD-RB desconhecida: " + version + " (2.3 ou 2.4).");
      };
    }
  }

  /**
   * The provider is passed as an object, so it never needs registering in java.security.Security.
   */
  private static final BouncyCastleProvider BC = new BouncyCastleProvider();

  private CadesSigner() {}

  /**
   * Signs {@code document} detached, with SHA256withRSA, carrying the signer
   * certificate in ESS {@code signing-certificate-v2} and the chosen AD-RB
   * signature policy.
   *
   * <p>{@code keyProvider} is the provider that holds the key, or
   * {@code null} for the bundled Bouncy Castle.
   *
   * @return the DER CMS SignedData
   */
  public static byte[] sign(
      byte[] document,
      PrivateKey key,
      String keyProvider,
      List<X509Certificate> chain,
      AdRbPolicy policy) {
    // The first chain entry is taken as the signer certificate. An empty chain throws
    // IndexOutOfBoundsException before anything is built.
    X509Certificate signer = chain.get(0);
    try {
      ASN1EncodableVector attrs = new ASN1EncodableVector();
      // SHA-256 over the signer certificate's full DER encoding.
      var certHash = DocumentCheck.sha256(signer.getEncoded());
      // An ESSCertIDv2 built from a hash alone declares SHA-256 as its algorithm, so certHash has
      // to stay SHA-256.
      attrs.add(
          new Attribute(
              PKCSObjectIdentifiers.id_aa_signingCertificateV2,
              new DERSet(new SigningCertificateV2(new ESSCertIDv2[] {new ESSCertIDv2(certHash)}))));
      // The algorithm is declared as SHA-256 to match the 32-byte value held in the enum.
      SignaturePolicyId policyId =
          new SignaturePolicyId(
              new ASN1ObjectIdentifier(policy.oid),
              new OtherHashAlgAndValue(
                  new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                  new DEROctetString(policy.hash)));
      attrs.add(
          new Attribute(
              PKCSObjectIdentifiers.id_aa_ets_sigPolicyId,
              new DERSet(new SignaturePolicyIdentifier(policyId))));

      var signerBuilder = new JcaContentSignerBuilder("SHA256withRSA");
      // A key from a named provider is signed by that provider. Without one, the bundled Bouncy
      // Castle instance signs.
      if (keyProvider != null) {
        signerBuilder.setProvider(keyProvider);
      } else {
        signerBuilder.setProvider(BC);
      }
      ContentSigner contentSigner = signerBuilder.build(key);

      // Digests always run in Bouncy Castle, whatever keyProvider is. Only the signature step goes
      // to the key's provider.
      var builder =
          new JcaSignerInfoGeneratorBuilder(
              new JcaDigestCalculatorProviderBuilder().setProvider(BC).build());
      // The default generator adds contentType, messageDigest and signingTime alongside these two
      // attributes.
      builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attrs)));
      var gen = new CMSSignedDataGenerator();
      gen.addSignerInfoGenerator(builder.build(contentSigner, signer));
      // The whole chain is embedded, signer certificate included.
      gen.addCertificates(new JcaCertStore(new ArrayList<>(chain)));
      // false = EncapsulatedContentInfo sem eContent: detached.
      return gen.generate(new CMSProcessableByteArray(document), false)
          .toASN1Structure()
          .getEncoded("DER");
    } catch (CertificateEncodingException
        | OperatorCreationException
        | CMSException
        | IOException e) {
      // Every checked failure leaves as an unchecked exception, and the cause is kept.
      throw new IllegalStateException("Falha ao assinar: " + e.getMessage(), e);
    }
  }

}
