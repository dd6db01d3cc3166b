package io.github.zalsarel.zenclave.local;

import org.ic4j.types.Principal;

/**
 * Stand-in: um canister do Zenclave local. Recebe o método, o argumento Candid e quem chama, e
 * devolve a resposta Candid; um {@link Trap} vira o reject da réplica.
 */
interface Canister {

  /** {@code update} diz se veio como call (pode mudar o estado) ou como query. */
  byte[] call(String method, byte[] arg, Principal caller, boolean update);
}
