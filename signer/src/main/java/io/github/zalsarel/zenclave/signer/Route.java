package io.github.zalsarel.zenclave.signer;

import io.github.zalsarel.zenclave.client.revocation.RevocationClient;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ic4j.agent.identity.BasicIdentity;

/**
 * Com que ambiente e canisters esta sessão fala: a rede local, quando a conexão indica uma porta,
 * ou um dos ambientes conhecidos do Zenclave.
 */
record Route(String environment, Integer localPort, String revocationCanister) {

  /**
   * A connection with a local port takes precedence over the URL. Its revocation canister then
   * comes from the connection, and the canister ID is never looked up among the known
   * environments.
   */
  static Route of(SignerUrl url, SigningSession.Connection connection) {
    if (connection.localPort() != null) {
      return new Route("Rede local", connection.localPort(), connection.localRevocationCanister());
    }
    // Só assina para os ambientes que conhece; canister desconhecido aborta.
    var known = Environments.byCanister(url.canisterId())
        .orElseThrow(
            () ->
                new SigningException(
                    "Este endereço é de um ambiente que o assinador não conhece ("
                        + url.canisterId()
                        + "). Por segurança, ele só assina para os ambientes do Zenclave."));
    return new Route(known.name(), null, known.revocationCanisterId());
  }

  /**
   * O serviço de revogação no trajeto desta sessão, ou null quando a rota não tem canister de
   * revogação.
   */
  RevocationGateway revocation(BasicIdentity identity, SigningSession.Connection connection) {
    // A null gateway makes sign skip delivering revocation lists.
    if (revocationCanister == null) return null;
    var r = RevocationClient.builder().canisterId(revocationCanister).identity(identity);
    // This is the same host choice as the request client in SigningSession.open, so both clients
    // reach the same network.
    if (localPort != null) {
      r.local(localPort);
    } else {
      r.host(Environments.MAINNET_HOST);
    }
    // An explicit proxy wins over the system proxy. With neither set, the client connects
    // directly.
    if (connection.proxy() != null) {
      r.proxy(connection.proxy());
    } else if (connection.systemProxy()) {
      r.systemProxy();
    }
    return RevocationGateway.of(r.build());
  }

  /** Uma identidade Ed25519 nova, gerada na memória para esta sessão. */
  static BasicIdentity sessionIdentity() {
    // The algorithm comes from a new BouncyCastle provider instance, so nothing has to be
    // registered first. A missing Ed25519 becomes an unchecked error.
    try {
      return BasicIdentity.fromKeyPair(KeyPairGenerator
          .getInstance("Ed25519", new BouncyCastleProvider())
          .generateKeyPair());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

}
