package io.github.zalsarel.zenclave.local;

import io.github.zalsarel.zenclave.local.Statements.Refused;
import io.github.zalsarel.zenclave.signer.CadesSigner;
import io.github.zalsarel.zenclave.signer.CertificateCpf;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Stand-in: a conferência que o canister do Zenclave faz de uma assinatura CMS de pedido de
 * assinatura ou de cadastro: destacada sobre o documento, assinatura válida com o certificado que
 * ela traz, e uma política AD-RB aceita.
 */
final class CmsCheck {

  /** As políticas AD-RB que os pedidos aceitam: as que o assinador conhece. */
  static final List<String> POLICIES =
      Arrays.stream(CadesSigner.AdRbPolicy.values()).map(CadesSigner.AdRbPolicy::oid).toList();

  private static final BouncyCastleProvider BC = new BouncyCastleProvider();

  /** Quem assinou: o certificado e a sua AC emissora, se veio no CMS. */
  record Signer(X509Certificate certificate, Optional<X509Certificate> issuer) {

    Optional<String> cpf() {
      return CertificateCpf.of(certificate);
    }

    /** O nome do titular: o CN, sem o ":CPF" que a ICP-Brasil põe no fim. */
    String name() {
      X500Name x500 = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
      var cn = x500.getRDNs(BCStyle.CN);
      String name = cn.length == 0 ? x500.toString() : IETFUtils.valueToString(cn[0].getFirst().getValue());
      int colon = name.lastIndexOf(':');
      return colon < 0 ? name : name.substring(0, colon);
    }
  }

  private CmsCheck() {}

  /** Confere o CMS em base64 sobre o documento; recusa com a chave do primeiro problema. */
  static Signer verify(String document, String cmsBase64) {
    CMSSignedData cms;
    try {
      cms =
          new CMSSignedData(
              new CMSProcessableByteArray(document.getBytes(StandardCharsets.UTF_8)),
              Base64.getDecoder().decode(cmsBase64));
    } catch (CMSException | IllegalArgumentException e) {
      throw new Refused("cmsInvalid");
    }
    if (!cms.isDetachedSignature()) {
      throw new Refused("cmsNotDetached");
    }
    if (cms.getSignerInfos().size() != 1) {
      throw new Refused("cmsInvalid");
    }
    SignerInformation info = cms.getSignerInfos().iterator().next();
    @SuppressWarnings("unchecked")
    var found = cms.getCertificates().getMatches(info.getSID()).stream().findFirst();
    if (found.isEmpty()) {
      throw new Refused("cmsInvalid");
    }
    X509CertificateHolder holder = (X509CertificateHolder) found.get();
    try {
      if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder))) {
        throw new Refused("cmsSignatureInvalid");
      }
    } catch (CMSException | OperatorCreationException | CertificateException e) {
      throw new Refused("cmsSignatureInvalid");
    }
    String policy = policy(info);
    if (!POLICIES.contains(policy)) {
      throw new Refused("signaturePolicyNotAccepted|" + policy);
    }
    List<X509Certificate> certificates = new ArrayList<>();
    for (Object c : cms.getCertificates().getMatches(null)) {
      certificates.add(x509((X509CertificateHolder) c));
    }
    X509Certificate signer = x509(holder);
    return new Signer(
        signer,
        certificates.stream()
            .filter(c -> c.getSubjectX500Principal().equals(signer.getIssuerX500Principal()))
            .findFirst());
  }

  /** O OID da política AD-RB dos atributos assinados, ou "-" sem o atributo. */
  private static String policy(SignerInformation info) {
    var attrs = info.getSignedAttributes();
    var attr = attrs == null ? null : attrs.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
    if (attr == null) {
      return "-";
    }
    var id =
        SignaturePolicyIdentifier.getInstance(attr.getAttrValues().getObjectAt(0))
            .getSignaturePolicyId();
    return id == null ? "-" : id.getSigPolicyId().getId();
  }

  private static X509Certificate x509(X509CertificateHolder holder) {
    try {
      return new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);
    } catch (CertificateException e) {
      throw new Refused("cmsInvalid");
    }
  }
}
