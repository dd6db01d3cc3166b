package io.github.zalsarel.zenclave.local;

import org.ic4j.types.Principal;

/** Stand-in: o canister do Zenclave (declarações, pedidos de assinatura e de cadastro, traduções). */
public final class ZenclaveCanister implements Canister {

  private final String canisterId;
  private final RevocationCanister revocation;

  ZenclaveCanister(String canisterId, RevocationCanister revocation) {
    this.canisterId = canisterId;
    this.revocation = revocation;
  }

  @Override
  public byte[] call(String method, byte[] arg, Principal caller, boolean update) {
    throw new Trap("Método desconhecido: " + method);
  }
}
