package io.github.zalsarel.zenclave.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Resultado completo de verificação por hash canônico (várias declarações, histórico). */
public final class Verification {

    private final List<Statement> statements;

    public Verification(List<Statement> statements) {
        // Reply order is kept, and current() depends on it.
        this.statements = Collections.unmodifiableList(new ArrayList<>(statements));
    }

    /** Todas as declarações do hash, incluindo canceladas. */
    public List<Statement> statements() {
        return statements;
    }

    /** Nenhuma declaração conhecida tem esse hash. */
    public boolean isNotFound() {
        return statements.isEmpty();
    }

    /** A declaração vigente (não cancelada), se houver. */
    public Optional<Statement> current() {
        // Returns the first non-canceled statement in list order. Any later non-canceled ones are
        // ignored.
        for (Statement s : statements) {
            if (!s.isCanceled()) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }

    /** True se existe declaração atestada vigente. */
    public boolean isAttested() {
        return current().map(Statement::isAttested).orElse(false);
    }

    /**
     * O status da declaração vigente quando há, senão {@code CANCELED}. Vazio quando não há
     * declaração conhecida.
     */
    public Optional<StatementStatus> status() {
        if (statements.isEmpty()) {
            return Optional.empty();
        }
        // Statements exist but all are canceled, so the result is CANCELED rather than empty.
        return Optional.of(current().map(Statement::status).orElse(StatementStatus.CANCELED));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Verification && statements.equals(((Verification) o).statements);
    }

    @Override
    public int hashCode() {
        return statements.hashCode();
    }

    @Override
    public String toString() {
        return "Verification" + statements;
    }
}
