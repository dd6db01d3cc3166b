package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.revocation.DeliveredList;
import io.github.zalsarel.zenclave.client.revocation.MissingList;
import io.github.zalsarel.zenclave.client.revocation.RevocationClient;
import io.github.zalsarel.zenclave.client.revocation.RevocationSubject;

import java.util.List;

/** Atrás de uma interface para os testes não precisarem da rede. */
public interface RevocationGateway extends AutoCloseable {

  /** As listas que o depósito ainda não tem para a cadeia do certificado. */
  List<MissingList> missing(RevocationSubject subject);

  /**
   * Entrega a lista de um nível. Recusada, lança
   * {@link io.github.zalsarel.zenclave.client.revocation.RevocationRefusedException}.
   */
  DeliveredList deliver(RevocationSubject subject, int level, byte[] list);

  /**
   * As in RequestGateway, close throws no checked exception, so try-with-resources needs no catch.
   */
  @Override void close();

  /** Adapta um {@link RevocationClient}. */
  static RevocationGateway of(RevocationClient client) {
    // This is pure delegation. A refusal from client.deliver propagates unchanged, and close
    // closes the client.
    return new RevocationGateway() {
      @Override public List<MissingList> missing(RevocationSubject subject) { return client.missing(subject); }
      @Override public DeliveredList deliver(RevocationSubject subject, int level, byte[] list) {
        return client.deliver(subject, level, list);
      }
      @Override public void close() { client.close(); }
    };
  }

}
