package io.github.zalsarel.zenclave.client;

/**
 * O Zenclave está em manutenção e recusou a escrita temporariamente; a chamada pode ser
 * repetida depois.
 */
public class ZenclaveMaintenanceException extends ZenclaveException {

    private static final long serialVersionUID = 1L;

    /** Chave que identifica este caso. */
    public static final String KEY = "daoMaintenanceMode";

    /**
     * The message is fixed text. KEY, not this text, identifies the case.
     */
    public ZenclaveMaintenanceException() {
        super("Zenclave em manutenção: escrita recusada temporariamente; repita a chamada depois.");
    }
}
