package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.revocation.MissingList;
import io.github.zalsarel.zenclave.client.revocation.RevocationClient;
import io.github.zalsarel.zenclave.client.revocation.RevocationRefusedException;
import io.github.zalsarel.zenclave.client.revocation.RevocationSubject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * A entrega das listas de revogação do certificado que assina, ligada ao depósito do Zenclave por
 * {@link RevocationGateway}.
 *
 * <p>O depósito diz quais listas faltam; elas são baixadas dos endereços indicados e entregues a
 * ele, uma a uma, com o resultado de cada.
 */
public final class RevocationDelivery {

  /** Como terminou a entrega de cada lista. */
  public enum Status {
    /** A lista foi entregue ao Zenclave. */
    DELIVERED,
    /** Não foi possível baixar a lista de nenhum dos endereços. */
    DOWNLOAD_FAILED,
    /** O Zenclave recusou a lista. */
    REFUSED,
    /** O serviço de revogação do Zenclave não respondeu. */
    UNAVAILABLE
  }

  /** O resultado por lista: de que AC, no que deu, e o detalhe. */
  public record Outcome(String issuer, Status status, String detail) {

    /** A frase curta, para o resumo. */
    public String message() {
      return switch (status) {
        case DELIVERED ->
            "Lista de revogação da " + issuer + " entregue ao Zenclave"
                + (detail == null ? "." : " (" + detail + ").");
        case DOWNLOAD_FAILED ->
            "Não foi possível baixar a lista de revogação da " + issuer + ": " + detail + ".";
        case REFUSED ->
            "O Zenclave recusou a lista de revogação da " + issuer + ": " + detail + ".";
        case UNAVAILABLE ->
            "O serviço de revogação do Zenclave não respondeu: " + detail + ".";
      };
    }
  }

  /** Baixa a lista de um endereço. */
  @FunctionalInterface
  public interface Downloader {
    byte[] download(String url) throws IOException;
  }

  private RevocationDelivery() {}

  /**
   * A identificação do certificado para o depósito: o número de série da folha, os endereços de
   * lista de revogação que o próprio certificado publica e os bytes de cada certificado emissor da
   * cadeia.
   */
  public static RevocationSubject subjectOf(List<X509Certificate> chain) {
    // The first certificate is the holder and the rest are issuers, in chain order. An empty chain
    // throws here.
    var holder = chain.get(0);
    var issuers = new ArrayList<byte[]>();
    try {
      // Issuers are encoded in chain order.
      for (var c : chain.subList(1, chain.size())) issuers.add(c.getEncoded());
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException("Certificado da cadeia ilegível: " + e.getMessage(), e);
    }
    return new RevocationSubject(
        holder.getSerialNumber(), crlUrls(holder), issuers);
  }

  /** Os endereços HTTP(S) da lista de revogação, lidos do próprio certificado. */
  static List<String> crlUrls(X509Certificate certificate) {
    var urls = new ArrayList<String>();
    var extension = certificate.getExtensionValue(
        Extension.cRLDistributionPoints.getId());
    // A certificate without distribution points gives an empty list, not an error.
    if (extension == null) return urls;
    // getExtensionValue returns the extension wrapped in an OCTET STRING, which must be unwrapped
    // first.
    var points = CRLDistPoint.getInstance(
        ASN1OctetString.getInstance(extension).getOctets());
    for (var point : points.getDistributionPoints()) {
      var name = point.getDistributionPoint();
      // Points with no name or a relative name are skipped.
      if (name == null
          || name.getType() != DistributionPointName.FULL_NAME) continue;
      for (var g : GeneralNames.getInstance(name.getName()).getNames()) {
        if (g.getTagNo() != GeneralName.uniformResourceIdentifier) continue;
        var url = g.getName().toString();
        // Only http and https URIs are kept; any other scheme is dropped.
        if (url.startsWith("http://") || url.startsWith("https://")) urls.add(url);
      }
    }
    return urls;
  }

  /**
   * Entrega ao Zenclave as listas que o depósito diz faltarem para esta cadeia: cada uma é baixada
   * do primeiro endereço que responder e entregue no seu nível.
   */
  public static List<Outcome> deliver(
      RevocationGateway gateway, List<X509Certificate> chain, Downloader downloader) {
    RevocationSubject subject;
    List<MissingList> missing;
    try {
      // subjectOf runs inside the try, so an unreadable chain is also reported as UNAVAILABLE.
      subject = subjectOf(chain);
      missing = gateway.missing(subject);
    } catch (RuntimeException e) {
      // A single outcome with an empty issuer. The UNAVAILABLE message does not use the issuer.
      return List.of(new Outcome("", Status.UNAVAILABLE, e.getMessage()));
    }
    var outcomes = new ArrayList<Outcome>();
    for (var m : missing) {
      byte[] list = null;
      // Kept only when the list has no URLs. Otherwise it is replaced by the error of the last URL
      // tried.
      var failure = "a lista não indica endereço";
      for (var url : m.urls()) {
        try {
          // The first URL that returns bytes wins, and later URLs are not tried.
          list = downloader.download(url);
          break;
        } catch (IOException | RuntimeException e) {
          failure = url + ": " + e.getMessage();
        }
      }
      // null means every URL failed. That list is reported and the others still go ahead.
      if (list == null) {
        outcomes.add(new Outcome(m.issuerName(), Status.DOWNLOAD_FAILED, failure));
        continue;
      }
      try {
        // Each list is delivered on its own, so one refusal or outage does not stop the rest.
        var accepted = gateway.deliver(subject, m.level(), list);
        outcomes.add(new Outcome(
            m.issuerName(), Status.DELIVERED,
            accepted.number().map(n -> "nº " + n).orElse(null)));
      } catch (RevocationRefusedException e) {
        // Refusal is caught before the general case so it is reported as REFUSED, not UNAVAILABLE.
        outcomes.add(new Outcome(m.issuerName(), Status.REFUSED, e.getMessage()));
      } catch (RuntimeException e) {
        outcomes.add(new Outcome(m.issuerName(), Status.UNAVAILABLE, e.getMessage()));
      }
    }
    return outcomes;
  }

  /**
   * Baixa por HTTP: pelo proxy indicado, quando houver; senão pelo proxy do sistema, se pedido; e
   * direto no resto.
   */
  public static Downloader http(URI proxy, boolean systemProxy) {
    var builder = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20));
    if (proxy != null) {
      // Sem porta no endereço, a padrão do http.
      builder.proxy(ProxySelector.of(new InetSocketAddress(proxy.getHost(),
          proxy.getPort() < 0 ? 80 : proxy.getPort())));
    } else if (systemProxy) {
      builder.proxy(ProxySelector.getDefault());
    } else {
      // Set explicitly so that, with neither option, the system proxy is not used.
      builder.proxy(HttpClient.Builder.NO_PROXY);
    }
    var client = builder.build();
    return url -> {
      var req = HttpRequest.newBuilder(URI.create(url))
          .timeout(Duration.ofSeconds(60))
          .header("User-Agent", "Zenclave/1.0")
          .GET()
          .build();
      HttpResponse<InputStream> response;
      try {
        response = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
      } catch (InterruptedException e) {
        // Restores the interrupt flag. The IOException makes deliver record the interruption as a
        // download failure.
        Thread.currentThread().interrupt();
        throw new IOException("interrompido", e);
      }
      try (var body = response.body()) {
        // Any status other than 200, including other 2xx codes, counts as a failure.
        if (response.statusCode() != 200) {
          throw new IOException("HTTP " + response.statusCode());
        }
        // Lê um byte além do limite para saber se a lista passou dele, sem segunda leitura.
        var bytes = body.readNBytes(RevocationClient.MAX_LIST_BYTES + 1);
        // With a limit of N bytes, reading N+1 bytes means the list is larger than allowed.
        if (bytes.length > RevocationClient.MAX_LIST_BYTES) {
          throw new IOException(
              "lista maior que %d bytes".formatted(RevocationClient.MAX_LIST_BYTES));
        }
        // An empty body is refused, so deliver moves on to the next URL.
        if (bytes.length == 0) {
          throw new IOException("lista vazia");
        }
        return bytes;
      }
    };
  }
}
