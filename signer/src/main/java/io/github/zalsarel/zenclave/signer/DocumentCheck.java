/*
 * Checks a signing document before it is signed. parse splits the text at its first blank line
 * into a fixed 12-key header and the canonical form. problems then compares the whole document's
 * SHA-256, header values and canonical-form digest with what the caller expects, and compares
 * displayed fields with the flat canonical JSON when fields are given. Mismatches are collected as
 * messages instead of thrown, so one call can report several; only a parse failure ends the checks
 * early.
 */
package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.signing.RenderedField;
import io.github.zalsarel.zenclave.client.signing.SigningDocument;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that the canonical document the Zenclave handed out is one this
 * signer can sign.
 */
public final class DocumentCheck {

  /**
   * The first header line must equal this exactly, or parse rejects the document.
   */
  public static final String FORMAT = "zenclave.statement.v1";

  /**
   * Order matters: header line i+1 must start with HEADER_KEYS.get(i) and a colon, and there must
   * be exactly one line per key.
   */
  static final List<String> HEADER_KEYS =
      List.of(
          "canister",
          "organization",
          "signingContext",
          "signingContextCode",
          "statement",
          "payloadSchema",
          "payloadSchemaVersion",
          "schemaHash",
          "canonicalHash",
          "signingAuthorization",
          "signingRole",
          "signer");

  /** The header, key→value in published order, and the canonical form after it. */
  public record Parsed(Map<String, String> header, String canonicalForm) {}

  private DocumentCheck() {}

  /**
   * Parses the document: the 12-line header, a blank line, and the canonical
   * form verbatim (nothing after it is parsed).
   *
   * @throws IllegalArgumentException when the document is not the known format
   */
  public static Parsed parse(String document) {
    // Only the first blank line separates header from canonical form; later blank lines stay
    // inside the canonical form.
    int blank = document.indexOf("\n\n");
    if (blank < 0) {
      throw new IllegalArgumentException("Documento sem a linha em branco antes da forma canônica.");
    }
    // With limit -1 no empty piece is dropped, so the count check below sees every line.
    String[] lines = document.substring(0, blank).split("\n", -1);
    if (!lines[0].equals(FORMAT)) {
      throw new IllegalArgumentException("Formato de documento desconhecido: " + lines[0]);
    }
    if (lines.length != HEADER_KEYS.size() + 1) {
      throw new IllegalArgumentException(
          "Cabeçalho com "
              + (lines.length - 1)
              + " linhas; esperadas "
              + HEADER_KEYS.size()
              + ".");
    }
    Map<String, String> header = new LinkedHashMap<>();
    for (int i = 0; i < HEADER_KEYS.size(); i++) {
      String key = HEADER_KEYS.get(i);
      String line = lines[i + 1];
      if (!line.startsWith(key + ":")) {
        throw new IllegalArgumentException(
            "Linha " + (i + 2) + " do cabeçalho: esperado \"" + key + ":\".");
      }
      // The value is everything after the colon, untrimmed: "canister: abc" yields " abc", which
      // then fails an exact comparison.
      header.put(key, line.substring(key.length() + 1));
    }
    return new Parsed(header, document.substring(blank + 2));
  }

  /**
   * Checks the document against its digest, the statement, the canister id
   * and the signing context the signer was configured with.
   *
   * @return the problems found; empty when the document can be signed
   */
  public static List<String> problems(
      SigningDocument item, String canisterId, String signingContextCode) {
    List<String> out = new ArrayList<>();
    String document = item.document();
    // Hashes the UTF-8 bytes and compares lowercase hex case-sensitively; a mismatch is recorded
    // and the other checks still run.
    if (!sha256Hex(document).equals(item.documentSha256())) {
      out.add("O SHA-256 do documento não confere.");
    }
    Parsed parsed;
    try {
      parsed = parse(document);
    } catch (IllegalArgumentException e) {
      out.add(e.getMessage());
      return out;
    }
    // parse stored every header key, so these get calls never return null.
    Map<String, String> h = parsed.header();
    if (!h.get("canister").equals(canisterId)) {
      out.add("O documento é de outro canister: " + h.get("canister") + ".");
    }
    if (!h.get("statement").equals(Long.toString(item.statementId()))) {
      out.add("O documento é de outra declaração: " + h.get("statement") + ".");
    }
    if (!h.get("signingContextCode").equals(signingContextCode)) {
      out.add("O documento é de outro contexto: " + h.get("signingContextCode") + ".");
    }
    if (!sha256Hex(parsed.canonicalForm()).equals(h.get("canonicalHash"))) {
      out.add("O resumo da forma canônica não confere com o cabeçalho.");
    }
    Map<String, String> canonical;
    try {
      canonical = CanonicalJson.parseFlatObject(parsed.canonicalForm());
    } catch (IllegalArgumentException e) {
      out.add(e.getMessage());
      return out;
    }
    // Without rendered fields the screen comparison is skipped.
    item.fields().ifPresent(fields -> out.addAll(renderingProblems(fields, canonical)));
    return out;
  }

  /** Checks that the screen shows what the document carries. */
  static List<String> renderingProblems(
      List<RenderedField> fields, Map<String, String> canonical) {
    List<String> out = new ArrayList<>();
    // Works on a copy so the caller's map is untouched; whatever is left afterwards was never
    // listed on screen.
    Map<String, String> remaining = new LinkedHashMap<>(canonical);
    for (RenderedField f : fields) {
      // A key listed twice finds nothing the second time, so a non-empty second value is reported
      // as differing.
      String inCanonical = remaining.remove(f.key());
      String shown = f.value().orElse(null);
      // Empty on screen and absent from the document is accepted; a shown value for a key the
      // document lacks counts as differing.
      if (shown == null && inCanonical != null) {
        out.add("O campo \"" + f.key() + "\" está no documento e a tela o mostra vazio.");
      } else if (shown != null && !shown.equals(inCanonical)) {
        out.add("O valor do campo \"" + f.key() + "\" na tela difere do documento.");
      }
    }
    for (String key : remaining.keySet()) {
      out.add("O campo \"" + key + "\" está no documento e não aparece na tela.");
    }
    return out;
  }

  public static String sha256Hex(String text) {
    return HexFormat.of().formatHex(sha256(text.getBytes(StandardCharsets.UTF_8)));
  }

  public static byte[] sha256(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
