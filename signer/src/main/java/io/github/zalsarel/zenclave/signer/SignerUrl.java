package io.github.zalsarel.zenclave.signer;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * O endereço que chama o assinador: ação, canister, pedido e ticket.
 *
 * <h2>Formato v1</h2>
 *
 * <pre>zenclave://sign?v=1&c=&lt;canister&gt;&r=&lt;requestId&gt;&t=&lt;ticket&gt;</pre>
 *
 * Tudo é validado estritamente, e o assinador rejeita versão que não conhece.
 */
public record SignerUrl(Action action, String canisterId, long requestId, String ticket) {

  /** O que o assinador faz ao abri-lo, pelo host do endereço. */
  public enum Action {
    /** Assinar o pedido: zenclave://sign. */
    SIGN("sign"),
    /** Endereço zenclave://enroll. */
    ENROLL("enroll");

    private final String host;

    Action(String host) {
      this.host = host;
    }

    static Action ofHost(String host) {
      // The match is exact and case-sensitive. An unknown or null host gives null, which parse
      // rejects.
      for (var a : values()) if (a.host.equals(host)) return a;
      return null;
    }
  }

  /** Atalho para um endereço de assinatura. */
  public SignerUrl(String canisterId, long requestId, String ticket) {
    this(Action.SIGN, canisterId, requestId, ticket);
  }

  /** Canister: principal textual (grupos de cinco em base32 minúscula, o último de um a cinco). */
  private static final Pattern PRINCIPAL = Pattern.compile("[a-z2-7]{5}(-[a-z2-7]{5})*(-[a-z2-7]{1,5})?");

  /** Ticket: somente 64 hex minúsculos. */
  private static final Pattern TICKET = Pattern.compile("[0-9a-f]{64}");

  /**
   * Interpreta o endereço. Rejeita, com mensagem clara, o que não bater o formato v1:
   * esquema/host errados, versão diferente, parâmetro repetido, canister, pedido ou ticket
   * malformados.
   */
  public static SignerUrl parse(String url) {
    final URI uri;
    try {
      // The trim lets through a pasted link with surrounding spaces or a newline.
      uri = new URI(url.trim());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Endereço inválido: " + e.getMessage());
    }
    var action = "zenclave".equals(uri.getScheme()) ? Action.ofHost(uri.getHost()) : null;
    if (action == null) {
      throw new IllegalArgumentException(
          "Não é um endereço do Assinador Zenclave (zenclave://sign?... ou zenclave://enroll?...).");
    }

    var query = query(uri.getRawQuery());
    // A missing v also fails here, and the message then shows "null".
    if (!"1".equals(query.get("v"))) {
      throw new IllegalArgumentException(
          "Versão do endereço não suportada: " + query.get("v") + ". Atualize o Assinador Zenclave.");
    }
    // A missing parameter defaults to "", so the pattern check rejects it with the same message.
    var canister = query.getOrDefault("c", "");
    if (!PRINCIPAL.matcher(canister).matches()) {
      throw new IllegalArgumentException("Canister inválido no endereço.");
    }
    long request;
    try {
      // parseLong accepts a leading sign. "+5" passes as 5, "-5" is caught by the check below, and
      // 0 is allowed.
      request = Long.parseLong(query.getOrDefault("r", ""));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Pedido inválido no endereço.");
    }
    if (request < 0) {
      throw new IllegalArgumentException("Pedido inválido no endereço.");
    }
    var ticket = query.getOrDefault("t", "");
    // Uppercase hex is rejected.
    if (!TICKET.matcher(ticket).matches()) {
      throw new IllegalArgumentException("Ticket inválido no endereço.");
    }
    return new SignerUrl(action, canister, request, ticket);
  }

  /**
   * Os parâmetros, lidos da query crua e decodificados par a par, para que um "&" codificado não
   * vire separador. Parâmetro repetido aborta.
   */
  private static Map<String, String> query(String raw) {
    var out = new HashMap<String, String>();
    if (raw == null) return out;
    // Decoding only after splitting keeps an encoded %26 inside its value. The split drops
    // trailing empty pieces.
    for (var pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      // Pairs without "=" or with an empty key are skipped silently, not rejected. Unknown keys
      // are kept but never read.
      if (eq <= 0) continue;
      // URLDecoder turns "+" into a space and throws IllegalArgumentException on a bad % escape,
      // which reaches the caller like the other rejections.
      var key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
      var value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      // Keys are compared after decoding, so "v" and "%76" count as the same key.
      if (out.putIfAbsent(key, value) != null) {
        throw new IllegalArgumentException("Parâmetro repetido no endereço: " + key);
      }
    }
    return out;
  }

}
