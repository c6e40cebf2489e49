package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.platform.Names;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;

/**
 * Detects methods that a coremod/asm transformer rewrote outside Mixin, by comparing the class
 * bytes found on the classpath against the already transformed class node.
 */
public final class Coremods {
    private Coremods() {}

    private static final Logger LOGGER = Ga2Log.get("Compat");
    /** Label for a rewrite that could not be attributed to a specific transformer. */
    public static final String UNKNOWN = "coremod (unknown)";

    /** A detected modification: who made it and the callback names it stands for. */
    public record Change(String mixin, List<String> merged) {}

    /** internal class name (slashes) -> mojang method key -> change. */
    private static final Map<String, Map<String, Change>> CHANGES = new ConcurrentHashMap<>();

    /** Whether running on Forge. */
    private static final boolean FORGE = Platform.isForge();

    /**
     * class -> field -> the Forge getter whose INVOKEVIRTUAL replaces GETFIELD reads of that field.
     * Anything NOT listed here is treated as a real coremod.
     */
    private static final Map<String, Map<String, String>> FORGE_GETTERS = Map.of(
            "net/minecraft/world/level/biome/Biome",
            Map.of("climateSettings", "getModifiedClimateSettings",
                    "specialEffects", "getModifiedSpecialEffects"),
            "net/minecraft/world/level/levelgen/structure/Structure",
            Map.of("settings", "getModifiedStructureSettings"),
            "net/minecraft/world/level/block/FlowerPotBlock",
            Map.of("potted", "getPotted"));

    /**
     * Classes whose {@code finalizeSpawn} calls Forge redirects to ForgeEventFactory.onFinalizeSpawn.
     */
    private static final Set<String> FORGE_FINALIZE_SPAWN = Set.of(
            "net/minecraft/server/commands/RaidCommand",
            "net/minecraft/server/commands/SummonCommand",
            "net/minecraft/world/entity/EntityType",
            "net/minecraft/world/entity/ai/village/VillageSiege",
            "net/minecraft/world/entity/animal/frog/Tadpole",
            "net/minecraft/world/entity/animal/horse/SkeletonTrapGoal",
            "net/minecraft/world/entity/monster/Evoker$EvokerSummonSpellGoal",
            "net/minecraft/world/entity/monster/Spider",
            "net/minecraft/world/entity/monster/Strider",
            "net/minecraft/world/entity/monster/Zombie",
            "net/minecraft/world/entity/monster/ZombieVillager",
            "net/minecraft/world/entity/npc/CatSpawner",
            "net/minecraft/world/entity/npc/Villager",
            "net/minecraft/world/entity/raid/Raid",
            "net/minecraft/world/level/NaturalSpawner",
            "net/minecraft/world/level/levelgen/PatrolSpawner",
            "net/minecraft/world/level/levelgen/PhantomSpawner",
            "net/minecraft/world/level/levelgen/structure/structures/OceanMonumentPieces$OceanMonumentPiece",
            "net/minecraft/world/level/levelgen/structure/structures/OceanRuinPieces$OceanRuinPiece",
            "net/minecraft/world/level/levelgen/structure/structures/SwampHutPiece",
            "net/minecraft/world/level/levelgen/structure/structures/WoodlandMansionPieces$WoodlandMansionPiece",
            "net/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate");
    private static final String FINALIZE_SPAWN_DESC = "(Lnet/minecraft/world/level/ServerLevelAccessor;"
            + "Lnet/minecraft/world/DifficultyInstance;Lnet/minecraft/world/entity/MobSpawnType;"
            + "Lnet/minecraft/world/entity/SpawnGroupData;Lnet/minecraft/nbt/CompoundTag;)"
            + "Lnet/minecraft/world/entity/SpawnGroupData;";
    private static final String FINALIZE_SPAWN = Names.runtimeMethod("net/minecraft/world/entity/Mob",
            "finalizeSpawn",
            "(Lnet/minecraft/world/level/ServerLevelAccessor;"
                    + "Lnet/minecraft/world/DifficultyInstance;Lnet/minecraft/world/entity/MobSpawnType;"
                    + "Lnet/minecraft/world/entity/SpawnGroupData;Lnet/minecraft/nbt/CompoundTag;)"
                    + "Lnet/minecraft/world/entity/SpawnGroupData;");

    /** Owners that are still "this method calls its own kind of stuff", not a coremod reaching in. */
    private static final String[] OWN_OWNERS = {
        "net/minecraft/", "com/mojang/", "java/", "javax/", "jdk/", "sun/",
        "it/unimi/dsi/", "com/google/", "org/apache/", "net/minecraftforge/", "cpw/mods/",
        "net/fabricmc/", "org/slf4j/", "org/joml/"
    };

    /** Calls into Fabric Loader's own hooks are loader patches, not coremods. */
    private static final String FABRIC_LOADER_HOOKS = "net/fabricmc/loader/impl/game/minecraft/Hooks";

    /**
     * Compares a class against its jar bytes once and records the methods changed outside Mixin.
     *
     * @param className dotted class name (may contain {@code $})
     * @param current   the transformed node
     */
    public static void inspect(String className, ClassNode current) {
        String internal = className.replace('.', '/');
        // Once a class has an entry it is never compared again. Two threads can both get past this
        // check; the putIfAbsent below keeps only the first result and logs only once.
        if (CHANGES.containsKey(internal)) {
            return;
        }

        Map<String, Change> changed = new HashMap<>();
        // Any failure only skips the check.
        try {
            ClassNode original = original(internal);
            if (original == null) {
                LOGGER.debug("{}: no jar bytes -> coremod check skipped", className);
            } else {
                Map<String, MethodNode> byKey = new HashMap<>();
                for (MethodNode m : original.methods) {
                    // The jar methods are keyed by name plus descriptor as they appear in the
                    // bytes. The loop below builds the same key from the transformed node, so both
                    // sides use the same naming.
                    byKey.put(m.name + m.desc, m);
                }
                for (MethodNode m : current.methods) {
                    MethodNode o = byKey.get(m.name + m.desc);
                    if (o == null) {
                        // Methods a transformer added have no jar counterpart, so they are never
                        // reported.
                        continue; // not in the jar
                    }
                    Change c = compare(internal, o, m);
                    if (c != null) {
                        // The recorded key uses mojang names, so changes() and with() must be
                        // queried with mojang method names, not runtime ones.
                        changed.put(Names.mojangMethodKey(m.name, m.desc), c);
                    }
                }
            }
        } catch (RuntimeException | IOException e) {
            // A failure still falls through to the put below with an empty map. The class then
            // counts as inspected and is not retried.
            LOGGER.warn("{}: jar bytes compare failed -> coremod check skipped", className, e);
        }

        // Reports only once per class.
        if (CHANGES.putIfAbsent(internal, Map.copyOf(changed)) == null && !changed.isEmpty()) {
            for (Map.Entry<String, Change> e : changed.entrySet()) {
                LOGGER.info("{}.{} modified outside Mixin by {} (calls {})",
                        className, e.getKey(),
                        e.getValue().mixin(), e.getValue().merged());
            }
        }
    }

    /**
     * The recorded changes of {@code method} (matched by name or by name plus descriptor) in the class.
     */
    public static List<Change> changes(String internalName, String method) {
        Map<String, Change> m = CHANGES.get(internalName);
        if (m == null || m.isEmpty()) {
            return List.of();
        }

        List<Change> out = new ArrayList<>();
        for (Map.Entry<String, Change> e : m.entrySet()) {
            String key = e.getKey();
            // the key is the method name itself or that name followed by a descriptor
            if (key.equals(method) || key.startsWith(method + "(")) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    /**
     * The merges plus one synthetic callback for every name merged by a detected change.
     */
    public static List<MergedMethods.Change> with(String internalName, List<String> methods,
                                                  List<MergedMethods.Change> changes) {
        // The copy is made lazily, so the caller's list is never modified. When nothing matches,
        // the same instance is returned.
        List<MergedMethods.Change> out = null;
        for (String method : methods) {
            for (Change c : changes(internalName, method)) {
                if (out == null) {
                    out = new ArrayList<>(changes);
                }
                for (String name : c.merged()) {
                    // The synthetic entry uses a "()V" descriptor and -1 as its marker value. Only
                    // the callback name comes from the detected change.
                    out.add(new MergedMethods.Change(c.mixin(), method, name + "()V", -1));
                }
            }
        }
        return out == null ? changes : out;
    }

    /** The mixin names plus those of the detected changes. */
    public static List<String> withNames(String internalName, List<String> methods, List<String> mixins) {
        // Same lazy copy as in with(). Each mixin name is added at most once.
        List<String> out = null;
        for (String method : methods) {
            for (Change c : changes(internalName, method)) {
                if (out == null) {
                    out = new ArrayList<>(mixins);
                }
                if (!out.contains(c.mixin())) {
                    out.add(c.mixin());
                }
            }
        }
        return out == null ? mixins : out;
    }

    /** Whether {@code internalName} has passed through this check yet. */
    public static boolean inspected(String internalName) {
        return CHANGES.containsKey(internalName);
    }

    /**
     * The class's bytes as found on the classpath, parsed into a tree (with Forge's own rewrites applied).
     */
    private static ClassNode original(String internal) throws IOException {
        byte[] bytes = null;

        // The first loader that has the resource wins. A loader that returns null skips to the
        // next one, and the break runs only after a successful read.
        for (ClassLoader loader : new ClassLoader[]{
                Coremods.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) {
            if (loader == null) {
                continue;
            }
            try (InputStream in = loader.getResourceAsStream(internal + ".class")) {
                if (in == null) {
                    continue;
                }
                bytes = in.readAllBytes();
            }
            break;
        }
        if (bytes == null) {
            return null;
        }

        ClassNode node = new ClassNode();
        // Frames are skipped because describe() ignores FrameNodes anyway.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
        if (FORGE) {
            applyForge(node);
        }
        return node;
    }

    /**
     * Applies to the jar tree the two kinds of Forge rewrites that are not coremods and must not be
     * reported as such: the field reads its getters replace, and the {@code finalizeSpawn} calls its
     * event factory replaces. Everything else is left untouched, so a genuine coremod in one of these
     * methods is still caught.
     */
    static void applyForge(ClassNode node) {
        Map<String, String> getters = FORGE_GETTERS.get(node.name);
        if (getters != null) {
            for (Map.Entry<String, String> g : getters.entrySet()) {
                String field = Names.runtimeField(node.name, g.getKey());
                String fieldDesc = null;
                // If several fields carry the name, the last one's descriptor is used.
                for (FieldNode f : node.fields) {
                    if (f.name.equals(field)) {
                        fieldDesc = f.desc;
                    }
                }
                if (fieldDesc == null) {
                    continue; // field not present
                }
                String getterDesc = "()" + fieldDesc;
                // The getter's own descriptor is given in mojang form so it can be mapped to its
                // runtime name.
                String getter = Names.runtimeMethod(node.name, g.getValue(), Names.mojangDesc(getterDesc));
                for (MethodNode m : node.methods) {
                    // Methods with the getter's descriptor keep reading the field directly.
                    if (m.name.equals(getter) && m.desc.equals(getterDesc) || m.desc.equals(getterDesc)) {
                        continue;
                    }
                    for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                        if (insn.getOpcode() == Opcodes.GETFIELD
                                && ((FieldInsnNode) insn).name.equals(field)) {
                            MethodInsnNode call =
                                    new MethodInsnNode(Opcodes.INVOKEVIRTUAL, node.name, getter, getterDesc, false);
                            // set() replaces the node in place. Continuing from the new call keeps
                            // getNext() walking the rest of the list.
                            m.instructions.set(insn, call);
                            insn = call;
                        }
                    }
                }
            }
        }

        if (FORGE_FINALIZE_SPAWN.contains(node.name)) {
            // FINALIZE_SPAWN_DESC is written in mojang names, so it must be mapped before it can
            // match runtime bytecode.
            String desc = Names.runtimeDesc(FINALIZE_SPAWN_DESC);
            for (MethodNode m : node.methods) {
                for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (insn.getOpcode() == Opcodes.INVOKEVIRTUAL && insn instanceof MethodInsnNode call
                            && call.name.equals(FINALIZE_SPAWN) && call.desc.equals(desc)) {
                        // `mob.finalizeSpawn(args)` -> `ForgeEventFactory.onFinalizeSpawn(mob, args)`:
                        // the receiver becomes the first argument of the static hook.
                        MethodInsnNode redirect = new MethodInsnNode(
                                Opcodes.INVOKESTATIC,
                                "net/minecraftforge/event/ForgeEventFactory",
                                "onFinalizeSpawn",
                                "(Lnet/minecraft/world/entity/Mob;" + desc.substring(1),
                                false);
                        m.instructions.set(insn, redirect);
                        insn = redirect;
                    }
                }
            }
        }
    }

    /**
     * @return the change, or {@code null} if the method matches the jar or was only changed by
     *         loader hooks
     */
    static Change compare(String owner, MethodNode original, MethodNode current) {
        // Both bodies are tokenized the same way, so equal lists mean only labels, line numbers or
        // frames differ.
        List<String> a = normalize(owner, original);
        List<String> b = normalize(owner, current);
        if (a.equals(b)) {
            return null;
        }

        // Calls and field accesses the original already has cancel out.
        Map<String, Integer> count = new HashMap<>();
        for (String s : a) {
            if (s.startsWith("M ") || s.startsWith("F ")) {
                // This is a multiset of the jar's calls and field accesses. If the jar calls X
                // twice and the current body calls it three times, only the third call is
                // attributed.
                count.merge(s, 1, Integer::sum);
            }
        }

        String foreignOwner = null;
        boolean loaderPatch = false;
        Set<String> merged = new LinkedHashSet<>();
        // Labels are numbered per method, so the current body gets its own ordinals.
        Map<LabelNode, Integer> currentLabels = labelOrdinals(current);

        for (AbstractInsnNode insn = current.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            String s = describe(owner, insn, currentLabels);
            if (s == null || (!s.startsWith("M ") && !s.startsWith("F "))) {
                // Only calls and field accesses are attributed.
                continue;
            }
            Integer n = count.get(s);
            if (n != null && n > 0) {
                // Each jar occurrence cancels exactly one matching occurrence, in instruction
                // order.
                count.put(s, n - 1);
                continue; // already in the jar
            }

            // The casts hold because describe() returns "M " or "F " only for MethodInsnNode and
            // FieldInsnNode.
            String refOwner = insn instanceof MethodInsnNode mi ? mi.owner : ((FieldInsnNode) insn).owner;
            String refName = insn instanceof MethodInsnNode mi ? mi.name : ((FieldInsnNode) insn).name;
            if (refOwner.equals(FABRIC_LOADER_HOOKS)) {
                // A call into the loader hooks marks the change as a loader patch, but a foreign
                // owner found elsewhere still takes precedence.
                loaderPatch = true;
            } else if (!refOwner.equals(owner) && !isOwn(refOwner)) {
                if (foreignOwner == null) {
                    // Only the first foreign owner names the change. Later owners only add
                    // callback names.
                    foreignOwner = refOwner;
                }
                // Only calls name a merged callback.
                if (insn instanceof MethodInsnNode) {
                    // A foreign field access sets the owner but adds no name, which can leave
                    // merged empty.
                    merged.add("coremod$" + refName);
                }
            }
        }

        if (foreignOwner == null) {
            // Changed, but only by the loader's own hooks: not a coremod.
            if (loaderPatch) {
                return null;
            }
            // Changed without any foreign reference: the source stays unknown.
            return new Change("coremod (unknown) in " + current.name, List.of("coremod$unknown"));
        }
        // No foreign call found: a placeholder callback name.
        return new Change("coremod " + foreignOwner,
                List.copyOf(merged.isEmpty() ? Set.of("coremod$unknown") : merged));
    }

    private static boolean isOwn(String owner) {
        for (String p : OWN_OWNERS) {
            // This is a plain prefix match, so any package under these roots counts as own.
            if (owner.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** The method body as comparable tokens — no labels/line numbers/frames, branches positional. */
    private static List<String> normalize(String owner, MethodNode m) {
        List<String> out = new ArrayList<>();
        Map<LabelNode, Integer> labels = labelOrdinals(m);
        for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            String s = describe(owner, insn, labels);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    private static String describe(String owner, AbstractInsnNode insn, Map<LabelNode, Integer> labels) {
        if (insn instanceof LabelNode || insn instanceof LineNumberNode || insn instanceof FrameNode) {
            return null;
        }
        int op = insn.getOpcode();
        if (insn instanceof MethodInsnNode mi) {
            // Special/virtual calls on the class itself (other than constructors) are marked as own.
            String kind = mi.owner.equals(owner) && !mi.name.equals("<init>")
                    && (op == Opcodes.INVOKESPECIAL || op == Opcodes.INVOKEVIRTUAL) ? "own" : Integer.toString(op);
            // Any other call keeps its opcode, so static, interface and virtual calls stay
            // distinct.
            return "M " + kind + " " + mi.owner + "." + mi.name + mi.desc;
        }
        if (insn instanceof FieldInsnNode fi) {
            return "F " + op + " " + fi.owner + "." + fi.name + ":" + fi.desc;
        }
        if (insn instanceof VarInsnNode vi) {
            return op + " v" + vi.var;
        }
        if (insn instanceof IntInsnNode ii) {
            return op + " i" + ii.operand;
        }
        if (insn instanceof LdcInsnNode ldc) {
            Object c = ldc.cst;
            // Including the constant's class name keeps, for example, Integer 1 and Long 1 from
            // comparing equal.
            return op + " c" + (c instanceof Type t ? "T" + t.getDescriptor() : c.getClass().getSimpleName() + ":" + c);
        }
        if (insn instanceof TypeInsnNode ti) {
            return op + " t" + ti.desc;
        }
        if (insn instanceof JumpInsnNode ji) {
            // A label that is not in the ordinal map becomes -1.
            return op + " L" + labels.getOrDefault(ji.label, -1);
        }
        if (insn instanceof IincInsnNode inc) {
            return op + " v" + inc.var + "+" + inc.incr;
        }
        if (insn instanceof TableSwitchInsnNode ts) {
            StringBuilder sb = new StringBuilder().append(op)
                    .append(' ')
                    .append(ts.min)
                    .append("..")
                    .append(ts.max)
                    .append(" d")
                    .append(labels.getOrDefault(ts.dflt, -1));
            for (LabelNode l : ts.labels) {
                sb.append(',').append(labels.getOrDefault(l, -1));
            }
            return sb.toString();
        }
        if (insn instanceof LookupSwitchInsnNode ls) {
            StringBuilder sb =
                    new StringBuilder().append(op).append(" d").append(labels.getOrDefault(ls.dflt, -1));
            for (int i = 0; i < ls.keys.size(); i++) {
                sb.append(',')
                        .append(ls.keys.get(i))
                        .append("->")
                        .append(labels.getOrDefault(ls.labels.get(i), -1));
            }
            return sb.toString();
        }
        if (insn instanceof MultiANewArrayInsnNode ma) {
            return op + " " + ma.desc + "x" + ma.dims;
        }
        if (insn instanceof InvokeDynamicInsnNode indy) {
            StringBuilder sb = new StringBuilder()
                    .append(op)
                    .append(' ')
                    .append(indy.name)
                    .append(indy.desc)
                    .append(' ')
                    .append(handle(indy.bsm));
            for (Object arg : indy.bsmArgs) {
                sb.append(',')
                        .append(arg instanceof Handle h ? handle(h) : arg instanceof Type t ? t.getDescriptor() : String.valueOf(arg));
            }
            return sb.toString();
        }
        // Remaining instructions compare by opcode alone, since they carry no operands.
        return Integer.toString(op);
    }

    private static String handle(Handle h) {
        // The handle tag separates, for example, a static reference from a virtual one with the
        // same owner and name.
        return h.getTag() + " " + h.getOwner() + "." + h.getName() + h.getDesc();
    }

    /** Jump, switch and try-catch labels numbered by position, so label identity never decides the match. */
    private static Map<LabelNode, Integer> labelOrdinals(MethodNode m) {
        Set<LabelNode> targets = new HashSet<>();
        for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof JumpInsnNode j) {
                targets.add(j.label);
            } else if (insn instanceof TableSwitchInsnNode t) {
                targets.add(t.dflt);
                targets.addAll(t.labels);
            } else if (insn instanceof LookupSwitchInsnNode s) {
                targets.add(s.dflt);
                targets.addAll(s.labels);
            }
        }
        for (TryCatchBlockNode tc : m.tryCatchBlocks) {
            // Try-catch boundaries are included because they can sit on labels that no jump
            // references.
            targets.add(tc.start);
            targets.add(tc.end);
            targets.add(tc.handler);
        }
        Map<LabelNode, Integer> out = new HashMap<>();
        int i = 0;
        for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // Only referenced labels are numbered, in body order. Extra unreferenced labels
            // inserted by a transformer do not shift the ordinals of the others.
            if (insn instanceof LabelNode l && targets.contains(l)) {
                out.put(l, i++);
            }
        }
        return out;
    }
}
