/*
 * Builds the per-user data directory from the operating system name and, on Windows or other
 * systems, an environment variable; App and Settings resolve their files under that path.
 * Os.current reads the os.name property on each call, and dataDir switches on the result to build
 * a path under the user's home or under the variable's value.
 */
package io.github.zalsarel.zenclave.signer.app;

import java.nio.file.Path;
import java.util.Locale;

/** O sistema operacional e o diretório de dados do usuário em cada um. */
final class AppPaths {

    enum Os {
        WINDOWS, MAC, OTHER;

        /**
         * Matches only by the prefix of the lower-cased os.name, so "Windows 11" gives WINDOWS and
         * "Mac OS X" gives MAC, while Linux or an unset property (empty default) gives OTHER.
         */
        static Os current() {
            String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            return name.startsWith("windows") ? WINDOWS : name.startsWith("mac") ? MAC : OTHER;
        }
    }

    private static final String NAME = "Assinador Zenclave";

    private AppPaths() {}

    /** %APPDATA% no Windows, Application Support no macOS, $XDG_DATA_HOME ou ~/.local/share nos demais. */
    static Path dataDir() {
        Path home = Path.of(System.getProperty("user.home"));
        return switch (Os.current()) {
            case WINDOWS -> {
                String appData = System.getenv("APPDATA");
                // An unset APPDATA falls back to home/AppData/Roaming, but a set and blank value
                // is used as given, unlike XDG_DATA_HOME below.
                yield (appData == null ? home.resolve("AppData").resolve("Roaming") : Path.of(appData))
                        .resolve(NAME);
            }
            case MAC -> home.resolve("Library").resolve("Application Support").resolve(NAME);
            case OTHER -> {
                String xdg = System.getenv("XDG_DATA_HOME");
                // A blank XDG_DATA_HOME counts as unset here, and the folder name is the
                // hyphenated lowercase one, not NAME.
                yield (xdg == null || xdg.isBlank() ? home.resolve(".local").resolve("share") : Path.of(xdg))
                        .resolve("assinador-zenclave");
            }
        };
    }
}
