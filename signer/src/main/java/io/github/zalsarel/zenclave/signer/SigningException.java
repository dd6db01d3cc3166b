package io.github.zalsarel.zenclave.signer;

/** Uma recusa ou falha da assinatura, com a mensagem que a pessoa vê como está. */
public class SigningException extends RuntimeException {

  /**
   * The message reaches the person as written, so it must read well on its own.
   */
  public SigningException(String message) {
    super(message);
  }

  public SigningException(String message, Throwable cause) {
    super(message, cause);
  }
}
