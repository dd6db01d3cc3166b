package io.github.zalsarel.zenclave.local;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.ic4j.types.Principal;

/**
 * Stand-in: os dados do canister do Zenclave local. A organização, o contexto de assinatura com o
 * seu schema de payload e o requisito de assinatura são feitos na partida; os sistemas externos são
 * registrados por comando; as declarações são conferidas com o schema, guardadas com a forma
 * canônica e o hash, canceladas e atestadas.
 */
final class Statements {

  /** Um campo do schema de payload; {@code format} é "text" ou "date" (AAAA-MM-DD). */
  record Field(String key, String title, String description, boolean required, String format) {}

  record Organization(long id, String name, boolean active) {}

  /** O schema de payload e o hash da sua descrição. */
  record Schema(long id, long version, List<Field> fields, String hash) {}

  /**
   * O contexto de assinatura: o schema e o requisito ({@code quantity} assinaturas de {@code
   * role}).
   */
  record Context(
      long id,
      String code,
      String name,
      Organization organization,
      Schema schema,
      String role,
      long quantity) {}

  record ExternalSystem(long id, String name, boolean canSubmit, boolean canConsult) {}

  /** Uma declaração. Cancelamento e atestação marcam o seu instante e o {@code lastChange}. */
  static final class Statement {
    final long id;
    final Context context;
    final long sourceId;
    final String payload;
    final String canonicalForm;
    final String canonicalHash;
    final Instant submittedAt;
    Instant canceledAt;
    Instant attestedAt;
    Instant lastChange;

    private Statement(
        long id,
        Context context,
        long sourceId,
        String payload,
        String canonicalForm,
        Instant submittedAt) {
      this.id = id;
      this.context = context;
      this.sourceId = sourceId;
      this.payload = payload;
      this.canonicalForm = canonicalForm;
      this.canonicalHash = sha256Hex(canonicalForm);
      this.submittedAt = submittedAt;
      this.lastChange = submittedAt;
    }

    boolean pending() {
      return canceledAt == null && attestedAt == null;
    }

    /** O instante da última mudança de status; vazio enquanto pendente. */
    Optional<Instant> changedAt() {
      return Optional.ofNullable(canceledAt != null ? canceledAt : attestedAt);
    }

    void attest(Instant at) {
      attestedAt = at;
      lastChange = at;
    }
  }

  /** O canister recusou: chaves de erro no formato {@code chave|arg1|arg2}. */
  static final class Refused extends RuntimeException {
    final List<String> errors;

    Refused(String... errors) {
      this(List.of(errors));
    }

    Refused(List<String> errors) {
      super(String.join(", ", errors));
      this.errors = errors;
    }
  }

  private static final JsonMapper JSON =
      JsonMapper.builder()
          .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
          .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
          .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
          .build();

  final Organization organization = new Organization(1, "Organização Local", true);
  final Context context;
  private final Map<Principal, ExternalSystem> systems = new LinkedHashMap<>();
  private final List<Statement> statements = new ArrayList<>();
  private boolean maintenance;

  Statements() {
    List<Field> fields =
        List.of(
            new Field("contratante", "Contratante", "Quem contrata o serviço.", true, "text"),
            new Field("objeto", "Objeto", "O serviço contratado.", true, "text"),
            new Field("inicio", "Início", "Data de início do contrato.", true, "date"),
            new Field("observacao", "Observação", "Texto livre.", false, "text"));
    Schema schema = new Schema(1, 1, fields, sha256Hex(json(fields)));
    context =
        new Context(1, "contratos", "Contratos de serviço", organization, schema, "Contratante", 1);
  }

  /**
   * Registra (ou devolve, se já registrado) o sistema externo do principal, com submissão e
   * consulta.
   */
  ExternalSystem register(Principal principal) {
    long id = systems.size() + 1;
    return systems.computeIfAbsent(
        principal, p -> new ExternalSystem(id, "Sistema externo " + id, true, true));
  }


  /** O sistema externo de quem chama, se registrado. */
  Optional<ExternalSystem> system(Principal caller) {
    return Optional.ofNullable(systems.get(caller));
  }

  void maintenance(boolean on) {
    maintenance = on;
  }

  /**
   * O contexto pedido, se quem chama pode nele submeter ({@code write}) ou consultar; escrita em
   * manutenção é recusada.
   */
  Context authorize(Principal caller, long org, String code, boolean write) {
    if (write && maintenance) {
      throw new Refused("daoMaintenanceMode");
    }
    if (org != organization.id()) {
      throw new Refused("organizationNotFound|" + org);
    }
    if (!code.equals(context.code())) {
      throw new Refused("signingContextNotFound|" + code);
    }
    ExternalSystem s = systems.get(caller);
    if (s == null || !(write ? s.canSubmit() : s.canConsult())) {
      throw new Refused("externalSystemNotAuthorized");
    }
    return context;
  }

  /** A declaração pelo id, se quem chama pode agir sobre o seu contexto. */
  Statement statement(Principal caller, long org, long id, boolean write) {
    Statement s = statement(id);
    // Com um só contexto, as recusas de permissão vêm antes de "não encontrada".
    authorize(caller, org, s == null ? context.code() : s.context.code(), write);
    if (s == null) {
      throw new Refused("statementNotFound|" + id);
    }
    return s;
  }

  /** A declaração pelo id, ou null. */
  Statement statement(long id) {
    return id >= 1 && id <= statements.size() ? statements.get((int) id - 1) : null;
  }

  void checkVersion(Context c, long version) {
    if (version != c.schema().version()) {
      throw new Refused("payloadSchemaVersionNotActive|" + version);
    }
  }

  /** Uma submissão: a declaração criada ou a viva que já tinha o mesmo hash canônico. */
  record Submitted(Statement statement, boolean existing) {}

  Submitted submit(Context c, ExternalSystem source, String payload) {
    String canonical = canonicalForm(c.schema(), payload);
    String hash = sha256Hex(canonical);
    for (Statement s : statements) {
      if (s.context == c && s.canceledAt == null && s.canonicalHash.equals(hash)) {
        return new Submitted(s, true);
      }
    }
    Statement s =
        new Statement(statements.size() + 1, c, source.id(), payload, canonical, Instant.now());
    statements.add(s);
    return new Submitted(s, false);
  }

  void cancel(Statement s) {
    if (s.canceledAt != null) {
      throw new Refused("statementAlreadyCanceled|" + s.id);
    }
    s.canceledAt = Instant.now();
    s.lastChange = s.canceledAt;
  }

  /** As declarações do contexto, em ordem de id. */
  List<Statement> inContext(Context c) {
    return statements.stream().filter(s -> s.context == c).toList();
  }

  List<Statement> pending(Context c) {
    return inContext(c).stream().filter(Statement::pending).toList();
  }

  List<Statement> byHash(Context c, String hash) {
    return inContext(c).stream().filter(s -> s.canonicalHash.equals(hash)).toList();
  }

  /** A declaração do hash que vale: a viva, senão a última cancelada. */
  Optional<Statement> currentByHash(Context c, String hash) {
    List<Statement> all = byHash(c, hash);
    return all.stream()
        .filter(s -> s.canceledAt == null)
        .findFirst()
        .or(() -> all.isEmpty() ? Optional.empty() : Optional.of(all.get(all.size() - 1)));
  }

  /**
   * As mudanças de status (cancelamento ou atestação) do contexto a partir de {@code since}, depois
   * do cursor {@code (afterAt, afterId)} se houver, em ordem de (instante, id).
   */
  List<Statement> changes(Context c, Instant since, Instant afterAt, long afterId) {
    Comparator<Statement> order =
        Comparator.comparing((Statement s) -> s.changedAt().get()).thenComparingLong(s -> s.id);
    return inContext(c).stream()
        .filter(s -> s.changedAt().isPresent() && !s.changedAt().get().isBefore(since))
        .filter(
            s -> {
              if (afterAt == null) {
                return true;
              }
              int at = s.changedAt().get().compareTo(afterAt);
              return at > 0 || (at == 0 && s.id > afterId);
            })
        .sorted(order)
        .toList();
  }

  /**
   * Confere o payload com o schema: um objeto JSON plano, sem campos desconhecidos, com os
   * obrigatórios, textos e datas válidas. Devolve a forma canônica: chaves em ordem, compacta.
   */
  static String canonicalForm(Schema schema, String payload) {
    JsonNode node;
    try {
      node = JSON.readTree(payload);
    } catch (JsonProcessingException e) {
      throw new Refused("payloadNotJsonObject");
    }
    if (node == null || !node.isObject()) {
      throw new Refused("payloadNotJsonObject");
    }
    List<String> errors = new ArrayList<>();
    Map<String, JsonNode> sorted = new TreeMap<>();
    node.fields().forEachRemaining(e -> sorted.put(e.getKey(), e.getValue()));
    for (Field f : schema.fields()) {
      JsonNode v = node.get(f.key());
      if (v == null || v.isNull() || (v.isTextual() && v.asText().isBlank())) {
        if (f.required()) {
          errors.add("payloadFieldRequired|" + f.key());
        }
      } else if (!v.isTextual()) {
        errors.add("payloadFieldNotText|" + f.key());
      } else if (f.format().equals("date") && !isDate(v.asText())) {
        errors.add("payloadFieldInvalidDate|" + f.key() + "|" + v.asText());
      }
    }
    for (String key : sorted.keySet()) {
      if (schema.fields().stream().noneMatch(f -> f.key().equals(key))) {
        errors.add("payloadFieldUnknown|" + key);
      }
    }
    if (!errors.isEmpty()) {
      throw new Refused(errors);
    }
    return json(sorted);
  }

  private static boolean isDate(String text) {
    try {
      LocalDate.parse(text);
      return true;
    } catch (DateTimeParseException e) {
      return false;
    }
  }

  private static String json(Object value) {
    try {
      return JSON.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }

  static String sha256Hex(String text) {
    try {
      return HexFormat.of()
          .formatHex(
              MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
