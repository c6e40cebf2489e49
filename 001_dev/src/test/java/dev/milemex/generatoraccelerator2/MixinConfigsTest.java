/*
 * Collects the mixin config names from the three metadata files, turns each config into fully
 * qualified class names, and checks each one exists as a class on the class path or as a source in
 * part 2. It then walks the class path roots holding the mod's own main classes for mixin classes
 * and checks that every one is named by some config. Resources missing from the class path are
 * read from part 2's source tree instead, so the test runs whether or not part 2 is on the class
 * path.
 */
package dev.milemex.generatoraccelerator2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The mixin configs the metadata names (NeoForge's and Forge's mods.toml, Fabric's fabric.mod.json) against the
 * mixin classes that are built: each listed class is built, each built mixin is listed.
 */
class MixinConfigsTest {
    /** Part 2's resources and sources, for a run of part 1's tests that does not have them on the class path. */
    private static final Path PART2 = Path.of("..", "002_dev", "src", "main");

    /**
     * The class path copy wins; the stream is closed before the fallback, and a file missing from
     * both places fails the test rather than returning null.
     */
    private static String read(String resource) throws IOException {
        try (InputStream in = MixinConfigsTest.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Path file = PART2.resolve("resources").resolve(resource);
        assertTrue(Files.exists(file), "missing resource " + resource);
        return Files.readString(file);
    }

    /**
     * Returns the chosen group of every match in order of appearance, or an empty list when
     * nothing matches.
     */
    private static List<String> all(Pattern pattern, String text, int group) {
        List<String> out = new ArrayList<>();
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            out.add(m.group(group));
        }
        return out;
    }

    /** The config files the metadata files name (NeoForge's, Forge's and Fabric's). */
    private static List<String> configs() throws IOException {
        // The two toml texts are joined so that one pattern finds every config = "..." line in
        // both.
        List<String> names = new ArrayList<>(all(Pattern.compile("config\\s*=\\s*\"([^\"]+)\""),
                read("META-INF/neoforge.mods.toml") + read("META-INF/mods.toml"), 1));
        String fabric = read("fabric.mod.json");
        // DOTALL lets the array span lines, and the lazy .*? stops at the first ], so the block is
        // only the mixins array as long as no entry holds a ].
        Matcher block = Pattern.compile("\"mixins\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL).matcher(fabric);
        assertTrue(block.find(), "fabric.mod.json names no mixins");
        // Fabric's names are added only when new, so a config also named in a toml file appears
        // once.
        for (String name : all(Pattern.compile("\"([^\"]+\\.json)\""), block.group(1), 1)) {
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    /** Fully qualified mixin classes of one config: its package plus each entry of mixins, client and server. */
    private static List<String> mixins(String config) throws IOException {
        String json = read(config);
        Matcher pkg = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(pkg.find(), config + " has no package");
        List<String> out = new ArrayList<>();
        // Entries of mixins, client and server are all taken and prefixed with the package:
        // package a.mixin with entry X gives a.mixin.X.
        Matcher list = Pattern.compile("\"(mixins|client|server)\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL).matcher(json);
        while (list.find()) {
            for (String name : all(Pattern.compile("\"([^\"]+)\""), list.group(2), 1)) {
                out.add(pkg.group(1) + "." + name);
            }
        }
        return out;
    }

    /**
     * A class counts as built if its .class is on the class path or, failing that, its .java is in
     * part 2's sources.
     */
    private static boolean built(String className) {
        String path = className.replace('.', '/');
        return MixinConfigsTest.class.getClassLoader().getResource(path + ".class") != null
                || Files.exists(PART2.resolve("java").resolve(path + ".java"));
    }

    /** Built classes of own mixin packages, from the class path roots that hold own main classes (not the tests). */
    private static Set<String> builtMixins() throws IOException, URISyntaxException {
        Set<String> out = new TreeSet<>();
        // The root of the test classes, skipped below so that classes compiled from the test tree
        // are not counted.
        Path tests = Path.of(MixinConfigsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (URL url : Collections.list(MixinConfigsTest.class.getClassLoader()
                .getResources("dev/milemex/generatoraccelerator2"))) {
            if (!url.getProtocol().equals("file")) continue;
            Path base = Path.of(url.toURI());
            // The resource dev/milemex/generatoraccelerator2 lies three levels below its class
            // path root, so three getParent calls give that root.
            Path root = base.getParent().getParent().getParent();
            if (root.equals(tests)) continue;
            try (Stream<Path> files = Files.walk(base)) {
                // Paths are made relative to the root with forward slashes, kept only for
                // top-level classes (no $) under a mixin package, then the six characters of
                // .class are cut and slashes become dots.
                files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                        .filter(p -> p.endsWith(".class") && p.contains("/mixin/") && !p.contains("$"))
                        .forEach(p -> out.add(p.substring(0, p.length() - 6).replace('/', '.')));
            }
        }
        return out;
    }

    @Test
    void configsNameEveryBuiltMixinAndOnlyBuiltOnes() throws Exception {
        Set<String> listed = new TreeSet<>();
        for (String config : configs()) {
            List<String> mixins = mixins(config);
            assertFalse(mixins.isEmpty(), config + " lists no mixins");
            for (String mixin : mixins) {
                // Passing null when the class is not built makes the assertion fail with a message
                // naming both the config and the class.
                assertNotNull(built(mixin) ? mixin : null, config + " names " + mixin + ", which is not built");
                listed.add(mixin);
            }
        }
        Set<String> unlisted = builtMixins();
        // An empty set would let the final check pass with nothing tested, so the walk must find
        // at least one mixin.
        assertFalse(unlisted.isEmpty(), "no built mixin classes found on the class path");
        // What remains after removing every listed name is built but named by no config, and must
        // be empty.
        unlisted.removeAll(listed);
        assertEquals(Set.of(), unlisted, "built mixins no config names");
    }
}
