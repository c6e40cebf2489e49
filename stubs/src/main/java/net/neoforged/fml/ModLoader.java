// Stand-in for NeoForge FML's ModLoader: collects the loading issues mods raise.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModLoader {
    private static final List<ModLoadingIssue> ISSUES = new CopyOnWriteArrayList<>();

    private ModLoader() {
    }

    public static void addLoadingIssue(ModLoadingIssue issue) {
        ISSUES.add(issue);
    }

    public static List<ModLoadingIssue> getLoadingIssues() {
        return List.copyOf(ISSUES);
    }
}
