/*
 * Runs ExternalSystemKeys as a separate java process with the test class path and checks its exit
 * codes, printed principal, file permissions and error text. cli closes the child's stdin, reads
 * stdout fully and then stderr, and keeps only stderr's last line. The tests assert that generate
 * writes a key whose principal matches what the principal command prints, and that it refuses to
 * overwrite the file. They also check that refusals exit with 1 and bad usage with 2.
 */
package io.github.zalsarel.zenclave.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A linha de comando como quem a usa: um processo java, sua saída e seu código de saída. */
class ExternalSystemKeysTest {

  /** O código de saída, a saída e a última linha de erro (antes dela, só avisos do SLF4J). */
  record Run(int exit, String out, String err) {}

  /**
   * Uses the running JVM's java binary and class path so the child sees the same classes;
   * -Dfile.encoding=UTF-8 lets the Portuguese messages be decoded as UTF-8 below.
   */
  static Run cli(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), ExternalSystemKeys.class.getName()));
    command.addAll(List.of(args));
    Process p = new ProcessBuilder(command).start();
    // Closing stdin gives the child end-of-input at once if it ever reads from it.
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    // lastIndexOf returns -1 when there is no newline, so the +1 keeps the whole text; otherwise
    // only the part after the last newline is kept.
    err = err.substring(err.lastIndexOf('\n') + 1);
    return new Run(p.waitFor(), out, err);
  }

  @Test
  void generateThenPrincipal(@TempDir Path dir) throws Exception {
    Path pem = dir.resolve("sistema.pem");
    Run generated = cli("generate", pem.toString());
    assertEquals(0, generated.exit(), generated.err());
    // The principal's text form: groups of five characters from a-z and 2-7 joined by hyphens,
    // ending in a group of three.
    assertTrue(generated.out().matches("[a-z2-7]{5}(-[a-z2-7]{5})*-[a-z2-7]{3}"), generated.out());
    // The permission check runs only on file systems with POSIX attributes, so it is skipped on
    // Windows.
    if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
      assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(pem)));
    }
    Run principal = cli("principal", pem.toString());
    assertEquals(0, principal.exit(), principal.err());
    assertEquals(generated.out(), principal.out());

    // A second generate on the same path must exit with 1 and print the refusal message naming the
    // path.
    Run again = cli("generate", pem.toString());
    assertEquals(1, again.exit());
    assertEquals("Arquivo já existe, não será sobrescrito: " + pem, again.err());
  }

  @Test
  void refusalExitsOneAndBadUsageTwo(@TempDir Path dir) throws Exception {
    // The file holds plain text under a .pem name, so principal must refuse the key format.
    Path text = Files.writeString(dir.resolve("texto.pem"), "nao e uma chave");
    Run refused = cli("principal", text.toString());
    assertEquals(1, refused.exit());
    assertTrue(refused.err().startsWith("Formato de chave não suportado em " + text), refused.err());
    // With no file argument, usage goes to stderr, nothing goes to stdout and the exit code is 2;
    // record equality compares all three parts.
    assertEquals(
        new Run(2, "", "Uso: ExternalSystemKeys generate <arquivo.pem> | principal <arquivo.pem>"),
        cli("principal"));
  }
}
