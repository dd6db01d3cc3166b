package io.github.zalsarel.zenclave.local;

import io.github.zalsarel.zenclave.local.Statements.Refused;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Function;

import org.ic4j.candid.parser.IDLType;
import org.ic4j.types.Principal;

/**
 * Stand-in: o ciclo comum aos pedidos de assinatura e de cadastro do canister do Zenclave local. O
 * pedido nasce com um ticket de 64 hex e vence em alguns minutos; o claim com o ticket certo o
 * prende a quem chamou, e só esse chamador o lê, submete ou cancela.
 */
abstract class TicketedRequest {

  static final Duration VALIDITY = Duration.ofMinutes(15);
  private static final SecureRandom RANDOM = new SecureRandom();

  final long id;
  final String ticket;
  final Instant createdAt = Instant.now();
  final Instant expiresAt = createdAt.plus(VALIDITY);
  Principal claimedBy;
  boolean closed;

  TicketedRequest(long id) {
    this.id = id;
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    this.ticket = HexFormat.of().formatHex(bytes);
  }

  /** Aberto: nem encerrado (cancelado ou submetido) nem vencido. */
  boolean open() {
    return !closed && Instant.now().isBefore(expiresAt);
  }

  /** O claim: o ticket certo prende o pedido a quem chamou (o mesmo chamador pode repeti-lo). */
  void claim(Principal caller, String ticket) {
    requireOpen();
    if (!this.ticket.equals(ticket)) {
      throw new Refused("requestTicketInvalid|" + id);
    }
    if (claimedBy != null && !claimedBy.equals(caller)) {
      throw new Refused("requestClaimedByOther|" + id);
    }
    claimedBy = caller;
  }

  /** Para ler, submeter ou cancelar: aberto e preso a quem chama. */
  void requireClaimer(Principal caller) {
    requireOpen();
    if (!caller.equals(claimedBy)) {
      throw new Refused("requestNotClaimedByCaller|" + id);
    }
  }

  private void requireOpen() {
    if (closed) {
      throw new Refused("requestClosed|" + id);
    }
    if (!Instant.now().isBefore(expiresAt)) {
      throw new Refused("requestExpired|" + id);
    }
  }

  /** O endereço v1 do assinador: {@code zenclave://<ação>?v=1&c=&r=&t=}. */
  String url(String action, String canisterId) {
    return "zenclave://" + action + "?v=1&c=" + canisterId + "&r=" + id + "&t=" + ticket;
  }

  /** O pedido {@code id}; com {@code caller}, só se estiver aberto e preso a ele. */
  static <R extends TicketedRequest> R find(Map<Long, R> requests, long id, Principal caller) {
    R r = requests.get(id);
    if (r == null) {
      throw new Refused("requestNotFound|" + id);
    }
    if (caller != null) {
      r.requireClaimer(caller);
    }
    return r;
  }

  /** A resposta ao claim: o ticket certo prende o pedido, que {@code claimed} descreve. */
  static <R extends TicketedRequest> byte[] claimReply(Map<Long, R> requests, long id,
      Principal caller, String ticket, IDLType type, Function<R, Object> claimed) {
    return ZenclaveCanister.result(type, () -> {
      R r = find(requests, id, null);
      r.claim(caller, ticket);
      return claimed.apply(r);
    });
  }

  /** A resposta ao cancelamento: o pedido encerrado, respondido com o seu id. */
  static byte[] cancelReply(Map<Long, ? extends TicketedRequest> requests, long id, Principal caller) {
    return ZenclaveCanister.result(Idl.NAT, () -> {
      find(requests, id, caller).closed = true;
      return Idl.nat(id);
    });
  }
}
