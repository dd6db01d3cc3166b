package io.github.zalsarel.zenclave.local;

import io.github.zalsarel.zenclave.client.internal.Candid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.ic4j.candid.parser.IDLArgs;
import org.ic4j.candid.parser.IDLType;
import org.ic4j.candid.parser.IDLValue;
import org.ic4j.candid.types.Type;
import org.ic4j.types.Principal;

/**
 * Stand-in: o canister de listas de revogação. Diz, por nível da cadeia de um certificado, que
 * lista falta (ou está vencida), recebe as listas em pedaços, confere que a AC daquele nível as
 * assinou e as guarda em memória, por AC emissora.
 */
public final class RevocationCanister implements Canister {

  /** O maior total aceito numa entrega, o mesmo limite do cliente. */
  private static final int MAX_LIST_BYTES = 8_000_000;

  /** Uma entrega em curso: para qual AC, quanto se espera e o que já chegou. */
  private record Delivery(X509Certificate issuer, int total, ByteArrayOutputStream data) {}

  private final Map<String, X509CRL> lists = new ConcurrentHashMap<>();
  private final Map<BigInteger, Delivery> deliveries = new ConcurrentHashMap<>();
  private final AtomicLong nextDelivery = new AtomicLong();

  RevocationCanister() {}

  @Override
  public byte[] call(String method, byte[] arg, Principal caller, boolean update) {
    List<Object> a = IDLArgs.fromBytes(arg).getArgs().stream().map(IDLValue::getValue).toList();
    return switch (method) {
      case "missing" -> Candid.encode(missing(a.get(0)));
      case "beginDelivery" ->
          Candid.encode(beginDelivery(a.get(0), (BigInteger) a.get(1), (BigInteger) a.get(2)));
      case "deliverChunk" ->
          Candid.encode(
              deliverChunk((BigInteger) a.get(0), (BigInteger) a.get(1), bytes(a.get(2))));
      default -> throw new Trap("Método desconhecido: " + method);
    };
  }

  /**
   * A situação da folha segundo a lista guardada da sua AC emissora: {@code crlPending} sem
   * lista, {@code crlRevoked} se a lista a traz, {@code crlQualified} se não a traz mas já passou
   * da próxima atualização, {@code crlGood} se não a traz e está em dia.
   */
  public String revocationState(X509Certificate leaf, X509Certificate issuer) {
    X509CRL held = lists.get(key(issuer));
    if (held == null) return "crlPending";
    if (held.getRevokedCertificate(leaf.getSerialNumber()) != null) return "crlRevoked";
    return current(held) ? "crlGood" : "crlQualified";
  }

  /** Por nível (0: a AC da folha), a lista que falta ou venceu, e onde buscá-la. */
  private Candid.Arg missing(Object subject) {
    List<X509Certificate> issuers = issuers(subject);
    List<Candid.Arg> items = new ArrayList<>();
    for (int level = 0; level < issuers.size(); level++) {
      X509CRL held = lists.get(key(issuers.get(level)));
      if (held != null && current(held)) continue;
      List<String> urls =
          level == 0
              ? Candid.vec(Candid.field(subject, "crlUrls")).stream().map(u -> (String) u).toList()
              : crlUrls(issuers.get(level - 1));
      Map<String, Candid.Arg> item = new LinkedHashMap<>();
      item.put("name", Candid.textArg(name(issuers.get(level))));
      item.put("urls", Candid.vecText(urls));
      item.put("level", Candid.natArg(BigInteger.valueOf(level)));
      items.add(Candid.record(item));
    }
    Map<String, IDLType> type = new LinkedHashMap<>();
    type.put("name", Candid.textType());
    type.put("urls", IDLType.createType(Type.VEC, Candid.textType()));
    type.put("level", Candid.natType());
    return Candid.vecOf(items, Candid.recordType(type));
  }

  private Candid.Arg beginDelivery(Object subject, BigInteger level, BigInteger bytes) {
    List<X509Certificate> issuers = issuers(subject);
    if (level.signum() < 0 || level.compareTo(BigInteger.valueOf(issuers.size())) >= 0) {
      return err("a cadeia não tem o nível " + level);
    }
    if (bytes.signum() <= 0 || bytes.compareTo(BigInteger.valueOf(MAX_LIST_BYTES)) > 0) {
      return err("lista de " + bytes + " bytes, fora do limite");
    }
    BigInteger id = BigInteger.valueOf(nextDelivery.incrementAndGet());
    X509Certificate issuer = issuers.get(level.intValueExact());
    deliveries.put(id, new Delivery(issuer, bytes.intValueExact(), new ByteArrayOutputStream()));
    return Candid.variant("ok", Candid.natArg(id));
  }

  private Candid.Arg deliverChunk(BigInteger id, BigInteger offset, byte[] chunk) {
    Delivery d = deliveries.get(id);
    if (d == null) return err("entrega desconhecida: " + id);
    synchronized (d) {
      int received = d.data().size();
      if (offset.compareTo(BigInteger.valueOf(received)) != 0) {
        return err("pedaço na posição " + offset + ", esperada " + received);
      }
      if (received + chunk.length > d.total()) {
        deliveries.remove(id);
        return err("os pedaços passam do total anunciado de " + d.total() + " bytes");
      }
      d.data().write(chunk, 0, chunk.length);
      if (d.data().size() < d.total()) {
        return Candid.variant(
            "ok", Candid.variant("partial", Candid.natArg(BigInteger.valueOf(d.data().size()))));
      }
      deliveries.remove(id);
      return accept(d.issuer(), d.data().toByteArray());
    }
  }

  /** Lê a lista, confere a assinatura da AC do nível e a guarda. */
  private Candid.Arg accept(X509Certificate issuer, byte[] der) {
    X509CRL crl;
    try {
      crl =
          (X509CRL)
              CertificateFactory.getInstance("X.509")
                  .generateCRL(new ByteArrayInputStream(der));
    } catch (GeneralSecurityException e) {
      return err("lista de revogação ilegível");
    }
    if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
      return err("a lista é de outra AC: " + crl.getIssuerX500Principal().getName());
    }
    try {
      crl.verify(issuer.getPublicKey());
    } catch (GeneralSecurityException e) {
      return err("a lista não foi assinada pela " + name(issuer));
    }
    if (!current(crl)) {
      return err("a lista já passou da próxima atualização");
    }
    lists.put(key(issuer), crl);
    Map<String, Candid.Arg> accepted = new LinkedHashMap<>();
    accepted.put("issuer", Candid.textArg(name(issuer)));
    accepted.put("number", Candid.opt(number(crl), Candid.natType()));
    accepted.put("thisUpdate", nanos(crl.getThisUpdate()));
    accepted.put("validUntil", nanos(crl.getNextUpdate()));
    return Candid.variant("ok", Candid.variant("accepted", Candid.record(accepted)));
  }

  private static boolean current(X509CRL crl) {
    return crl.getNextUpdate() != null && crl.getNextUpdate().after(new Date());
  }

  /** A AC pelo nome e pela chave: a lista só vale para a chave que a assinou. */
  private static String key(X509Certificate issuer) {
    return issuer.getSubjectX500Principal().getName()
        + "|"
        + Base64.getEncoder().encodeToString(issuer.getPublicKey().getEncoded());
  }

  /** O CN da AC, ou o nome inteiro se não houver. */
  private static String name(X509Certificate issuer) {
    X500Name x500 = X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
    var cn = x500.getRDNs(BCStyle.CN);
    return cn.length == 0
        ? x500.toString()
        : IETFUtils.valueToString(cn[0].getFirst().getValue());
  }

  private static Candid.Arg number(X509CRL crl) {
    byte[] ext = crl.getExtensionValue(Extension.cRLNumber.getId());
    if (ext == null) return null;
    return Candid.natArg(
        ASN1Integer.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getValue());
  }

  private static Candid.Arg nanos(Date instant) {
    return Candid.intArg(
        BigInteger.valueOf(instant.getTime()).multiply(BigInteger.valueOf(1_000_000)));
  }

  /** Os certificados emissores do Subject, na ordem da cadeia. */
  private static List<X509Certificate> issuers(Object subject) {
    List<X509Certificate> out = new ArrayList<>();
    try {
      CertificateFactory f = CertificateFactory.getInstance("X.509");
      for (Object der : Candid.vec(Candid.field(subject, "issuers"))) {
        out.add((X509Certificate) f.generateCertificate(new ByteArrayInputStream(bytes(der))));
      }
    } catch (GeneralSecurityException e) {
      throw new Trap("Certificado emissor ilegível: " + e.getMessage());
    }
    return out;
  }

  /** Os endereços HTTP(S) de lista de revogação que o certificado publica. */
  private static List<String> crlUrls(X509Certificate certificate) {
    List<String> urls = new ArrayList<>();
    byte[] ext = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
    if (ext == null) return urls;
    for (var point :
        CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets())
            .getDistributionPoints()) {
      var dp = point.getDistributionPoint();
      if (dp == null || dp.getType() != DistributionPointName.FULL_NAME) continue;
      for (var g : GeneralNames.getInstance(dp.getName()).getNames()) {
        String url = g.getName().toString();
        if (g.getTagNo() == GeneralName.uniformResourceIdentifier && url.startsWith("http")) {
          urls.add(url);
        }
      }
    }
    return urls;
  }

  /** O decodificador entrega um blob como Byte[]. */
  private static byte[] bytes(Object blob) {
    Byte[] boxed = (Byte[]) blob;
    byte[] out = new byte[boxed.length];
    for (int i = 0; i < out.length; i++) out[i] = boxed[i];
    return out;
  }

  private static Candid.Arg err(String message) {
    return Candid.variant("err", Candid.textArg(message));
  }
}
