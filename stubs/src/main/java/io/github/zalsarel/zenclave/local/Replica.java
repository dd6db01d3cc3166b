package io.github.zalsarel.zenclave.local;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.ic4j.types.Principal;
import org.miracl.core.BLS12381.BLS;

/**
 * Stand-in: a interface HTTP da réplica da Internet Computer, como o ic4j-agent 0.7.2 a usa.
 *
 * <p>{@code GET /api/v2/status} dá a chave raiz (BLS12-381, gerada na partida); {@code POST
 * /api/v2/canister/<id>/query | call | read_state} recebem envelopes CBOR. Query responde na hora,
 * assinada pela chave Ed25519 do único nó; call executa, guarda o desfecho sob o request id e
 * responde 202 sem corpo; read_state devolve um certificado (árvore de hash assinada com BLS) com
 * {@code time}, o {@code request_status} pedido e a sub-árvore da sub-rede, usada pelas queries
 * verificadas. Executa uma mensagem por vez, como um canister.
 */
final class Replica {

  private static final byte[] ROOT_KEY_DER_PREFIX =
      HexFormat.of()
          .parseHex(
              "308182301d060d2b0601040182dc7c0503010201060c2b0601040182dc7c05030201036100");
  private static final byte[] STATE_ROOT = utf8("\ric-state-root");
  private static final byte[] RESPONSE = utf8("\u000Bic-response");
  private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

  private final Map<Principal, Canister> canisters;
  private final byte[] blsSecret = new byte[BLS.BGS];
  private final byte[] rootKey;
  private final KeyPair nodeKey;
  private final Principal nodeId;
  private final Map<ByteBuffer, Outcome> outcomes = new ConcurrentHashMap<>();

  Replica(HttpServer http, Map<Principal, Canister> canisters) {
    this.canisters = Map.copyOf(canisters);
    byte[] ikm = new byte[32];
    new SecureRandom().nextBytes(ikm);
    byte[] blsPublic = new byte[2 * BLS.BFS];
    BLS.KeyPairGenerate(ikm, blsSecret, blsPublic);
    this.rootKey = concat(ROOT_KEY_DER_PREFIX, blsPublic);
    try {
      this.nodeKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    this.nodeId = Principal.selfAuthenticating(nodeKey.getPublic().getEncoded());
    http.createContext("/api/v2/", this::handle);
  }

  /** O desfecho de uma mensagem: resposta Candid ou reject. */
  private record Outcome(byte[] reply, int rejectCode, String rejectMessage, String errorCode) {

    static Outcome replied(byte[] reply) {
      return new Outcome(reply, 0, null, null);
    }

    static Outcome rejected(int code, String message, String errorCode) {
      return new Outcome(null, code, message, errorCode);
    }

    /** Os campos da resposta de query, com {@code status} primeiro (o agent o lê antes). */
    Map<String, Object> queryFields() {
      Map<String, Object> fields = new LinkedHashMap<>();
      if (reply != null) {
        fields.put("status", "replied");
        fields.put("reply", Map.of("arg", reply));
      } else {
        fields.put("status", "rejected");
        fields.put("reject_code", rejectCode);
        fields.put("reject_message", rejectMessage);
        fields.put("error_code", errorCode);
      }
      return fields;
    }

    /** A sub-árvore {@code request_status/<id>}. */
    Map<byte[], Object> statusTree() {
      return reply != null
          ? tree("status", utf8("replied"), "reply", reply)
          : tree(
              "status", utf8("rejected"),
              "reject_code", leb128(rejectCode),
              "reject_message", utf8(rejectMessage),
              "error_code", utf8(errorCode));
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String[] path = exchange.getRequestURI().getPath().split("/");
      byte[] body = null;
      int status = 200;
      if (path.length == 4 && path[3].equals("status")) {
        body = cbor(Map.of("root_key", rootKey));
      } else if (path.length == 6 && path[3].equals("canister")) {
        @SuppressWarnings("unchecked")
        Map<String, Object> content =
            (Map<String, Object>)
                CBOR.readValue(exchange.getRequestBody().readAllBytes(), Map.class).get("content");
        switch (path[5]) {
          case "query" -> body = query(content);
          case "read_state" -> body = readState(content);
          case "call" -> {
            call(content);
            status = 202;
          }
          default -> status = 404;
        }
      } else {
        status = 404;
      }
      exchange.getResponseHeaders().set("Content-Type", "application/cbor");
      exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
    }
  }

  private byte[] query(Map<String, Object> content) {
    Outcome outcome = execute(content, false);
    long timestamp = nanos();
    Map<String, Object> signable = outcome.queryFields();
    signable.put("request_id", hash(content));
    signable.put("timestamp", timestamp);
    byte[] signature;
    try {
      Signature ed25519 = Signature.getInstance("Ed25519");
      ed25519.initSign(nodeKey.getPrivate());
      ed25519.update(concat(RESPONSE, hash(signable)));
      signature = ed25519.sign();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    Map<String, Object> answer = outcome.queryFields();
    answer.put(
        "signatures",
        List.of(
            Map.of("timestamp", timestamp, "signature", signature, "identity", nodeId.getValue())));
    return cbor(answer);
  }

  /** Executa o call uma só vez por request id; o desfecho fica para o read_state. */
  private synchronized void call(Map<String, Object> content) {
    ByteBuffer id = ByteBuffer.wrap(hash(content));
    if (!outcomes.containsKey(id)) outcomes.put(id, execute(content, true));
  }

  private synchronized Outcome execute(Map<String, Object> content, boolean update) {
    Principal id = Principal.from((byte[]) content.get("canister_id"));
    Canister canister = canisters.get(id);
    if (canister == null) {
      return Outcome.rejected(3, "Canister " + id + " not found", "IC0301");
    }
    try {
      return Outcome.replied(
          canister.call(
              (String) content.get("method_name"),
              (byte[]) content.get("arg"),
              Principal.from((byte[]) content.get("sender")),
              update));
    } catch (Trap trap) {
      return Outcome.rejected(
          5, "Canister " + id + " trapped explicitly: " + trap.getMessage(), "IC0503");
    } catch (RuntimeException e) {
      return Outcome.rejected(5, "Canister " + id + " trapped: " + e, "IC0502");
    }
  }

  /** O certificado com {@code time} e os caminhos pedidos, assinado com a chave raiz. */
  private byte[] readState(Map<String, Object> content) {
    @SuppressWarnings("unchecked")
    List<List<byte[]>> paths =
        new ArrayList<>((List<List<byte[]>>) content.getOrDefault("paths", List.of()));
    paths.add(List.of(utf8("time")));
    Map<byte[], Object> state = state();
    Map<byte[], Object> answer = tree();
    for (List<byte[]> path : paths) {
      Object node = state;
      Map<byte[], Object> into = answer;
      for (int i = 0; i < path.size() && node instanceof Map<?, ?> map; i++) {
        node = map.get(path.get(i));
        if (node == null) break;
        if (i == path.size() - 1) {
          into.put(path.get(i), node);
        } else {
          @SuppressWarnings("unchecked")
          Map<byte[], Object> next =
              (Map<byte[], Object>) into.computeIfAbsent(path.get(i), k -> tree());
          into = next;
        }
      }
    }
    List<Object> hashTree = hashTree(answer);
    byte[] signature = new byte[BLS.BFS];
    BLS.core_sign(signature, concat(STATE_ROOT, digest(hashTree)), blsSecret);
    return cbor(Map.of("certificate", cbor(Map.of("tree", hashTree, "signature", signature))));
  }

  /** O estado certificado inteiro: hora, desfechos dos calls, canisters e a sub-rede. */
  private Map<byte[], Object> state() {
    Map<byte[], Object> requests = tree();
    outcomes.forEach((id, outcome) -> requests.put(id.array(), outcome.statusTree()));
    Map<byte[], Object> hosted = tree();
    List<List<byte[]>> ranges = new ArrayList<>();
    for (Principal id : canisters.keySet()) {
      hosted.put(id.getValue(), tree("controllers", cbor(List.of())));
      ranges.add(List.of(id.getValue(), id.getValue()));
    }
    ranges.sort((a, b) -> Arrays.compareUnsigned(a.get(0), b.get(0)));
    Map<byte[], Object> subnet =
        tree(
            "public_key", rootKey,
            "canister_ranges", cbor(ranges),
            "node", tree(nodeId.getValue(), tree("public_key", nodeKey.getPublic().getEncoded())));
    return tree(
        "time", leb128(nanos()),
        "request_status", requests,
        "canister", hosted,
        "subnet", tree(Principal.selfAuthenticating(rootKey).getValue(), subnet));
  }

  /** Uma sub-árvore rotulada, com os rótulos em ordem (bytes sem sinal). */
  private static Map<byte[], Object> tree(Object... labelsAndValues) {
    Map<byte[], Object> tree = new TreeMap<>(Arrays::compareUnsigned);
    for (int i = 0; i < labelsAndValues.length; i += 2) {
      Object label = labelsAndValues[i];
      tree.put(label instanceof String s ? utf8(s) : (byte[]) label, labelsAndValues[i + 1]);
    }
    return tree;
  }

  /** A árvore de hash em CBOR: [0] vazia, [1,l,r] fork, [2,rótulo,t] rotulada, [3,v] folha. */
  private static List<Object> hashTree(Object node) {
    if (node instanceof byte[] leaf) return List.of(3, leaf);
    List<Object> labeled = new ArrayList<>();
    ((Map<?, ?>) node).forEach((label, child) -> labeled.add(List.of(2, label, hashTree(child))));
    return labeled.isEmpty() ? List.of(0) : fork(labeled, 0, labeled.size());
  }

  @SuppressWarnings("unchecked")
  private static List<Object> fork(List<Object> nodes, int from, int to) {
    if (to - from == 1) return (List<Object>) nodes.get(from);
    int middle = (from + to) / 2;
    return List.of(1, fork(nodes, from, middle), fork(nodes, middle, to));
  }

  /** O hash da raiz, com os separadores de domínio da especificação. */
  private static byte[] digest(List<?> node) {
    return switch ((Integer) node.get(0)) {
      case 0 -> sha256(domain("ic-hashtree-empty"));
      case 1 ->
          sha256(
              domain("ic-hashtree-fork"),
              digest((List<?>) node.get(1)),
              digest((List<?>) node.get(2)));
      case 2 ->
          sha256(
              domain("ic-hashtree-labeled"), (byte[]) node.get(1), digest((List<?>) node.get(2)));
      default -> sha256(domain("ic-hashtree-leaf"), (byte[]) node.get(1));
    };
  }

  private static byte[] domain(String separator) {
    return concat(new byte[] {(byte) separator.length()}, utf8(separator));
  }

  /** O hash independente de representação (o request id e o do signable da query). */
  private static byte[] hash(Object value) {
    if (value instanceof Map<?, ?> map) {
      List<byte[]> fields = new ArrayList<>();
      map.forEach((key, field) -> fields.add(concat(sha256(utf8((String) key)), hash(field))));
      fields.sort(Arrays::compareUnsigned);
      return sha256(fields.toArray(byte[][]::new));
    }
    if (value instanceof List<?> list) {
      return sha256(list.stream().map(Replica::hash).toArray(byte[][]::new));
    }
    if (value instanceof byte[] bytes) return sha256(bytes);
    if (value instanceof String text) return sha256(utf8(text));
    return sha256(leb128(((Number) value).longValue()));
  }

  private static byte[] leb128(long value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    do {
      int b = (int) (value & 0x7f);
      value >>>= 7;
      out.write(value == 0 ? b : b | 0x80);
    } while (value != 0);
    return out.toByteArray();
  }

  private static byte[] sha256(byte[]... parts) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      for (byte[] part : parts) sha.update(part);
      return sha.digest();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  private static byte[] cbor(Object value) {
    try {
      return CBOR.writeValueAsBytes(value);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static long nanos() {
    Instant now = Instant.now();
    return now.getEpochSecond() * 1_000_000_000L + now.getNano();
  }
}
