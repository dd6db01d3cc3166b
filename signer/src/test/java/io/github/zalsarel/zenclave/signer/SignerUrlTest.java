package io.github.zalsarel.zenclave.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class SignerUrlTest {

  static final String CANISTER = "rrkah-fqaaa-aaaaa-aaaaq-cai";
  /**
   * Ticket of 64 lowercase hex characters. Its uppercase form is refused below.
   */
  static final String TICKET = "0123456789abcdef".repeat(4);

  @Test
  void parsesSignAndEnrollAddresses() {
    // The three-argument constructor is expected to equal a parsed sign address.
    assertEquals(
        new SignerUrl(CANISTER, 42, TICKET),
        SignerUrl.parse(" zenclave://sign?v=1&c=" + CANISTER + "&r=42&t=" + TICKET + " "));
    assertEquals(
        new SignerUrl(SignerUrl.Action.ENROLL, CANISTER, 7, TICKET),
        SignerUrl.parse("zenclave://enroll?t=" + TICKET + "&r=7&c=" + CANISTER + "&v=1"));
  }

  @Test
  void refusesWhatIsNotV1() {
    String ok = "&c=" + CANISTER + "&r=42&t=" + TICKET;
    // Each entry breaks one rule, for example a bad scheme or action, a version other than 1, a
    // repeated parameter, a malformed canister, a negative request, or an uppercase ticket.
    Map<String, String> refusals =
        Map.ofEntries(
            Map.entry("zenclave://sign?v=1&c=a b", "Endereço inválido"),
            Map.entry("https://sign?v=1" + ok, "Não é um endereço do Assinador"),
            Map.entry("zenclave://pay?v=1" + ok, "Não é um endereço do Assinador"),
            Map.entry("zenclave://sign?v=2" + ok, "Versão do endereço não suportada: 2"),
            Map.entry("zenclave://sign?r=42&c=" + CANISTER + "&t=" + TICKET, "Versão do endereço não suportada: null"),
            Map.entry("zenclave://sign?v=1" + ok + "&r=43", "Parâmetro repetido no endereço: r"),
            Map.entry("zenclave://sign?v=1&c=RRKAH-FQAAA&r=42&t=" + TICKET, "Canister inválido"),
            Map.entry("zenclave://sign?v=1&c=" + CANISTER + "&r=x&t=" + TICKET, "Pedido inválido"),
            Map.entry("zenclave://sign?v=1&c=" + CANISTER + "&r=-1&t=" + TICKET, "Pedido inválido"),
            Map.entry("zenclave://sign?v=1&c=" + CANISTER + "&r=42&t=" + TICKET.toUpperCase(), "Ticket inválido"));
    refusals.forEach(
        (url, message) -> {
          var e = assertThrows(IllegalArgumentException.class, () -> SignerUrl.parse(url), url);
          // Only a prefix is compared, because the message may carry the offending value after it.
          assertTrue(e.getMessage().startsWith(message), url + " -> " + e.getMessage());
        });
  }
}
