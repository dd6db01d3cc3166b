package io.github.zalsarel.zenclave.client;

/** O canister recusou a chamada com uma mensagem de texto avulsa. */
public class ZenclaveRejectedException extends ZenclaveException {

    private final String canisterMessage;

    /**
     * The raw canister text is kept apart from the prefixed message, so callers can read it
     * without the prefix.
     */
    public ZenclaveRejectedException(String canisterMessage, Throwable cause) {
        super("Chamada recusada pelo Zenclave: " + canisterMessage, cause);
        this.canisterMessage = canisterMessage;
    }

    /** Mensagem crua do canister, para log e suporte. */
    public String canisterMessage() {
        return canisterMessage;
    }
}
