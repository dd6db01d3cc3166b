package io.github.zalsarel.zenclave.client;

/** Falha de chamada ao canister Zenclave. */
public class ZenclaveException extends RuntimeException {

    /**
     * Unchecked, so callers are never forced to catch it.
     */
    public ZenclaveException(String message) {
        super(message);
    }

    public ZenclaveException(String message, Throwable cause) {
        super(message, cause);
    }
}
