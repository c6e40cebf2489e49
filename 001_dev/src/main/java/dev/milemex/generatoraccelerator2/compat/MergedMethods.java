package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Detects foreign {@code @MixinMerged} methods in a merged target class: the
 * chosen methods overwritten by foreign mixins, and calls from the chosen
 * methods (and their lambdas and MixinExtras bridges) into foreign merged
 * handlers.
 */
public final class MergedMethods {

    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    private MergedMethods() {}

    /** The distinct merged-mixin names touching any of the inspected methods. */
    public static List<String> foreignChanges(ClassNode target, List<String> methods,
                                              String ownPackage) {
        // REPLACE with no pass-through and no wrap types: every foreign overwrite or call counts,
        // except calls before ga2's first own call.
        return foreignChanges(target, methods, List.of(), Mode.REPLACE, ownPackage);
    }

    /** Distinct mixin names only; {@link #foreignCalls} gives the full detail. */
    public static List<String> foreignChanges(ClassNode target, List<String> methods,
                                              List<String> passThrough, Mode mode,
                                              String ownPackage) {
        return foreignChanges(target, methods, passThrough, mode, List.of(), ownPackage);
    }

    public static List<String> foreignChanges(ClassNode target, List<String> methods,
                                              List<String> passThrough, Mode mode,
                                              List<String> wrapTypes, String ownPackage) {
        return mixins(foreignCalls(target, methods, passThrough, mode, wrapTypes, ownPackage));
    }

    /**
     * A foreign merged mixin touching a chosen method: {@code at} is the index
     * of the calling instruction, or -1 when the method itself is merged.
     */
    public record Change(String mixin, String inspected, String method, int at) {}

    /** The distinct mixin names of the given changes, in order. */
    public static List<String> mixins(List<Change> changes) {
        // Order of first appearance is kept, and duplicate mixin names are dropped.
        List<String> out = new ArrayList<>();
        for (Change c : changes) {
            addOnce(out, c.mixin());
        }
        return out;
    }

    /**
     * Foreign merged overwrites of the listed methods and calls from them into
     * foreign merged handlers:
     *
     * <ul>
     *   <li>{@link #REPLACE} - calls before the method's first call into an
     *       own-mixin method (narrowed by {@code boundary}) are not reported;
     *       lambdas are exempt from that cut.</li>
     *   <li>{@link #BYPASS} - every call is reported.</li>
     *   <li>{@link #WRAP} - calls into {@code handler$}/{@code modifyReturnValue$}
     *       callbacks are not reported; with {@code wrapTypes}, only calls whose
     *       descriptor mentions one of them are.</li>
     * </ul>
     *
     * Calls listed in {@code passThrough} are reported only when they are
     * themselves listed methods.
     */
    public static List<Change> foreignCalls(ClassNode target, List<String> methods,
                                            List<String> passThrough, Mode mode, List<String> wrapTypes, String ownPackage) {
        return foreignCalls(target, methods, passThrough, mode, wrapTypes, ownPackage, null);
    }

    public static List<Change> foreignCalls(ClassNode target, List<String> methods,
                                            List<String> passThrough, Mode mode, List<String> wrapTypes, String ownPackage,
                                            String boundary) {
        // method key -> foreign mixin that merged it
        Map<String, String> mergedBy = new HashMap<>();
        // method keys merged by ga2's own mixins
        java.util.Set<String> own = new java.util.HashSet<>();
        Map<String, MethodNode> byKey = new HashMap<>();
        for (MethodNode m : target.methods) {
            // Keys are runtime name plus descriptor, the same form used for call sites and handles
            // below.
            byKey.put(m.name + m.desc, m);
            String mixin = mergingMixin(m);
            if (mixin == null) {
                continue;
            }
            // Mixins whose class name starts with ownPackage are ga2's own; they only mark REPLACE
            // cut points and are never reported.
            if (mixin.startsWith(ownPackage)) {
                own.add(m.name + m.desc);
                continue;
            }
            mergedBy.put(m.name + m.desc, mixin);
        }
        List<Change> out = new ArrayList<>();
        // With no foreign merged method there is nothing to report, so the lambda scan is skipped.
        if (mergedBy.isEmpty()) {
            return out;
        }
        // Lambda bodies land in synthetic lambda$ methods: include them transitively.
        java.util.Set<String> lambdas = new java.util.HashSet<>();
        for (MethodNode m : target.methods) {
            if (listed(methods, m)) {
                lambdasOf(target, m, byKey, lambdas);
            }
        }
        for (MethodNode m : target.methods) {
            String key = m.name + m.desc;
            boolean lambda = lambdas.contains(key);
            // Lambda bodies reached from listed methods are inspected like the listed methods
            // themselves.
            if ( !listed(methods, m) && !lambda) {
                continue;
            }
            String inspected = Names.mojangMethodKey(m.name, m.desc);
            String overwrite = mergedBy.get(key);
            if (overwrite != null) {
                // at = -1 marks that the listed method itself was merged by a foreign mixin.
                out.add(new Change(overwrite, inspected, inspected, -1));
            }
            // REPLACE: index of the first own call in the top-level body; lambdas have none.
            int ownCall = mode == Mode.REPLACE && !lambda ? firstCall(target, m, own, boundary) : -1;
            int index = 0;
            for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext(), index++) {
                final List<MethodInsnNode> calls;
                // Only calls within the target class can reach merged handlers; calls to other
                // owners are ignored.
                if (insn instanceof MethodInsnNode call && call.owner.equals(target.name)) {
                    calls = List.of(call);
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    calls = new ArrayList<>();
                    // A fresh seen-set per indy, so one bridge may be reported again from another
                    // call site.
                    bridgeCalls(target, indy, byKey, new java.util.HashSet<>(), calls);
                } else {
                    continue;
                }
                for (MethodInsnNode resolved : calls) {
                    String mixin = mergedBy.get(resolved.name + resolved.desc);
                    String callee = Names.mojangMethodKey(resolved.name, resolved.desc);
                    if (mixin == null) {
                        continue;
                    }
                    // passThrough calls count only when they are listed methods themselves
                    if (passThrough.contains(callee) && !methods.contains(callee)) {
                        continue;
                    }
                    // REPLACE: calls before ga2's first own call are not reported
                    if (mode == Mode.REPLACE && ownCall >= 0 && index < ownCall) {
                        continue;
                    }
                    // WRAP: callbacks are skipped, and with wrapTypes only matching descriptors count
                    if (mode == Mode.WRAP && (isCallback(resolved.name) || ( !wrapTypes.isEmpty() && wrapTypes.stream().noneMatch(Names.mojangDesc(resolved.desc)::contains)))) {
                        continue;
                    }
                    // index counts every instruction node, labels and frames included, not only
                    // opcodes.
                    out.add(new Change(mixin, inspected, callee, index));
                }
            }
        }
        return out;
    }

    /**
     * Whether a merged handler name marks an injector callback
     * ({@code handler$...} or {@code modifyReturnValue$...}).
     */
    private static boolean isCallback(String handlerName) {
        int dollar = handlerName.indexOf('$');
        // A '$' at index 0 or no '$' at all means the name has no kind prefix.
        if (dollar <= 0) return false;
        String kind = handlerName.substring(0, dollar);
        return kind.equals("handler") || kind.equals("modifyReturnValue");
    }

    public enum Mode { REPLACE, BYPASS, WRAP }

    private static boolean listed(List<String> methods, MethodNode m) {
        // A list entry can be a full key or just a bare name that matches every overload.
        return methods.contains(Names.mojangMethodKey(m.name, m.desc))
                || methods.contains(Names.mojangMethod(m.name));
    }

    private static void lambdasOf(ClassNode target, MethodNode m,
                                  Map<String, MethodNode> byKey, java.util.Set<String> out) {
        for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof InvokeDynamicInsnNode indy) {
                for (Object arg : indy.bsmArgs) {
                    if (arg instanceof Handle handle
                            && handle.getOwner().equals(target.name)
                            && handle.getName().startsWith("lambda$")) {
                        String key = handle.getName() + handle.getDesc();
                        MethodNode lambda = byKey.get(key);
                        // out.add returning false stops recursion on lambdas already seen, so
                        // cycles end.
                        if (lambda != null && out.add(key)) {
                            lambdasOf(target, lambda, byKey, out);
                        }
                    }
                }
            }
        }
    }

    private static void bridgeCalls(ClassNode target, InvokeDynamicInsnNode indy,
                                    Map<String, MethodNode> byKey, java.util.Set<String> seen,
                                    List<MethodInsnNode> out) {
        for (Object arg : indy.bsmArgs) {
            if (arg instanceof Handle handle && handle.getOwner().equals(target.name)
                    && handle.getName().contains("mixinextras$bridge")) {
                MethodNode bridge = byKey.get(handle.getName() + handle.getDesc());
                // The seen-set guards against bridges that refer to each other through nested indy
                // calls.
                if (bridge == null || !seen.add(handle.getName() + handle.getDesc())) {
                    continue;
                }
                for (AbstractInsnNode insn = bridge.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (insn instanceof MethodInsnNode call && call.owner.equals(target.name)) {
                        out.add(call);
                    } else if (insn instanceof InvokeDynamicInsnNode inner) {
                        bridgeCalls(target, inner, byKey, seen, out);
                    }
                }
            }
        }
    }

    /**
     * Index of the first top-level instruction calling one of the class's
     * own-mixin methods, optionally narrowed by a boundary marker (substring
     * of the callee's name; a leading '!' inverts the match), or -1.
     */
    private static int firstCall(ClassNode target, MethodNode m, java.util.Set<String> own, String boundary) {
        // A boundary of "!x" takes the first own call whose name does not contain x; a plain "x"
        // takes the first whose name does.
        boolean exclude = boundary != null && boundary.startsWith("!");
        String part = exclude ? boundary.substring(1) : boundary;
        int index = 0;
        // Indices count the same way as in foreignCalls, so the two can be compared directly.
        for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext(), index++) {
            if (insn instanceof MethodInsnNode call && call.owner.equals(target.name)
                    && own.contains(call.name + call.desc)
                    && ( part == null || call.name.contains(part) != exclude)) {
                return index;
            }
        }
        return -1;
    }

    private static void addOnce(List<String> out, String mixin) {
        if (mixin != null && !out.contains(mixin)) {
            out.add(mixin);
        }
    }

    /** @MixinMerged mixin name on a method, or null. */
    public static String mergedBy(MethodNode m) {
        return mergingMixin(m);
    }

    private static String mergingMixin(MethodNode m) {
        for (List<AnnotationNode> list : List.of(
                m.visibleAnnotations == null ? List.<AnnotationNode>of() : m.visibleAnnotations,
                m.invisibleAnnotations == null ? List.<AnnotationNode>of() : m.invisibleAnnotations)) {
            for (AnnotationNode annotation : list) {
                // Both visible and invisible annotations are searched, since the retention of the
                // annotation is not assumed.
                if ( !"Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;".equals(annotation.desc)
                        || annotation.values == null) {
                    continue;
                }
                // ASM stores annotation values as alternating name and value entries; an odd
                // trailing entry is skipped.
                for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                    if ("mixin".equals(annotation.values.get(i))) {
                        return String.valueOf(annotation.values.get(i + 1));
                    }
                }
            }
        }
        return null;
    }
}
