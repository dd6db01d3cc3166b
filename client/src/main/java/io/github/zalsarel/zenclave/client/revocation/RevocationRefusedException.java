package io.github.zalsarel.zenclave.client.revocation;

import io.github.zalsarel.zenclave.client.ZenclaveException;

/** O serviço recusou o que foi entregue; a mensagem traz o motivo dado por ele. */
public final class RevocationRefusedException extends ZenclaveException {
  /**
   * Thrown by unwrapText for an err result; the message is the service's text.
   */
  public RevocationRefusedException(String message) {
    super(message);
  }
}
