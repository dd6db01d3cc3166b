package io.github.zalsarel.zenclave.local;

/** Stand-in: o trap de um canister local; a réplica responde "Canister <id> trapped explicitly: <mensagem>". */
class Trap extends RuntimeException {

  Trap(String message) {
    super(message);
  }
}
