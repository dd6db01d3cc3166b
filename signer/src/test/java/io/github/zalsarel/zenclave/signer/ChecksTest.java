/*
 * Tests DocumentCheck.problems and EnrollmentCheck.problems on documents built by hand: a header
 * of key:value lines, a blank line, and then the canonical JSON or the term text. The helpers
 * build a statement that matches canister CANISTER, id 5 and context CTX and carries the real
 * SHA-256 of its canonical part. Each test changes one or more pieces and compares the exact list
 * and order of problem messages. The format cases also show which CanonicalJson parse errors
 * surface as problems.
 */
package io.github.zalsarel.zenclave.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zalsarel.zenclave.client.enrollment.ClaimedEnrollment;
import io.github.zalsarel.zenclave.client.signing.Language;
import io.github.zalsarel.zenclave.client.signing.RenderedField;
import io.github.zalsarel.zenclave.client.signing.SigningDocument;
import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.Test;

/** DocumentCheck e EnrollmentCheck: o documento que confere e cada divergência que apontam. */
class ChecksTest {

  static final String CANISTER = "rrkah-fqaaa-aaaaa-aaaaq-cai";
  static final String CANONICAL = "{\"nome\":\"Ana \\u00c9\",\"valor\":10.5,\"ativo\":true}";

  /** Um documento de declaração com o cabeçalho dado e o resumo certo da forma canônica. */
  static String statement(String canister, long id, String context, String canonical, String hash) {
    // FORMAT comes first, then twelve key:value lines in a fixed order, then an empty line before
    // the canonical text; the format cases depend on that count and order.
    return DocumentCheck.FORMAT + "\ncanister:" + canister + "\norganization:Org\nsigningContext:Ctx"
        + "\nsigningContextCode:" + context + "\nstatement:" + id + "\npayloadSchema:s"
        + "\npayloadSchemaVersion:1\nschemaHash:00\ncanonicalHash:" + hash
        + "\nsigningAuthorization:a\nsigningRole:r\nsigner:p\n\n" + canonical;
  }

  static String statement(String canonical) {
    // The default statement uses the checked canister, id 5, context CTX and the correct hash, so
    // only the canonical text varies.
    return statement(CANISTER, 5, "CTX", canonical, DocumentCheck.sha256Hex(canonical));
  }

  static SigningDocument rendered(String document, RenderedField... fields) {
    // A rendered document for statement 5 whose declared SHA-256 is computed from its text, so a
    // hash mismatch appears only where a test supplies its own hash.
    return SigningDocument.rendered(5, document, DocumentCheck.sha256Hex(document), List.of(fields));
  }

  static RenderedField field(String key, String value) {
    // Passes the key in both of the first two slots and the value in both of the last two.
    return new RenderedField(key, key, "", true, "text", value, value);
  }

  static List<String> problems(SigningDocument d) {
    return DocumentCheck.problems(d, CANISTER, "CTX");
  }

  @Test
  void statementThatConfers() {
    String doc = statement(CANONICAL);
    assertEquals(
        List.of(),
        problems(rendered(doc, field("nome", "Ana É"), field("valor", "10.5"), field("ativo", "true"))));
    // An unavailable rendering has no fields to compare, so a matching header and hash alone give
    // no problems.
    assertEquals(List.of(), problems(SigningDocument.unavailable(5, doc, DocumentCheck.sha256Hex(doc), "sem esquema")));
  }

  @Test
  void statementMismatches() {
    // Three header fields differ from what problems expects, and the hash "00" matches neither the
    // document nor the canonical part, which gives five messages in the order asserted.
    String doc = statement("outro-cai", 6, "OUTRO", CANONICAL, "00");
    assertEquals(
        List.of(
            "O SHA-256 do documento não confere.",
            "O documento é de outro canister: outro-cai.",
            "O documento é de outra declaração: 6.",
            "O documento é de outro contexto: OUTRO.",
            "O resumo da forma canônica não confere com o cabeçalho."),
        problems(SigningDocument.unavailable(5, doc, "00", "sem esquema")));
    // For fields, a null value is reported as empty on screen, 10,5 against 10.5 as a different
    // value, and a field absent from the canonical text as different. ativo is reported as missing
    // from the screen, after the fields the screen does show.
    assertEquals(
        List.of(
            "O campo \"nome\" está no documento e a tela o mostra vazio.",
            "O valor do campo \"valor\" na tela difere do documento.",
            "O valor do campo \"extra\" na tela difere do documento.",
            "O campo \"ativo\" está no documento e não aparece na tela."),
        problems(rendered(statement(CANONICAL), field("nome", null), field("valor", "10,5"), field("extra", "x"))));
  }

  @Test
  void statementNotInTheKnownFormats() {
    String good = statement(CANONICAL);
    // Each case breaks one thing and expects exactly one problem; the JSON cases use
    // statement(String), so the header hash matches and only the parse error remains.
    List.of(
            List.of(good.replace(DocumentCheck.FORMAT, "zenclave.statement.v2"), "Formato de documento desconhecido: zenclave.statement.v2"),
            List.of(good.replace("\n\n", "\n"), "Documento sem a linha em branco antes da forma canônica."),
            List.of(good.replace("signer:p\n", ""), "Cabeçalho com 11 linhas; esperadas 12."),
            List.of(good.replace("organization:", "org:"), "Linha 3 do cabeçalho: esperado \"organization:\"."),
            List.of(statement("{\"a\":1,}"), "A forma canônica não é um objeto JSON válido (posição 7)."),
            List.of(statement("{\"a\":1} x"), "A forma canônica não é um objeto JSON válido (posição 8)."),
            List.of(statement("{\"a\":\"\\u+041\"}"), "A forma canônica não é um objeto JSON válido (posição 8)."),
            List.of(statement("{\"a\":{\"b\":1}}"), "A forma canônica não é plana: há um valor composto."),
            List.of(statement("{\"a\":1,\"a\":2}"), "A forma canônica repete o campo a."))
        .forEach(c -> assertEquals(List.of(c.get(1)), problems(rendered(c.get(0))), c.get(0)));
  }

  /**
   * The enrollment term header is FORMAT, then seven key:value lines, then a blank line before the
   * term text.
   */
  static String term(String canister, long id, String principal, String org, String text) {
    return EnrollmentCheck.FORMAT + "\ncanister:" + canister + "\norganization:Org"
        + "\norganizationNationalIdentifier:" + org + "\nenrollmentRequest:" + id
        + "\nprincipal:" + principal + "\ncreatedAt:2026-01-01T00:00:00Z\nenrollmentTerm:t1\n\n" + text;
  }

  static ClaimedEnrollment claimed(String document, String sha, String format) {
    // Fixes request 9, the organization identifier 12345678000195 and principal aaaaa-aa, which a
    // term must repeat to pass.
    return new ClaimedEnrollment(9, "Org", "12345678000195", "aaaaa-aa", Language.PTBR,
        document, sha, format, List.of("2.4"), Instant.now());
  }

  @Test
  void enrollmentTermThatConfersAndItsMismatches() {
    String good = term(CANISTER, 9, "aaaaa-aa", "12345678000195", "Eu concordo.");
    assertEquals(List.of(), EnrollmentCheck.problems(claimed(good, DocumentCheck.sha256Hex(good), EnrollmentCheck.FORMAT), CANISTER));

    // Every checked field differs and the text is only whitespace, so all seven problems appear,
    // starting with the unknown format passed to claimed.
    String bad = term("outro-cai", 8, "bbbbb-bb", "99", " \n");
    assertEquals(
        List.of(
            "Formato de termo desconhecido: zenclave.enrollment.v2.",
            "O SHA-256 do termo não confere.",
            "O termo é de outro canister: outro-cai.",
            "O termo é de outro pedido: 8.",
            "O termo é de outro principal: bbbbb-bb.",
            "O termo é de outra organização: 99.",
            "O termo não tem texto."),
        EnrollmentCheck.problems(claimed(bad, "00", "zenclave.enrollment.v2"), CANISTER));

    // Removing the blank line while recomputing a correct hash leaves that single problem.
    String noBlank = good.replace("\n\n", "\n");
    assertEquals(
        List.of("Termo sem a linha em branco depois do cabeçalho."),
        EnrollmentCheck.problems(claimed(noBlank, DocumentCheck.sha256Hex(noBlank), EnrollmentCheck.FORMAT), CANISTER));
  }
}
