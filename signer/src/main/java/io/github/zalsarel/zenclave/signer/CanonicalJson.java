/*
 * Parses a single flat JSON object into an ordered map from field name to text with a hand-written
 * cursor parser. parseFlatObject drives the private helpers, which share the text and the moving
 * position pos. Each helper advances pos past what it consumed and throws IllegalArgumentException
 * carrying the current position on anything unexpected. String values are unescaped, while
 * numbers, true, false and null are kept exactly as written, so 10.5 stays "10.5".
 */
package io.github.zalsarel.zenclave.signer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Lê a forma canônica de uma declaração: um objeto JSON plano. */
final class CanonicalJson {

  private final String text;
  /**
   * Index of the next unread character, which error reports; {"a":1,} fails at 7, the closing
   * brace where a key was expected.
   */
  private int pos;

  private CanonicalJson(String text) {
    this.text = text;
  }

  /**
   * Chave→valor na ordem do documento: textos decodificados, números e literais como escritos.
   *
   * @throws IllegalArgumentException quando não é um objeto JSON plano bem formado
   */
  static Map<String, String> parseFlatObject(String json) {
    var p = new CanonicalJson(json);
    Map<String, String> out = new LinkedHashMap<>();
    p.skipSpace();
    p.expect('{');
    p.skipSpace();
    // An empty object {} is accepted and gives an empty map.
    if (p.peek() == '}') {
      p.pos++;
    } else {
      while (true) {
        p.skipSpace();
        String key = p.string();
        p.skipSpace();
        p.expect(':');
        p.skipSpace();
        // A quote starts a string, and anything else must be a literal, so a null value is stored
        // as the four-letter text null, not a Java null.
        String value = p.peek() == '"' ? p.string() : p.literal();
        // LinkedHashMap.put returns the old value, so a non-null return means the key came twice;
        // a repeated null literal is also caught because it is stored as text.
        if (out.put(key, value) != null) {
          throw new IllegalArgumentException("A forma canônica repete o campo " + key + ".");
        }
        p.skipSpace();
        if (p.peek() == ',') {
          p.pos++;
        } else {
          p.expect('}');
          break;
        }
      }
    }
    p.skipSpace();
    // Trailing text after the closing brace fails; {"a":1} x stops at 8, the position of the x.
    if (p.pos != json.length()) {
      throw p.error();
    }
    return out;
  }

  private char peek() {
    // Running out of text where a character is needed fails here, which covers unterminated
    // strings and objects.
    if (pos >= text.length()) throw error();
    return text.charAt(pos);
  }

  private void expect(char c) {
    if (peek() != c) throw error();
    pos++;
  }

  private void skipSpace() {
    while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
  }

  private String string() {
    expect('"');
    var sb = new StringBuilder();
    while (true) {
      char c = peek();
      pos++;
      if (c == '"') return sb.toString();
      // Raw control characters below 0x20 must be escaped in JSON, so a literal newline inside a
      // string fails.
      if (c < 0x20) throw error();
      if (c != '\\') {
        sb.append(c);
        continue;
      }
      char e = peek();
      pos++;
      switch (e) {
        case '"', '\\', '/' -> sb.append(e);
        case 'b' -> sb.append('\b');
        case 'f' -> sb.append('\f');
        case 'n' -> sb.append('\n');
        case 'r' -> sb.append('\r');
        case 't' -> sb.append('\t');
        case 'u' -> {
          if (pos + 4 > text.length() || !text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
            throw error();
          }
          sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
          pos += 4;
        }
        default -> throw error();
      }
    }
  }

  /** Um número, true, false ou null; objetos e listas não cabem numa forma plana. */
  private String literal() {
    char c = peek();
    // Nested objects and arrays are refused with their own message rather than the position error.
    if (c == '{' || c == '[') {
      throw new IllegalArgumentException("A forma canônica não é plana: há um valor composto.");
    }
    int start = pos;
    while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
    String value = text.substring(start, pos);
    if (!value.matches("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
      throw error();
    }
    return value;
  }

  private IllegalArgumentException error() {
    return new IllegalArgumentException(
        "A forma canônica não é um objeto JSON válido (posição " + pos + ").");
  }
}
