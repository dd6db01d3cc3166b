/*
 * Tests ChangeCursor's text form. A cursor built from an Instant and an id prints as nanoseconds
 * since the epoch, a hyphen and the id, and it parses back with surrounding spaces trimmed.
 * Malformed text and out-of-range values get distinct error messages.
 */
package io.github.zalsarel.zenclave.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.Test;

class ChangeCursorTest {

  @Test
  void roundTripsThroughItsText() {
    var cursor = new ChangeCursor(Instant.ofEpochSecond(1_700_000_000L, 123_456_789), 42);
    // 1_700_000_000 seconds plus 123_456_789 nanoseconds gives 1700000000123456789, followed by
    // -42 for the id.
    assertEquals("1700000000123456789-42", cursor.toString());
    assertEquals(cursor, ChangeCursor.parse(" 1700000000123456789-42 "));
  }

  @Test
  void refusesWhatIsNotACursor() {
    // Each case breaks the shape differently: empty text, no hyphen, an empty side, three parts, a
    // decimal point, a letter or a sign.
    for (String bad : List.of("", "42", "-42", "42-", "1-2-3", "1.5-2", "1-x", "+1-2")) {
      var e = assertThrows(IllegalArgumentException.class, () -> ChangeCursor.parse(bad), bad);
      assertTrue(e.getMessage().startsWith("Posição inválida: "), bad);
    }
    // Segundos além de um long; segundos que cabem num long e não num Instant; id além de um long.
    for (String bad : List.of("99999999999999999999999999999-1", "9000000000000000000000000000-1", "1-99999999999999999999")) {
      // Well-formed digits whose value overflows get the separate range message.
      var e = assertThrows(IllegalArgumentException.class, () -> ChangeCursor.parse(bad), bad);
      assertTrue(e.getMessage().startsWith("Posição fora do intervalo: "), bad);
    }
  }
}
