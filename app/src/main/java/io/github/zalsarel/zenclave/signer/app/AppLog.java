package io.github.zalsarel.zenclave.signer.app;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** O registro do app: linhas com data e hora; o erro leva o rastro da pilha. */
final class AppLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AppLog() {}

    static void info(String message) {
        // Writes to standard error, with local time to the second.
        System.err.println(LocalDateTime.now().format(TIME) + " " + message);
    }

    /**
     * A null throwable is allowed. The line then ends with ": " and has no trace.
     */
    static void error(String message, Throwable e) {
        var trace = new StringWriter();
        if (e != null) e.printStackTrace(new PrintWriter(trace));
        System.err.println(LocalDateTime.now().format(TIME) + " ERRO " + message + ": " + trace);
    }
}
