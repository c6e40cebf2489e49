// Stand-in for NeoForge FML's ModLoadingIssue: a warning or error shown on the loading screen.
package net.neoforged.fml;

import java.text.MessageFormat;
import java.util.List;

public record ModLoadingIssue(Severity severity, String translationKey, List<Object> translationArgs) {
    public static ModLoadingIssue warning(String translationKey, Object... args) {
        return new ModLoadingIssue(Severity.WARNING, translationKey, List.of(args));
    }

    /** The key with its arguments filled in, as the loading screen shows a key it has no translation for. */
    @Override
    public String toString() {
        return severity + ": " + MessageFormat.format(translationKey, translationArgs.toArray());
    }

    public enum Severity {
        WARNING, ERROR
    }
}
