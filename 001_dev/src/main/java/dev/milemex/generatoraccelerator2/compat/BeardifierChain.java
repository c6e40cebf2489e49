/*
 * Inspects the loaded bytecode of Beardifier to describe what other mixins and coremods add around
 * and inside its compute method. inspect indexes the class's methods by name plus descriptor. It
 * then follows MixinExtras wrapMethod wrappers inward, noting the foreign mixins that own them,
 * until it reaches the unwrapped body. In that body it finds the callback merged from ownPackage
 * and collects the foreign mixin calls before it. Each later call is classed as a known callback
 * step, a listed coremod step, or something not understood. The result is published in a volatile
 * field, so recorded() returns the latest inspection.
 */
package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Reads what other mods put into Beardifier's compute: outer wrappers, the
 * calls before GA2's own callback, and the steps after it.
 */
public final class BeardifierChain {

    private BeardifierChain() {}

    private static final String BEARDIFIER =
            "net/minecraft/world/level/levelgen/Beardifier";
    private static final String COMPUTE = "compute";
    /**
     * Written with Mojang names and passed through Names.runtimeDesc before lookup, so it matches
     * the loaded class whatever its runtime mapping.
     */
    private static final String COMPUTE_DESC =
            "(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)D";

    /** Descriptor of a callback handler on compute. */
    public static final String CALLBACK_DESC =
            "(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;"
            + "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V";

    /**
     * CALLBACK marks a foreign handler$ method with the callback descriptor; COREMOD marks a
     * direct call into a non-own class that is listed in KNOWN_COREMOD_STEPS.
     */
    public enum Kind { CALLBACK, COREMOD }

    /**
     * For CALLBACK, owner is the mixin and name is the bare method name; for COREMOD, owner is the
     * called class and name is the method name followed by its runtime descriptor.
     */
    public record Step(Kind kind, String owner, String name) {}

    /**
     * outer keeps wrapper owners in the order found, without removing repeats; before holds
     * distinct mixins in first-seen order; unknown holds mixin names or parenthesised reasons;
     * body is the name of the innermost method reached, or the runtime compute name if none was.
     */
    public record Recorded(List<String> outer, List<Step> steps, List<String> unknown, List<String> before,
            String body) {
        /** Every step it touched was known. */
        public boolean understood() { return unknown.isEmpty(); }
    }

    /** Coremod calls inside compute that are understood, as owner.name plus Mojang descriptor. */
    public static final Set<String> KNOWN_COREMOD_STEPS = Set.of(
            "twilightforest/asmhooks/WorldgenHooks.getCustomDensity"
                    + "(DLnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;"
                    + "Lit/unimi/dsi/fastutil/objects/ObjectListIterator;)D");

    /**
     * Call owners under these prefixes, or under the mod's own package, are skipped after the
     * callback rather than reported as coremod steps.
     */
    private static final String[] OWN_OWNERS = {
        "net/minecraft/", "java/", "it/unimi/dsi/", "com/mojang/", "org/spongepowered/",
        "net/minecraftforge/", "cpw/mods/", "com/google/", "org/apache/",
        "com/llamalad7/mixinextras/", "net/fabricmc/"
    };

    /**
     * Stays null until inspect first runs; each later inspect replaces it.
     */
    private static volatile Recorded recorded;

    public static String computeName() {
        return Names.runtimeMethod(BEARDIFIER, COMPUTE, COMPUTE_DESC);
    }

    public static Recorded recorded() { return recorded; }

    public static Recorded inspect(ClassNode beardifier, String ownPackage) {
        // Keys are name plus descriptor, the same form built from call and handle instructions
        // below, so every lookup is a direct map hit.
        Map<String, MethodNode> byKey = new HashMap<>();
        for (MethodNode m : beardifier.methods) {
            byKey.put(m.name + m.desc, m);
        }

        List<String> outer = new ArrayList<>();
        List<Step> steps = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        List<String> before = new ArrayList<>();

        // Null when the class has no compute under its runtime name and descriptor; the loop is
        // then skipped and "(compute not found)" is reported.
        MethodNode body = byKey.get(computeName() + Names.runtimeDesc(COMPUTE_DESC));
        Set<String> seen = new HashSet<>();
        // seen makes the walk end if a wrapper leads back to a method already visited; the loop
        // then stops with that method as body.
        while (body != null && seen.add(body.name + body.desc)) {
            /*
             * Follow MixinExtras wrapMethod wrappers inward to the original
             * body; mixins owning the wrappers are outer hooks.
             */
            MethodNode wrapped = null;
            boolean wraps = false;
            // One pass per level: wrapMethod$ calls mark this method as a wrapper, and any
            // invokedynamic that leads to a wrapped copy names the next level; if several do, the
            // last one wins.
            for (AbstractInsnNode insn = body.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(beardifier.name)
                        && call.name.startsWith("wrapMethod$")) {
                    wraps = true;
                    MethodNode hook = byKey.get(call.name + call.desc);
                    String mixin = hook == null ? null : MergedMethods.mergedBy(hook);
                    // Only mixins outside ownPackage count as outer hooks; a missing or unmerged
                    // hook is passed over silently.
                    if (mixin != null && !mixin.startsWith(ownPackage)) {
                        outer.add(mixin);
                    }
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    MethodNode bridge = wrappedCopy(beardifier, indy, byKey);
                    if (bridge != null) wrapped = bridge;
                }
            }
            // No wrapper calls means this method is the original body.
            if (!wraps) break;
            if (wrapped == null) {
                /* A wrapper whose original cannot be found is reported rather than treated as clean. */
                unknown.add("(the method wrapped around compute could not be followed)");
                // unknown is already non-empty here, so the later "(compute not found)" branch is
                // not taken.
                body = null;
                break;
            }
            body = wrapped;
        }

        if (body != null) {
            /* Find GA2's own callback; calls before it and after it are sorted separately. */
            int own = -1;
            int index = 0;
            for (AbstractInsnNode insn = body.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(beardifier.name)) {
                    MethodNode callee = byKey.get(call.name + call.desc);
                    String mixin = callee == null ? null : MergedMethods.mergedBy(callee);
                    // Both tests must hold: merged from ownPackage and named with the $ga2$compute
                    // suffix.
                    if (mixin != null && mixin.startsWith(ownPackage) && call.name.endsWith("$ga2$compute")) {
                        own = index;
                        break;
                    }
                }
                index++;
            }
            // Without the callback nothing is classed, and steps and before stay empty.
            if (own < 0) {
                unknown.add("(GA2's callback is not in compute)");
            } else {
                index = 0;
                for (AbstractInsnNode insn = body.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (index < own) {
                        if (insn instanceof MethodInsnNode call && call.owner.equals(beardifier.name)) {
                            MethodNode callee = byKey.get(call.name + call.desc);
                            String mixin = callee == null ? null : MergedMethods.mergedBy(callee);
                            // Only foreign mixins are gathered here; calls that are not merged
                            // methods are ignored.
                            if (mixin != null && !mixin.startsWith(ownPackage) && !before.contains(mixin)) {
                                before.add(mixin);
                            }
                        }
                        index++;
                        continue;
                    }
                    if (index == own) {
                        index++;
                        continue;
                    }
                    index++;
                    if (insn instanceof MethodInsnNode call) {
                        if (call.owner.equals(beardifier.name)) {
                            MethodNode callee = byKey.get(call.name + call.desc);
                            String mixin = callee == null ? null : MergedMethods.mergedBy(callee);
                            // Beardifier's own unmerged methods and methods merged from ownPackage
                            // are not steps.
                            if (mixin == null || mixin.startsWith(ownPackage)) continue;
                            // A foreign merged method counts as a callback only if it is a
                            // handler$ whose Mojang descriptor equals CALLBACK_DESC; any other
                            // merged method makes that mixin unknown.
                            if (call.name.startsWith("handler$")
                                    && Names.mojangDesc(call.desc).equals(CALLBACK_DESC)) {
                                steps.add(new Step(Kind.CALLBACK, mixin, call.name));
                            } else {
                                unknown.add(mixin);
                            }
                        } else if (!own(call.owner)) {
                            // The key uses the Mojang form of the descriptor, so it matches
                            // KNOWN_COREMOD_STEPS under any runtime mapping.
                            String key = call.owner + "." + call.name + Names.mojangDesc(call.desc);
                            if (KNOWN_COREMOD_STEPS.contains(key)) {
                                steps.add(new Step(Kind.COREMOD, call.owner, call.name + call.desc));
                            } else {
                                unknown.add("coremod " + call.owner);
                            }
                        }
                    } else if (insn instanceof InvokeDynamicInsnNode indy && touchesMerged(beardifier, indy, byKey,
                            ownPackage)) {
                        unknown.add("(a MixinExtras operation inside compute)");
                    }
                }
            }
        } else if (unknown.isEmpty()) {
            unknown.add("(compute not found)");
        }

        // Immutable copies, so a published Recorded is not changed by any later inspect.
        Recorded r = new Recorded(List.copyOf(outer), List.copyOf(steps), List.copyOf(unknown),
                List.copyOf(before), body == null ? computeName() : body.name);
        recorded = r;
        return r;
    }

    private static boolean own(String owner) {
        for (String p : OWN_OWNERS) if (owner.startsWith(p)) return true;
        return owner.startsWith("dev/milemex/generatoraccelerator2/");
    }

    /**
     * Scans the bootstrap arguments for handles into this class. It returns a target named
     * compute$mixinextras$wrapped$…, or the first such call inside the handle's target. Once a
     * matching call is found, whatever byKey holds for it is returned, even null, and later
     * handles are not tried.
     */
    private static MethodNode wrappedCopy(ClassNode owner, InvokeDynamicInsnNode indy,
            Map<String, MethodNode> byKey) {
        for (Object arg : indy.bsmArgs) {
            if (arg instanceof Handle h && h.getOwner().equals(owner.name)) {
                MethodNode bridge = byKey.get(h.getName() + h.getDesc());
                if (bridge == null) continue;
                if (bridge.name.startsWith(computeName() + "$mixinextras$wrapped$")) return bridge;
                /* The handle may point at a bridge that calls the wrapped copy; follow through it. */
                for (AbstractInsnNode insn = bridge.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (insn instanceof MethodInsnNode call && call.owner.equals(owner.name)
                            && call.name.startsWith(computeName() + "$mixinextras$wrapped$")) {
                        return byKey.get(call.name + call.desc);
                    }
                }
            }
        }
        return null;
    }

    /**
     * && binds before ||, so a handle counts if its target is merged by a foreign mixin, or if its
     * name contains mixinextras$bridge whatever merged it.
     */
    private static boolean touchesMerged(ClassNode owner, InvokeDynamicInsnNode indy,
            Map<String, MethodNode> byKey, String ownPackage) {
        for (Object arg : indy.bsmArgs) {
            if (arg instanceof Handle h && h.getOwner().equals(owner.name)) {
                MethodNode m = byKey.get(h.getName() + h.getDesc());
                String mixin = m == null ? null : MergedMethods.mergedBy(m);
                if (mixin != null && !mixin.startsWith(ownPackage)
                        || h.getName().contains("mixinextras$bridge")) {
                    return true;
                }
            }
        }
        return false;
    }
}
