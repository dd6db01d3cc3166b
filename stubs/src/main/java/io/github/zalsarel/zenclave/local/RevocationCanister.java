package io.github.zalsarel.zenclave.local;

import io.github.zalsarel.zenclave.signer.TestPki;

import org.ic4j.types.Principal;

/** Stand-in: o canister de listas de revogação. */
public final class RevocationCanister implements Canister {

  RevocationCanister(TestPki pki) {}

  @Override
  public byte[] call(String method, byte[] arg, Principal caller, boolean update) {
    throw new Trap("Método desconhecido: " + method);
  }
}
