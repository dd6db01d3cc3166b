package io.github.zalsarel.zenclave.client.internal;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.ic4j.candid.parser.IDLArgs;
import org.ic4j.candid.parser.IDLType;
import org.ic4j.candid.parser.IDLValue;
import org.ic4j.candid.types.Label;
import org.ic4j.candid.types.Type;

/**
 * Valores Candid e {@code IDLArgs} do protocolo: montagem dos argumentos com o
 * seu tipo e leitura das respostas decodificadas.
 */
public final class Candid {
  private Candid() {}

  /**
   * O hash de rótulo do Candid, com que cada campo de record e variant é
   * identificado:
   *
   * <pre>
   *   label_hash := fold (*223 + byte) label
   * </pre>
   *
   * Calculado sobre os bytes UTF-8 do nome, módulo 2^32.
   */
  public static long labelHash(String name) {
    // For example, "a" gives 97 and "ab" gives 97*223+98 = 21729.
    long h = 0L;
    for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
      // Masking at every step keeps h within unsigned 32 bits, which is the full fold taken mod
      // 2^32. A long holds it without sign trouble.
      h = (h * 223 + (b & 0xFF)) & 0xFFFF_FFFFL;
    }
    return h;
  }

  /** Um argumento Candid, montado com o seu tipo no ponto em que o valor nasce. */
  public static final class Arg {
    private final Object value;
    private final IDLType type;

    private Arg(Object value, IDLType type) {
      this.value = value;
      this.type = type;
    }

    public IDLType type() {
      return type;
    }
  }

  public static IDLType natType() {
    return IDLType.createType(Type.NAT);
  }

  public static IDLType intType() {
    return IDLType.createType(Type.INT);
  }

  /** Argumento {@code int}. */
  public static Arg intArg(BigInteger value) {
    return new Arg(value, intType());
  }

  /** Argumento {@code nat}. */
  public static Arg natArg(BigInteger value) {
    return new Arg(value, natType());
  }

  public static IDLType textType() {
    return IDLType.createType(Type.TEXT);
  }

  /** Argumento {@code text}. */
  public static Arg textArg(String value) {
    return new Arg(value, textType());
  }

  public static Arg vecOf(List<Arg> items, IDLType itemType) {
    Object[] values = new Object[items.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = items.get(i).value;
    }
    // Item types are ignored; itemType must match every item.
    return new Arg(values, IDLType.createType(Type.VEC, itemType));
  }

  public static Arg vecNat(List<BigInteger> values) {
    return new Arg(values.toArray(new BigInteger[0]), IDLType.createType(Type.VEC, natType()));
  }

  public static Arg vecText(List<String> values) {
    return new Arg(texts(values), IDLType.createType(Type.VEC, IDLType.createType(Type.TEXT)));
  }

  public static IDLType blobType() {
    return IDLType.createType(Type.VEC, IDLType.createType(Type.NAT8));
  }

  /** Argumento {@code blob}. */
  public static Arg blobArg(byte[] value) {
    return new Arg(value, blobType());
  }

  /** Argumento {@code opt}; {@code null} vira o valor ausente. */
  public static Arg opt(Arg value, IDLType innerType) {
    return new Arg(
        value == null ? Optional.empty() : Optional.of(value.value),
        IDLType.createType(Type.OPT, innerType));
  }

  /** Tipo {@code record} a partir dos nomes dos campos. */
  public static IDLType recordType(Map<String, IDLType> fields) {
    Map<Label, IDLType> types = new LinkedHashMap<>();
    // Fields are ordered by label hash. record() builds values and types in this same order.
    for (String name : byHash(fields.keySet())) {
      types.put(Label.createIdLabel(labelHash(name)), fields.get(name));
    }
    return IDLType.createType(Type.RECORD, types);
  }

  /** Argumento {@code record} a partir dos nomes dos campos. */
  public static Arg record(Map<String, Arg> fields) {
    Map<Label, Object> values = new LinkedHashMap<>();
    Map<String, IDLType> types = new LinkedHashMap<>();
    for (String name : byHash(fields.keySet())) {
      values.put(Label.createIdLabel(labelHash(name)), fields.get(name).value);
      types.put(name, fields.get(name).type);
    }
    return new Arg(values, recordType(types));
  }

  /** Campos na ordem do {@code label_hash}. */
  private static List<String> byHash(Collection<String> names) {
    List<String> sorted = new ArrayList<>(names);
    // Hashes are non-negative longs, so Long.compare gives their unsigned 32-bit order.
    sorted.sort((a, b) -> Long.compare(labelHash(a), labelHash(b)));
    return sorted;
  }

  /** Argumento {@code variant} com um caso e o seu valor. */
  public static Arg variant(String name, Arg value) {
    Label label = Label.createIdLabel(labelHash(name));
    Map<Label, Object> values = new LinkedHashMap<>();
    values.put(label, value.value);
    Map<Label, IDLType> types = new LinkedHashMap<>();
    types.put(label, value.type);
    return new Arg(values, IDLType.createType(Type.VARIANT, types));
  }

  /** Argumento {@code variant} com um caso sem valor ({@code null}). */
  public static Arg variantUnit(String name) {
    Label label = Label.createIdLabel(labelHash(name));
    Map<Label, Object> values = new LinkedHashMap<>();
    // A case with no payload carries a null value typed as NULL.
    values.put(label, null);
    Map<Label, IDLType> types = new LinkedHashMap<>();
    types.put(label, IDLType.createType(Type.NULL));
    return new Arg(values, IDLType.createType(Type.VARIANT, types));
  }

  /**
   * Codifica os argumentos em IDLArgs. {@link Arg} carrega o tipo no ponto
   * em que o valor nasce; valores crus são aceitos na forma que inferem sem
   * ambiguidade (nat, text, vec text) — o resto é recusado.
   */
  public static byte[] encode(Object... values) {
    List<IDLValue> args = new ArrayList<>(values.length);
    for (Object value : values) {
      if (value instanceof Arg) {
        args.add(IDLValue.create(((Arg) value).value, ((Arg) value).type));
      } else if (value instanceof BigInteger) {
        args.add(IDLValue.create(value, Type.NAT));
      } else if (value instanceof String) {
        args.add(IDLValue.create(value, Type.TEXT));
      } else if (value instanceof List) {
        args.add(IDLValue.create(texts((List<?>) value), IDLType.createType(Type.VEC, IDLType.createType(Type.TEXT))));
      } else {
        throw new IllegalArgumentException("Tipo de argumento não suportado: "
            + describe(value));
      }
    }
    return IDLArgs.create(args).toBytes();
  }

  private static String[] texts(List<?> list) {
    String[] texts = new String[list.size()];
    for (int i = 0; i < texts.length; i++) {
      Object item = list.get(i);
      if (!(item instanceof String)) {
        throw new IllegalArgumentException("Só vec text é suportado; item "
            + i + ": " + describe(item));
      }
      texts[i] = (String) item;
    }
    return texts;
  }

  /** Resposta de um método que devolve um único valor. */
  public static Object decodeSingle(byte[] reply) {
    List<IDLValue> args = IDLArgs.fromBytes(reply).getArgs();
    // Exactly one value. Zero or several throw.
    if (args.size() != 1) {
      throw new IllegalStateException("Resposta Candid com " + args.size()
          + " valores; esperado 1.");
    }
    return args.get(0).getValue();
  }

  /** Campo de um {@code record}, conforme o valor que a biblioteca entrega. */
  public static Object field(Object record, String name) {
    Map<?, ?> map = asMap(record, name);
    Object value = map.get(Label.createIdLabel(labelHash(name)));
    // A present key with a null value is returned as null; only a missing key is an error.
    if (value == null && !map.containsKey(Label.createIdLabel(labelHash(name)))) {
      throw new IllegalStateException("Campo ausente na resposta: " + name);
    }
    return value;
  }

  /** Uma tupla Candid vem com rótulos numéricos; a posição é o que importa. */
  public static Object tupleItem(Object tuple, int index) {
    Map<?, ?> map = asMap(tuple, "tupla");
    // Tuple labels are the positions 0, 1, and so on. A null value counts as absent here.
    Object value = map.get(Label.createIdLabel((long) index));
    if (value == null) {
      throw new IllegalStateException("Posição ausente na tupla: " + index);
    }
    return value;
  }

  /**
   * O caso de uma variante com um só caso, ou vazio se for outro. Um caso sem carga vem como
   * record vazio.
   */
  public static Optional<Object> variantCase(Object variant, String name) {
    Map<?, ?> map = asMap(variant, "variant");
    // Throws unless there is exactly one case, even when the asked name is not among them.
    if (map.size() != 1) {
      throw new IllegalStateException("Variant com " + map.size() + " casos.");
    }
    Label label = Label.createIdLabel(labelHash(name));
    Object value = map.get(label);
    // A null payload becomes an empty map, because Optional.of rejects null.
    return map.containsKey(label) ? Optional.of(value == null ? Map.of() : value) : Optional.empty();
  }

  /** O nome do caso de uma variante entre os esperados, ou vazio. */
  public static Optional<String> variantName(Object variant, String... names) {
    Map<?, ?> map = asMap(variant, "variant");
    // The first match in the order of names wins.
    for (String name : names) {
      if (map.containsKey(Label.createIdLabel(labelHash(name)))) {
        return Optional.of(name);
      }
    }
    return Optional.empty();
  }

  public static Optional<String> optText(Object record, String name) {
    return ((Optional<?>) field(record, name)).map(v -> (String) v);
  }

  public static String text(Object record, String name) {
    return (String) field(record, name);
  }

  public static boolean bool(Object record, String name) {
    return (Boolean) field(record, name);
  }

  public static long nat(Object record, String name) {
    // longValueExact throws ArithmeticException above Long.MAX_VALUE.
    return ((BigInteger) field(record, name)).longValueExact();
  }

  /** Tempo da IC, em nanossegundos desde a época. */
  public static Instant time(Object record, String name) {
    return toInstant((BigInteger) field(record, name));
  }

  public static Optional<Instant> optTime(Object record, String name) {
    return ((Optional<?>) field(record, name)).map(v -> toInstant((BigInteger) v));
  }

  /** Um {@code vec} vem como array. */
  public static List<Object> vec(Object value) {
    // Only object arrays are accepted. A primitive array is not an Object[] and is rejected.
    if (value instanceof Object[]) {
      return Collections.unmodifiableList(Arrays.asList((Object[]) value));
    }
    throw new IllegalStateException("Esperado vec, recebido " + describe(value));
  }

  private static Instant toInstant(BigInteger nanos) {
    // For example, 1500000000 ns gives second 1 plus 500000000 ns.
    BigInteger[] parts = nanos.divideAndRemainder(BigInteger.valueOf(1_000_000_000L));
    return Instant.ofEpochSecond(parts[0].longValueExact(), parts[1].longValueExact());
  }

  private static Map<?, ?> asMap(Object value, String what) {
    if (value instanceof Map) {
      return (Map<?, ?>) value;
    }
    throw new IllegalStateException("Esperado record/variant em " + what
        + ", recebido " + describe(value));
  }

  private static String describe(Object value) {
    return value == null ? "null" : value.getClass().getName();
  }
}
