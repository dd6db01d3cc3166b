package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.enrollment.ClaimedEnrollment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that the document the Zenclave handed out is the term this signer
 * can agree to: format, {@code documentSha256}, canister, request, principal
 * and organization.
 */
public final class EnrollmentCheck {

  /**
   * This must match both the claimed documentFormat and the first header line.
   */
  public static final String FORMAT = "zenclave.enrollment.v1";

  /** The fixed header, in published order; everything after the blank line is the term. */
  static final List<String> HEADER_KEYS =
      List.of(
          "canister",
          "organization",
          "organizationNationalIdentifier",
          "enrollmentRequest",
          "principal",
          "createdAt",
          "enrollmentTerm");

  /** The header, key→value in published order, and the term text after it. */
  public record Parsed(Map<String, String> header, String text) {}

  private EnrollmentCheck() {}

  /**
   * Parses the document: the 7-line header, a blank line, and the term text
   * verbatim after it.
   *
   * @throws IllegalArgumentException when the document is not the known format
   */
  public static Parsed parse(String document) {
    // The first blank line ends the header. The term text after it may hold further blank lines.
    int blank = document.indexOf("\n\n");
    if (blank < 0) {
      throw new IllegalArgumentException("Termo sem a linha em branco depois do cabeçalho.");
    }
    String[] lines = document.substring(0, blank).split("\n", -1);
    if (!lines[0].equals(FORMAT)) {
      throw new IllegalArgumentException("Formato de termo desconhecido: " + lines[0]);
    }
    // The format line plus 7 keyed lines gives 8 lines exactly.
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
      header.put(key, line.substring(key.length() + 1));
    }
    return new Parsed(header, document.substring(blank + 2));
  }

  /**
   * Checks the document against the claimed request and the canister id the
   * signer was configured with.
   *
   * @return the problems found; empty when the document can be agreed to
   */
  public static List<String> problems(ClaimedEnrollment claimed, String canisterId) {
    List<String> out = new ArrayList<>();
    String document = claimed.document();
    // A wrong declared format is recorded, but checking goes on. parse tests the first header line
    // on its own.
    if (!FORMAT.equals(claimed.documentFormat())) {
      out.add("Formato de termo desconhecido: " + claimed.documentFormat() + ".");
    }
    // The digest covers the full document, header included, as UTF-8.
    if (!DocumentCheck.sha256Hex(document).equals(claimed.documentSha256())) {
      out.add("O SHA-256 do termo não confere.");
    }
    Parsed parsed;
    try {
      parsed = parse(document);
    } catch (IllegalArgumentException e) {
      out.add(e.getMessage());
      return out;
    }
    Map<String, String> h = parsed.header();
    // get() cannot return null here, because parse filled every header key.
    if (!h.get("canister").equals(canisterId)) {
      out.add("O termo é de outro canister: " + h.get("canister") + ".");
    }
    // The request id is compared as its decimal string, for example 7 → "7".
    if (!h.get("enrollmentRequest").equals(Long.toString(claimed.id()))) {
      out.add("O termo é de outro pedido: " + h.get("enrollmentRequest") + ".");
    }
    if (!h.get("principal").equals(claimed.principal())) {
      out.add("O termo é de outro principal: " + h.get("principal") + ".");
    }
    // The organization is matched by its national identifier only. The organization, createdAt and
    // enrollmentTerm lines are not compared.
    if (!h.get("organizationNationalIdentifier").equals(claimed.organizationNationalIdentifier())) {
      out.add(
          "O termo é de outra organização: " + h.get("organizationNationalIdentifier") + ".");
    }
    // A term of only whitespace counts as having no text.
    if (parsed.text().isBlank()) {
      out.add("O termo não tem texto.");
    }
    return out;
  }
}
