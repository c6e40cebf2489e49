/*
 * Loads an optional gzip name table once, when the class initialises, and answers lookups in both
 * directions. Every public method returns its input unchanged when there is no table, so callers
 * behave the same whether or not remapping exists. Class lookups are plain map reads, and
 * descriptors are rewritten class reference by class reference in mapDesc. Method and field
 * lookups that take an owner search breadth-first through the supertypes the table records. The
 * reverse method and field lookups ignore owners altogether.
 */
package dev.milemex.generatoraccelerator2.platform;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

/**
 * Maps Minecraft's classes, methods and fields between the Mojang names
 * GA2 is written against and the names an instrumented class actually carries.
 *
 * <p>When the platform offers no name table, everything here is the identity.
 */
public final class Names {
    private static final Logger LOGGER = Ga2Log.get("Names");

    /**
     * Runs during static initialisation. An unreadable table throws IllegalStateException, which
     * makes initialisation of this class fail.
     */
    private static final Table TABLE = load();

    public static final String RESOURCE = "generatoraccelerator2/mappings.txt.gz";

    private Names() {
    }

    private static Table load() {
        InputStream in;
        // If Platform.load finds no service, it throws IllegalStateException; a failed Platform
        // initialisation surfaces as a LinkageError. Both leave the class in identity mode.
        try {
            in = Platform.openNameTable();
        } catch (LinkageError | IllegalStateException e) {
            return null;
        }
        if (in == null) return null;
        // try(in) closes the platform's stream whether reading succeeds or fails.
        try (in) {
            Table t = Table.read(in);
            LOGGER.debug("loaded {} class names", t.toRuntimeClass.size());
            return t;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read GA2's Minecraft name table", e);
        }
    }

    /**
     * {@code true} where no Mojang-to-runtime remapping exists.
     */
    public static boolean mojang() {
        return TABLE == null;
    }

    public static String runtimeClass(String internalName) {
        return TABLE == null ? internalName
                : TABLE.toRuntimeClass.getOrDefault(internalName, internalName);
    }

    public static String runtimeBinaryClass(String binaryName) {
        return TABLE == null ? binaryName
                : runtimeClass(binaryName.replace('.', '/')).replace('/', '.');
    }

    /**
     * A descriptor in runtime names. A class without an entry in the table
     * stays as written.
     */
    public static String runtimeDesc(String desc) {
        return TABLE == null ? desc : mapDesc(desc, TABLE.toRuntimeClass);
    }

    /**
     * The runtime name of a method, resolved by Mojang name and descriptor
     * against Mojang {@code owner} and up its hierarchy. Returns {@code name}
     * for a method the table doesn't know, and when there is no table.
     */
    public static String runtimeMethod(String owner, String name, String desc) {
        if (TABLE == null) return name;
        // The key is name and descriptor joined, the same form in which "m" lines store the Mojang
        // side.
        String found = TABLE.findInHierarchy(owner, TABLE.methods, name + desc);
        return found != null ? found : name;
    }

    public static String runtimeField(String owner, String name) {
        if (TABLE == null) return name;
        String found = TABLE.findInHierarchy(owner, TABLE.fields, name);
        return found != null ? found : name;
    }

    public static String mojangClass(String internalName) {
        return TABLE == null ? internalName
                : TABLE.toMojangClass.getOrDefault(internalName, internalName);
    }

    public static String mojangBinaryClass(String binaryName) {
        return TABLE == null ? binaryName
                : mojangClass(binaryName.replace('.', '/')).replace('/', '.');
    }

    /**
     * The Mojang binary name of a class; {@link Class#getName()} when there
     * is no table.
     */
    public static String mojangName(Class<?> type) {
        return mojangBinaryClass(type.getName());
    }

    /** The simple name under {@link #mojangName(Class)}. */
    public static String mojangSimpleName(Class<?> type) {
        if (TABLE == null) return type.getSimpleName();
        String name = mojangName(type);
        // Takes the text after the last '.' or '$', so a.b.Outer$Inner gives Inner. With neither
        // character present, -1 + 1 keeps the whole name.
        return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
    }

    public static String mojangDesc(String desc) {
        return TABLE == null ? desc : mapDesc(desc, TABLE.toMojangClass);
    }

    /**
     * The Mojang name of a runtime method name, without an owner to resolve
     * it against. Where several Mojang names share one runtime name, the
     * first one read from the table is returned.
     */
    public static String mojangMethod(String name) {
        return TABLE == null ? name : TABLE.toMojangMethod.getOrDefault(name, name);
    }

    public static String mojangMethodKey(String name, String desc) {
        return TABLE == null ? name + desc : mojangMethod(name) + mojangDesc(desc);
    }

    public static String mojangField(String name) {
        return TABLE == null ? name : TABLE.toMojangField.getOrDefault(name, name);
    }

    /**
     * Rewrites only the class inside each L...; reference and builds output lazily, returning the
     * same string when nothing maps. Tracing "(Lx;I)V" with x mapped to a/B: at i=1, end=3, so
     * "(L" and "a/B" are appended and copied=3. The tail ";I)V" is appended last, giving
     * "(La/B;I)V".
     */
    private static String mapDesc(String desc, Map<String, String> classes) {
        StringBuilder out = null;
        int i = 0;
        int copied = 0;
        while (i < desc.length()) {
            if (desc.charAt(i) != 'L') {
                i++;
                continue;
            }
            int end = desc.indexOf(';', i);
            // A reference with no ';' ends the scan; the rest is copied unchanged.
            if (end < 0) break;
            String cls = desc.substring(i + 1, end);
            String mapped = classes.get(cls);
            if (mapped != null) {
                if (out == null) out = new StringBuilder(desc.length() + 16);
                out.append(desc, copied, i + 1).append(mapped);
                copied = end;
            }
            // Jumps past the ';', so an 'L' inside a class name is never taken as the start of
            // another reference.
            i = end + 1;
        }
        if (out == null) return desc;
        return out.append(desc, copied, desc.length()).toString();
    }

    static final class Table {
        final Map<String, String> toRuntimeClass = new HashMap<>();
        final Map<String, String> toMojangClass = new HashMap<>();
        /**
         * The direct supertypes of a Mojang class, in the order the table lists them; these drive
         * the hierarchy walk.
         */
        final Map<String, List<String>> supers = new HashMap<>();
        /**
         * Per Mojang class, a map from Mojang name plus descriptor to runtime name. fields uses
         * the bare Mojang field name as its key.
         */
        final Map<String, Map<String, String>> methods = new HashMap<>();
        final Map<String, Map<String, String>> fields = new HashMap<>();
        final Map<String, String> toMojangMethod = new HashMap<>();
        final Map<String, String> toMojangField = new HashMap<>();

        static Table read(InputStream raw) throws IOException {
            Table t = new Table();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(raw), StandardCharsets.UTF_8))) {
                String cls = null;
                String line;
                while ((line = in.readLine()) != null) {
                    // Tab-separated lines with a kind in the first field. "c" gives Mojang name,
                    // runtime name, then supertypes. "m" and "f" lines belong to the most recent
                    // "c" line. Other kinds are ignored.
                    String[] p = line.split("\t");
                    switch (p[0]) {
                        case "c" -> {
                            cls = p[1];
                            t.toRuntimeClass.put(p[1], p[2]);
                            t.toMojangClass.put(p[2], p[1]);
                            if (p.length > 3) {
                                t.supers.put(cls, List.of(p).subList(3, p.length));
                            }
                        }
                        case "m" -> {
                            t.methods.computeIfAbsent(cls, k -> new HashMap<>()).put(p[1], p[2]);
                            int paren = p[1].indexOf('(');
                            // The descriptor is cut off at '('. putIfAbsent keeps the first Mojang
                            // name read for each runtime name.
                            t.toMojangMethod.putIfAbsent(p[2], p[1].substring(0, paren));
                        }
                        case "f" -> {
                            t.fields.computeIfAbsent(cls, k -> new HashMap<>()).put(p[1], p[2]);
                            t.toMojangField.putIfAbsent(p[2], p[1]);
                        }
                        default -> {
                        }
                    }
                }
            }
            return t;
        }

        String findInHierarchy(String owner, Map<String, Map<String, String>> members, String key) {
            String[] found = new String[1];
            // The first match in breadth-first order wins, so the owner is checked before its
            // supers. The walk itself still visits the remaining classes.
            forHierarchy(owner, cls -> {
                if (found[0] != null) return;
                Map<String, String> m = members.get(cls);
                if (m != null) found[0] = m.get(key);
            });
            return found[0];
        }

        void forHierarchy(String owner, Consumer<String> action) {
            Deque<String> queue = new ArrayDeque<>();
            Set<String> seen = new HashSet<>();
            queue.add(owner);
            while (!queue.isEmpty()) {
                String cls = queue.poll();
                // The seen set stops a type reached along several paths, such as a shared
                // interface, from being visited twice. It also stops the walk from looping on a
                // cycle.
                if (!seen.add(cls)) continue;
                action.accept(cls);
                // A class with no supers entry adds nothing, which ends that branch.
                queue.addAll(supers.getOrDefault(cls, List.of()));
            }
        }
    }
}
