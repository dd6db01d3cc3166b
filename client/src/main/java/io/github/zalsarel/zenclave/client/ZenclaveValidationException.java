package io.github.zalsarel.zenclave.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * O canister recusou a operação e devolveu chaves de erro localizáveis. O client expõe as
 * chaves e seus argumentos; tradução e formatação final ficam com a sua própria aplicação. Use
 * {@link #errors()} — não faça parse da mensagem.
 */
public class ZenclaveValidationException extends ZenclaveException {

    private static final long serialVersionUID = 1L;

    /** Uma chave de erro com argumentos opcionais. */
    public static final class ValidationError {

        private final String key;
        private final List<String> args;

        public ValidationError(String key, List<String> args) {
            this.key = Objects.requireNonNull(key, "key");
            // args must be non-null. It is copied, so the caller's list cannot change this error
            // later.
            this.args = Collections.unmodifiableList(new ArrayList<>(args));
        }

        /**
         * Desfaz o item {@code chave|arg1|arg2}; separador dentro de argumento volta separado.
         * A chave sozinha continua válida.
         */
        public static ValidationError parse(String raw) {
            // Splits at every separator, and limit -1 keeps trailing empties. So "k|1|x" gives key
            // k with args [1, x], "k|a|" gives [a, ""], and "k" gives no args.
            String[] parts = raw.split("\\|", -1);
            return new ValidationError(parts[0], Arrays.asList(Arrays.copyOfRange(parts, 1, parts.length)));
        }

        public String key() {
            return key;
        }

        /** Argumentos, na ordem recebida. */
        public List<String> args() {
            return args;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ValidationError)) {
                return false;
            }
            ValidationError e = (ValidationError) o;
            return key.equals(e.key) && args.equals(e.args);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, args);
        }

        @Override
        public String toString() {
            // Args print in list brackets, e.g. k[1, x]. join builds the exception message from
            // these strings.
            return args.isEmpty() ? key : key + args;
        }
    }

    private final List<ValidationError> errors;

    public ZenclaveValidationException(List<ValidationError> errors) {
        // The message is meant for logs. Two errors join as, for example, "a, b[1]". An empty list
        // leaves only the prefix.
        super("Recusado pelo Zenclave: " + join(errors));
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    /** As chaves devolvidas pelo canister. */
    public List<ValidationError> errors() {
        return errors;
    }

    /** True se o canister devolveu a chave informada. */
    public boolean hasError(String key) {
        // Matches on the key alone; args are ignored.
        for (ValidationError e : errors) {
            if (e.key().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static String join(List<ValidationError> errors) {
        StringBuilder sb = new StringBuilder();
        for (ValidationError e : errors) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e);
        }
        return sb.toString();
    }
}
