/*
 * Runs a client session end to end against a Zenclave canister on a local port. It builds a
 * ZenclaveClient from the port, a PEM key and an optional canister id, then takes the first access
 * and its first active payload schema version for every call that follows. Receipts from the batch
 * feed the single resubmission check and the cancel. getStatementChanges is paged with the
 * returned position until hasMore is false. The start instant both tags the payload text and
 * bounds the change query.
 */
package io.github.zalsarel.zenclave.client.example;

import io.github.zalsarel.zenclave.client.ExternalSystemAccess;
import io.github.zalsarel.zenclave.client.Statement;
import io.github.zalsarel.zenclave.client.StatementChanges;
import io.github.zalsarel.zenclave.client.SubmissionOutcome;
import io.github.zalsarel.zenclave.client.ZenclaveClient;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Exemplo do cliente: um sistema externo lista os seus acessos, submete declarações em lote e
 * sozinha, verifica uma pelo hash canônico, cancela outra, lê as mudanças página a página e o
 * status por ids e por hashes. Contra o Zenclave local, com o principal da chave registrado ({@code
 * register <principal>}).
 *
 * <pre>ZenclaveExample &lt;porta&gt; &lt;chave.pem&gt; [canister]</pre>
 */
public final class ZenclaveExample {

  /** O canister do Zenclave local (stubs/, {@code LocalZenclave.ZENCLAVE_ID}). */
  static final String LOCAL_CANISTER = "rrkah-fqaaa-aaaaa-aaaaq-cai";

  public static void main(String[] args) {
    // args[0] is the port and args[1] the PEM path, so fewer than two arguments throws
    // ArrayIndexOutOfBoundsException; an optional third argument replaces LOCAL_CANISTER.
    int port = Integer.parseInt(args[0]);
    String canister = args.length > 2 ? args[2] : LOCAL_CANISTER;
    Instant start = Instant.now();
    // try-with-resources closes the client after all the calls, also when one of them throws.
    try (ZenclaveClient client =
        ZenclaveClient.builder()
            .canisterId(canister)
            .identityPem(Path.of(args[1]))
            .organizationId(1)
            .local(port)
            .build()) {
      List<ExternalSystemAccess> access = client.getMyAccess();
      System.out.println("Acessos: " + access);
      // Needs at least one access with at least one active version; an empty list throws
      // IndexOutOfBoundsException.
      String context = access.get(0).signingContextCode();
      long version = access.get(0).activePayloadSchemaVersions().get(0);

      // Putting the start time in objeto makes each run's payloads differ from those of earlier
      // runs.
      String first = payload("Ana Souza", "Limpeza " + start, "2026-01-05");
      String second = payload("Bruno Lima", "Jardinagem " + start, "2026-02-01");
      // Unlike the other two payloads, this one has no contratante field.
      String incomplete = "{\"objeto\":\"Pintura\",\"inicio\":\"2026-03-01\"}";
      List<SubmissionOutcome> batch =
          client.submitStatements(context, version, List.of(first, second, incomplete));
      batch.forEach(o -> System.out.println("Lote: " + o));

      Statement again = client.submitStatement(context, version, first);
      // Compares the new id with the receipt of the first batch entry; receipt() is an Optional,
      // so get() throws when that entry has none.
      boolean existing = again.id() == batch.get(0).receipt().get().statementId();
      System.out.println("Sozinha: " + again + (existing ? ", a mesma da 1ª do lote" : ""));

      System.out.println("Verificação: " + client.verifyStatement(context, again.canonicalHash()));

      // Cancels the second batch statement through the id in its receipt.
      long secondId = batch.get(1).receipt().get().statementId();
      System.out.println("Cancelada: " + client.cancelStatement(secondId));

      // A page size of 1 with a null position starts from the first change since start; each later
      // call passes next() from the previous page.
      StatementChanges page = client.getStatementChanges(context, start, null, 1);
      System.out.println("Mudanças: " + page.changes() + ", posição " + page.next().orElse(null));
      while (page.hasMore()) {
        page = client.getStatementChanges(context, start, page.next().get(), 1);
        System.out.println("Mudanças: " + page.changes() + ", posição " + page.next().orElse(null));
      }

      System.out.println(
          "Status por ids: "
              + client.getStatementsStatusByIds(context, List.of(again.id(), secondId, 999_999L)));
      System.out.println(
          "Status por hashes: "
              + client.getStatementsStatusByHashes(
                  context, List.of(again.canonicalHash(), "0".repeat(64))));
    }
  }

  /**
   * Builds the JSON by plain formatting with no escaping, so the arguments must not contain quotes
   * or backslashes.
   */
  private static String payload(String contratante, String objeto, String inicio) {
    return String.format(
        "{\"contratante\":\"%s\",\"objeto\":\"%s\",\"inicio\":\"%s\"}",
        contratante, objeto, inicio);
  }
}
