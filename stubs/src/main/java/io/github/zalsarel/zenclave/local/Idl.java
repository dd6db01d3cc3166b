package io.github.zalsarel.zenclave.local;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import io.github.zalsarel.zenclave.client.internal.Candid;

import org.ic4j.candid.parser.IDLArgs;
import org.ic4j.candid.parser.IDLType;
import org.ic4j.candid.parser.IDLValue;
import org.ic4j.candid.types.Label;
import org.ic4j.candid.types.Type;

/**
 * Stand-in: tipos e valores Candid das respostas dos canisters locais. Os tipos são declarados à
 * parte (um vec ou opt vazio ainda tem tipo); os valores são os que o ic4j-candid codifica: nat e
 * int como BigInteger, text, Boolean, opt como Optional, vec como Object[], record e variant como
 * Map de rótulos. A resposta é codificada aqui ({@link #reply}); os argumentos recebidos são
 * decodificados pelo ic4j-candid e lidos com o {@link Candid} do cliente.
 */
final class Idl {

  static final IDLType NAT = IDLType.createType(Type.NAT);
  static final IDLType INT = IDLType.createType(Type.INT);
  static final IDLType TEXT = IDLType.createType(Type.TEXT);
  static final IDLType BOOL = IDLType.createType(Type.BOOL);

  private Idl() {}

  static IDLType vec(IDLType item) {
    return IDLType.createType(Type.VEC, item);
  }

  static IDLType opt(IDLType inner) {
    return IDLType.createType(Type.OPT, inner);
  }

  /** {@code record} a partir de pares nome, tipo. */
  static IDLType recordType(Object... nameType) {
    return IDLType.createType(Type.RECORD, labelled(nameType));
  }

  /** {@code variant} a partir de pares caso, tipo. */
  static IDLType variantType(Object... nameType) {
    return IDLType.createType(Type.VARIANT, labelled(nameType));
  }

  /** Tupla: um record de rótulos 0, 1, ... */
  static IDLType tupleType(IDLType... types) {
    Map<Label, IDLType> fields = new TreeMap<>(Idl::byId);
    for (int i = 0; i < types.length; i++) {
      fields.put(Label.createIdLabel((long) i), types[i]);
    }
    return IDLType.createType(Type.RECORD, fields);
  }

  /** {@code Result<T>} = {@code variant { ok : T; err : vec text }}. */
  static IDLType result(IDLType ok) {
    return variantType("ok", ok, "err", vec(TEXT));
  }

  /** Valor de record a partir de pares nome, valor. */
  static Map<Label, Object> record(Object... nameValue) {
    return labelled(nameValue);
  }

  static Map<Label, Object> tuple(Object... values) {
    Map<Label, Object> fields = new TreeMap<>(Idl::byId);
    for (int i = 0; i < values.length; i++) {
      fields.put(Label.createIdLabel((long) i), values[i]);
    }
    return fields;
  }

  static Map<Label, Object> variant(String name, Object value) {
    return labelled(name, value);
  }

  static Map<Label, Object> ok(Object value) {
    return variant("ok", value);
  }

  static Map<Label, Object> err(List<String> errors) {
    return variant("err", errors.toArray(new String[0]));
  }

  static BigInteger nat(long value) {
    return BigInteger.valueOf(value);
  }

  /** Tempo da IC: nanossegundos desde a época. */
  static BigInteger time(Instant at) {
    return BigInteger.valueOf(at.getEpochSecond())
        .multiply(BigInteger.valueOf(1_000_000_000L))
        .add(BigInteger.valueOf(at.getNano()));
  }

  static Instant instant(BigInteger nanos) {
    BigInteger[] qr = nanos.divideAndRemainder(BigInteger.valueOf(1_000_000_000L));
    return Instant.ofEpochSecond(qr[0].longValueExact(), qr[1].longValueExact());
  }

  /** Os valores dos argumentos recebidos, na ordem. */
  static List<Object> args(byte[] arg) {
    List<Object> out = new ArrayList<>();
    for (IDLValue v : IDLArgs.fromBytes(arg).getArgs()) {
      out.add(v.getValue());
    }
    return out;
  }

  /**
   * A resposta de um só valor, codificada aqui: o serializador do ic4j-candid 0.7.2 grava sempre o
   * índice 0 de um variant, e o cliente leria outro caso.
   */
  static byte[] reply(IDLType type, Object value) {
    Encoder e = new Encoder();
    long ref = e.ref(type);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes("DIDL".getBytes(StandardCharsets.US_ASCII));
    leb(out, BigInteger.valueOf(e.table.size()));
    e.table.forEach(out::writeBytes);
    leb(out, BigInteger.ONE);
    sleb(out, BigInteger.valueOf(ref));
    e.value(out, type, value);
    return out.toByteArray();
  }

  /**
   * A tabela de tipos compostos (sem repetição) e os valores, conforme a especificação do Candid.
   */
  private static final class Encoder {
    final List<byte[]> table = new ArrayList<>();
    final Map<String, Integer> index = new HashMap<>();

    /** A referência ao tipo: o opcode negativo de um primitivo ou a posição na tabela. */
    long ref(IDLType t) {
      ByteArrayOutputStream entry = new ByteArrayOutputStream();
      switch (t.getType()) {
        case NULL -> {
          return -1;
        }
        case BOOL -> {
          return -2;
        }
        case NAT -> {
          return -3;
        }
        case INT -> {
          return -4;
        }
        case NAT8 -> {
          return -5;
        }
        case TEXT -> {
          return -15;
        }
        case OPT, VEC -> {
          long inner = ref(t.getInnerType());
          sleb(entry, BigInteger.valueOf(t.getType() == Type.OPT ? -18 : -19));
          sleb(entry, BigInteger.valueOf(inner));
        }
        case RECORD, VARIANT -> {
          List<long[]> fields = new ArrayList<>();
          for (Map.Entry<Label, IDLType> f : sorted(t.getTypeMap()).entrySet()) {
            fields.add(new long[] {f.getKey().getId(), ref(f.getValue())});
          }
          sleb(entry, BigInteger.valueOf(t.getType() == Type.RECORD ? -20 : -21));
          leb(entry, BigInteger.valueOf(fields.size()));
          for (long[] f : fields) {
            leb(entry, BigInteger.valueOf(f[0]));
            sleb(entry, BigInteger.valueOf(f[1]));
          }
        }
        default -> throw new IllegalArgumentException("Tipo Candid não suportado: " + t.getType());
      }
      byte[] bytes = entry.toByteArray();
      return index.computeIfAbsent(
          HexFormat.of().formatHex(bytes),
          k -> {
            table.add(bytes);
            return table.size() - 1;
          });
    }

    void value(ByteArrayOutputStream out, IDLType t, Object v) {
      switch (t.getType()) {
        case NULL -> {}
        case BOOL -> out.write((Boolean) v ? 1 : 0);
        case NAT -> leb(out, (BigInteger) v);
        case INT -> sleb(out, (BigInteger) v);
        case NAT8 -> out.write((Byte) v);
        case TEXT -> {
          byte[] bytes = ((String) v).getBytes(StandardCharsets.UTF_8);
          leb(out, BigInteger.valueOf(bytes.length));
          out.writeBytes(bytes);
        }
        case OPT -> {
          Optional<?> o = (Optional<?>) v;
          out.write(o.isPresent() ? 1 : 0);
          o.ifPresent(inner -> value(out, t.getInnerType(), inner));
        }
        case VEC -> {
          if (v instanceof byte[] blob) {
            leb(out, BigInteger.valueOf(blob.length));
            out.writeBytes(blob);
          } else {
            Object[] items = (Object[]) v;
            leb(out, BigInteger.valueOf(items.length));
            for (Object item : items) {
              value(out, t.getInnerType(), item);
            }
          }
        }
        case RECORD -> {
          Map<?, ?> fields = (Map<?, ?>) v;
          sorted(t.getTypeMap()).forEach((label, type) -> value(out, type, fields.get(label)));
        }
        case VARIANT -> {
          Map.Entry<?, ?> chosen = ((Map<?, ?>) v).entrySet().iterator().next();
          List<Label> cases = new ArrayList<>(sorted(t.getTypeMap()).keySet());
          leb(out, BigInteger.valueOf(cases.indexOf(chosen.getKey())));
          value(out, t.getTypeMap().get(chosen.getKey()), chosen.getValue());
        }
        default -> throw new IllegalArgumentException("Tipo Candid não suportado: " + t.getType());
      }
    }
  }

  private static Map<Label, IDLType> sorted(Map<Label, IDLType> fields) {
    Map<Label, IDLType> out = new TreeMap<>(Idl::byId);
    out.putAll(fields);
    return out;
  }

  private static void leb(ByteArrayOutputStream out, BigInteger n) {
    do {
      int b = n.intValue() & 0x7f;
      n = n.shiftRight(7);
      out.write(n.signum() == 0 ? b : b | 0x80);
    } while (n.signum() != 0);
  }

  private static void sleb(ByteArrayOutputStream out, BigInteger n) {
    while (true) {
      int b = n.intValue() & 0x7f;
      n = n.shiftRight(7);
      boolean done =
          (n.signum() == 0 && (b & 0x40) == 0)
              || (n.equals(BigInteger.ONE.negate()) && (b & 0x40) != 0);
      out.write(done ? b : b | 0x80);
      if (done) {
        return;
      }
    }
  }

  private static <T> Map<Label, T> labelled(Object... pairs) {
    Map<Label, T> out = new TreeMap<>(Idl::byId);
    for (int i = 0; i < pairs.length; i += 2) {
      @SuppressWarnings("unchecked")
      T value = (T) pairs[i + 1];
      out.put(Label.createIdLabel(Candid.labelHash((String) pairs[i])), value);
    }
    return out;
  }

  private static int byId(Label a, Label b) {
    return Long.compare(a.getId(), b.getId());
  }
}
