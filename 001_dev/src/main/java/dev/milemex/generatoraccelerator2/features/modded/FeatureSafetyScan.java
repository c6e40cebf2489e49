package dev.milemex.generatoraccelerator2.features.modded;

import dev.milemex.generatoraccelerator2.platform.Names;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/**
 * Reads a feature's bytecode and the non-library code it reaches, and reports state it
 * could share between threads: static field writes, writes to its own fields, and
 * changes to shared collections or arrays. The walk stops at vanilla and library code,
 * and after a method limit.
 */
public final class FeatureSafetyScan {

    /** Default method limit for a scan. */
    static final int MAX_METHODS = 400;
    private FeatureSafetyScan() {}

    // Class nodes read during one scan, keyed by internal name; only set while a scan runs.
    private static final ThreadLocal<Map<String, ClassNode>> CLASSES = new ThreadLocal<>();
    /**
     * Cached in place of null for classes whose bytecode could not be read, so a failed read is
     * not retried within a scan.
     */
    private static final ClassNode MISSING = new ClassNode();
    private static final Set<String> MUTATORS = Set.of(
            "add", "addAll", "put", "putAll", "putIfAbsent", "remove", "removeAll", "removeIf",
            "retainAll", "clear", "set", "replace", "replaceAll", "compute", "computeIfAbsent",
            "computeIfPresent", "merge", "offer", "poll", "push", "pop", "addFirst", "addLast",
            "removeFirst", "removeLast", "sort");

    /** The place() key in Mojang names. */
    private static final String PLACE = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z";

    /** Scans with the default settings. */
    @Nullable
    public static String sharedState(Class<?> feature) {
        // By default constructed objects are not followed, and reaching the limit does not count
        // as shared.
        return sharedState(feature, false, MAX_METHODS, false);
    }

    /** @return the state it can share, or {@code null} if it has none the scan could see. */
    @Nullable
    public static String sharedState(Class<?> type, boolean followInstantiated, int maxMethods, boolean capIsShared) {
        return sharedState(type, followInstantiated, maxMethods, capIsShared, Set.of());
    }

    /**
     * @param ignored fields the caller has vetted itself, as {@code owner.field} with internal owner names
     * @param capIsShared whether reaching the method limit is reported as shared state
     */
    @Nullable
    public static String sharedState(Class<?> type, boolean followInstantiated, int maxMethods,
            boolean capIsShared, Set<String> ignored) {
        // A nested call reuses the outer scan's class cache. Only the outermost call creates and
        // clears it.
        if (CLASSES.get() != null) return scan(type, followInstantiated, maxMethods, capIsShared, ignored, null);
        CLASSES.set(new HashMap<>());
        try {
            return scan(type, followInstantiated, maxMethods, capIsShared, ignored, null);
        } finally {
            // Clears the cache so parsed classes do not outlive the scan on this thread.
            CLASSES.remove();
        }
    }

    /** Own fields written, and own container fields read, outside constructors. */
    private static final class OwnFields {
        final Set<String> written = new HashSet<>();
        final Set<String> containersRead = new HashSet<>();
    }

    /**
     * Whether the only state this feature keeps is in its own fields, each of which
     * place() assigns at its start before anything else can read it.
     */
    public static boolean perPlacementState(Class<?> type) {
        boolean outer = CLASSES.get() == null;
        if (outer) CLASSES.set(new HashMap<>());
        try {
            OwnFields ownFields = new OwnFields();
            // With ownFields given, own-field writes are collected rather than reported. Reaching
            // the method limit gives false.
            if (scan(type, false, MAX_METHODS, true, Set.of(), ownFields) != null) return false;
            Set<String> needed = new HashSet<>(ownFields.written);
            needed.addAll(ownFields.containersRead);
            Set<String> assigned = assignedFirst(type);
            // Needs at least one own field, and every field written or read as a container must be
            // assigned at the start of place().
            return !needed.isEmpty() && assigned != null && assigned.containsAll(needed);
        } finally {
            if (outer) CLASSES.remove();
        }
    }

    /**
     * The own fields place() assigns in its opening run of simple instructions, or null
     * when there is no readable place().
     */
    @Nullable
    private static Set<String> assignedFirst(Class<?> type) {
        ClassLoader loader = type.getClassLoader();
        Set<String> own = new HashSet<>();
        MethodNode place = null;
        // Superclasses from vanilla or library code are not own classes, so writes to their fields
        // are never counted as assigned.
        for (Class<?> c = type; c != null && !isVanillaOrLibrary(c.getName()); c = c.getSuperclass()) {
            ClassNode node = node(c.getName().replace('.', '/'), loader);
            if (node == null) return null;
            own.add(node.name);
            for (MethodNode m : node.methods) {
                // The walk starts at the leaf, so the most derived place() wins.
                if (place == null && (m.access & Opcodes.ACC_STATIC) == 0
                        && Names.mojangMethodKey(m.name, m.desc).equals(PLACE)) place = m;
            }
        }
        if (place == null || place.instructions == null) return null;
        // A linear walk from the start; it ends at the first instruction that could read state.
        Set<String> assigned = new HashSet<>();
        for (AbstractInsnNode insn = place.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            int op = insn.getOpcode();
            // Labels, line numbers and frames have negative opcodes and are passed over.
            if (op < 0) continue;
            // Only putfield on an own class is recorded. Any getfield, or any other field
            // instruction, falls through and ends the walk below.
            if (insn instanceof FieldInsnNode f && op == Opcodes.PUTFIELD && own.contains(f.owner)) {
                assigned.add(f.name);
                continue;
            }
            if (insn instanceof MethodInsnNode call) {
                // Super calls, own methods and code that is not vanilla or a library end the walk.
                boolean special = op == Opcodes.INVOKESPECIAL && !call.name.equals("<init>");
                // invokespecial other than a constructor covers super and private calls. A
                // virtual, static or interface call into vanilla or library code keeps the walk
                // going.
                if (special || own.contains(call.owner)
                        || !isVanillaOrLibrary(call.owner.replace('/', '.'))) return assigned;
                continue;
            }
            if (insn instanceof TypeInsnNode) {
                // Constructing a class that is not vanilla or a library ends the walk.
                if (op == Opcodes.NEW && !isVanillaOrLibrary(((TypeInsnNode) insn).desc.replace('/', '.'))) {
                    return assigned;
                }
                continue;
            }
            // Anything besides constants, local loads and stores, dup and pop ends the walk.
            if ((op < Opcodes.ACONST_NULL || op > Opcodes.ALOAD) && (op < Opcodes.ISTORE || op > Opcodes.ASTORE)
                    && op != Opcodes.DUP && op != Opcodes.POP) return assigned;
        }
        return assigned;
    }

    /**
     * With {@code ownFields} given, writes to own fields and reads of own containers are
     * collected there instead of being reported.
     */
    @Nullable
    private static String scan(Class<?> type, boolean followInstantiated, int maxMethods,
            boolean capIsShared, Set<String> ignored, @Nullable OwnFields ownFields) {
        ClassLoader loader = type.getClassLoader();
        ArrayDeque<String[]> work = new ArrayDeque<>(); // [owner, name, desc]
        Set<String> seen = new HashSet<>();
        Set<String> own = new HashSet<>(); // the feature's own classes: where its fields live
        Set<String> instantiated = new HashSet<>();
        // The whole class chain up to vanilla or library code, not just the leaf.
        for (Class<?> c = type; c != null && !isVanillaOrLibrary(c.getName()); c = c.getSuperclass()) {
            ClassNode node = node(c.getName().replace('.', '/'), loader);
            if (node == null) return "its bytecode could not be read";
            own.add(node.name);
            // Every method of the chain is queued, not just place().
            for (MethodNode m : node.methods) work.add(new String[] { node.name, m.name, m.desc });
        }
        int scanned = 0;
        while (!work.isEmpty()) {
            String[] key = work.poll();
            // The key includes the descriptor, so overloads are scanned separately. Repeats are
            // dropped before they count toward the limit.
            if (!seen.add(key[0] + "." + key[1] + key[2])) continue;
            // Every distinct method dequeued counts, including ones skipped below as unreadable.
            if (++scanned > maxMethods) {
                // Past the limit, capIsShared decides whether this counts as shared.
                return capIsShared ? "has more code than is looked through (" + maxMethods + " methods)" : null;
            }

            ClassNode owner = node(key[0], loader);
            ClassNode[] declaring = new ClassNode[1];
            // Inherited methods resolve to the class that declares them. declaring[0] records that
            // class for messages and frame analysis.
            MethodNode method = owner == null ? null : find(owner, key[1], key[2], loader, declaring);
            // Unreadable, abstract and native methods are skipped without a report.
            if (method == null || method.instructions == null || method.instructions.size() == 0) continue;
            // Static initializers may set up static state.
            boolean init = method.name.equals("<clinit>");
            // Whether this method reads a shared container; if so its writes are checked below.
            boolean readsContainer = false;

            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof FieldInsnNode f) {
                    // Static writes inside <clinit> and to JDK classes are not reported. Static
                    // writes to game or library classes are.
                    if (f.getOpcode() == Opcodes.PUTSTATIC && !init && !isJdk(f.owner)
                            && !ignored.contains(f.owner + "." + f.name)) {
                        return "writes the static field " + simple(f.owner) + "." + f.name
                                + " (in " + simple(declaring[0].name) + "." + method.name + ")";
                    }
                    // Writes in any own class's <init> are not counted.
                    if (f.getOpcode() == Opcodes.PUTFIELD && own.contains(f.owner) && !method.name.equals("<init>")
                            && !ignored.contains(f.owner + "." + f.name)) {
                        if (ownFields == null) return "writes its own field " + simple(f.owner) + "." + f.name
                                + " (in " + simple(declaring[0].name) + "." + method.name + ")";
                        ownFields.written.add(f.name);
                    } else if (f.getOpcode() == Opcodes.GETSTATIC && sharedContainer(f)) readsContainer = true;
                    else if (f.getOpcode() == Opcodes.GETFIELD && own.contains(f.owner) && container(f.desc)
                            && !method.name.equals("<init>")) {
                        // In per-placement mode own container reads are collected, not analysed.
                        // changesContainer then gets an empty own set and checks only static
                        // containers.
                        if (ownFields != null) ownFields.containersRead.add(f.name);
                        else readsContainer = true;
                    }
                } else if (insn instanceof MethodInsnNode call) {
                    // Follow calls into code that is not vanilla or a library.
                    if (!isVanillaOrLibrary(call.owner.replace('/', '.'))) {
                        // Queued even if the class later proves unreadable. Such methods still use
                        // up the limit.
                        work.add(new String[] { call.owner, call.name, call.desc });
                    }
                } else {
                    // instantiated.add makes sure each constructed class chain is queued only once
                    // per scan.
                    if (followInstantiated && insn.getOpcode() == Opcodes.NEW
                            && insn instanceof TypeInsnNode t && !isVanillaOrLibrary(t.desc.replace('/', '.'))
                            && instantiated.add(t.desc)) {
                        // Where a constructed object's methods are called is unknown, so all
                        // methods of its class chain are scanned.
                        String c = t.desc;
                        while (c != null && !isVanillaOrLibrary(c.replace('/', '.'))) {
                            ClassNode n = node(c, loader);
                            if (n == null) break;
                            for (MethodNode m : n.methods) work.add(new String[] { n.name, m.name, m.desc });
                            c = n.superName;
                        }
                    }
                    if (insn instanceof InvokeDynamicInsnNode indy) {
                        // Lambdas and method refs: the implementation handle is a call too.
                        for (Object arg : indy.bsmArgs) {
                            // The handle arguments include a lambda's implementation method, which
                            // would otherwise never be queued.
                            if (arg instanceof Handle h
                                    && !isVanillaOrLibrary(h.getOwner().replace('/', '.'))) {
                                work.add(new String[] { h.getOwner(), h.getName(), h.getDesc() });
                            }
                        }
                    }
                }
            }
            // Only methods that read a container get the frame analysis.
            if (readsContainer && !init) {
                String changed = changesContainer(declaring[0].name, method, ignored,
                        ownFields != null ? Set.of() : own);
                if (changed != null) {
                    return "changes the " + changed + " (in " + simple(declaring[0].name)
                            + "." + method.name + ")";
                }
            }
        }
        return null;
    }

    /**
     * Whether a static container field is known to be concurrent: registered in
     * {@link ConcurrentStatics}, or assigned only in {@code <clinit>} from a
     * {@code java.util.concurrent} constructor, a {@code Collections.synchronized*} wrapper
     * or {@code ConcurrentHashMap.newKeySet}.
     */
    private static boolean concurrentStatic(FieldInsnNode field) {
        if (ConcurrentStatics.isMade(field.owner, field.name)) return true;
        // Reads the cache directly, so an owner class not read earlier in this scan counts as not
        // concurrent. This only works while a scan runs.
        ClassNode owner = CLASSES.get().get(field.owner);
        if (owner == null || owner == MISSING) return false;
        boolean concurrent = false;
        for (MethodNode m : owner.methods) {
            for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (!(insn instanceof FieldInsnNode put)
                        || put.getOpcode() != Opcodes.PUTSTATIC
                        || !put.owner.equals(field.owner) || !put.name.equals(field.name)) continue;
                // Any assignment outside <clinit> disqualifies the field.
                if (!m.name.equals("<clinit>")) return false;
                // Skip casts, dups and labels back to the call that made the value.
                AbstractInsnNode prev = put.getPrevious();
                while (prev != null && (prev.getOpcode() == Opcodes.CHECKCAST
                        || prev.getOpcode() == Opcodes.DUP || prev.getOpcode() < 0)) {
                    prev = prev.getPrevious();
                }
                // The value must come directly from a call. For example, `static final Map M = new
                // ConcurrentHashMap<>()` compiles to NEW, DUP, INVOKESPECIAL <init>, PUTSTATIC,
                // and the walk back stops at the INVOKESPECIAL.
                if (!(prev instanceof MethodInsnNode made)) return false;
                boolean ok = (made.getOpcode() == Opcodes.INVOKESPECIAL && made.name.equals("<init>")
                                && made.owner.startsWith("java/util/concurrent/"))
                        || (made.getOpcode() == Opcodes.INVOKESTATIC && made.owner.equals("java/util/Collections")
                                && made.name.startsWith("synchronized"))
                        || (made.getOpcode() == Opcodes.INVOKESTATIC && made.owner.equals("java/util/concurrent/ConcurrentHashMap")
                                && made.name.equals("newKeySet"));
                if (!ok) return false;
                concurrent = true;
            }
        }
        // Stays false when the owner never assigns the field.
        return concurrent;
    }

    /**
     * The shared collection or array this method changes, or null if none is found.
     */
    @Nullable
    private static String changesContainer(String owner, MethodNode method, Set<String> ignored, Set<String> own) {
        Frame<SourceValue>[] frames;
        try {
            // The owner name gives the type of `this`. frames[i] is the state before instruction i
            // and is null for unreachable code.
            frames = new Analyzer<>(new SourceInterpreter()).analyze(owner, method);
        } catch (Exception e) {
            // A method that cannot be analysed is treated as changing a container.
            return "collection or array of " + simple(owner);
        }
        AbstractInsnNode[] insns = method.instructions.toArray();
        for (int i = 0; i < insns.length; i++) {
            Frame<SourceValue> frame = frames[i];
            if (frame == null) continue;
            AbstractInsnNode insn = insns[i];
            int op = insn.getOpcode();
            SourceValue target = null;
            if (op >= Opcodes.IASTORE && op <= Opcodes.SASTORE) { // <t>ASTORE: the array is 3rd from the top
                // The stack holds array, index and value. ASM frames keep a long or double as one
                // entry, so size minus 3 works for every store kind.
                target = frame.getStack(frame.getStackSize() - 3);
            } else if (insn instanceof MethodInsnNode call) {
                // A mutating call on a non-concurrent java.util type; the receiver sits below the arguments.
                if (call.getOpcode() != Opcodes.INVOKESTATIC
                        && call.owner.startsWith("java/util/")
                        && !call.owner.startsWith("java/util/concurrent/")
                        && MUTATORS.contains(call.name)) {
                    // Each argument is one entry. For example, for map.put(k, v) there are two
                    // arguments, so the receiver is at size minus 3.
                    target = frame.getStack(frame.getStackSize() - 1 - Type.getArgumentTypes(call.desc).length);
                }
            }
            if (target == null) continue;
            // Trace the changed value back to the field it was read from.
            FieldInsnNode field = containerSource(target, frames, method, 0, own);
            boolean isStatic = field != null && field.getOpcode() == Opcodes.GETSTATIC;
            // Arrays are always reported, as are own-field collections. A static collection passes
            // only when concurrentStatic confirms it.
            if (field != null && !ignored.contains(field.owner + "." + field.name)
                    && (field.desc.startsWith("[") || !isStatic || !concurrentStatic(field))) {
                return (isStatic ? "static " : "own ")
                        + (field.desc.startsWith("[") ? "array " : "collection ")
                        + simple(field.owner) + "." + field.name;
            }
        }
        return null;
    }

    /** A container field on a class that is not vanilla or a library. */
    private static boolean sharedContainer(FieldInsnNode f) {
        return !isVanillaOrLibrary(f.owner.replace('/', '.')) && container(f.desc);
    }

    /** Arrays and non-concurrent java.util collections. */
    private static boolean container(String desc) {
        if (desc.startsWith("[")) return true;
        if (!desc.startsWith("Ljava/util/") || desc.startsWith("Ljava/util/concurrent/")) return false;
        String name = Type.getType(desc).getInternalName();
        return name.endsWith("Map") || name.endsWith("List") || name.endsWith("Set")
                || name.endsWith("Collection") || name.endsWith("Deque") || name.endsWith("Queue")
                || name.equals("java/util/BitSet");
    }

    /**
     * The container field a value was read from, followed back through local loads,
     * stores, casts and dups.
     */
    @Nullable
    private static FieldInsnNode containerSource(SourceValue value, Frame<SourceValue>[] frames,
            MethodNode method, int depth, Set<String> own) {
        // The cap also ends cycles through locals that are reassigned inside loops.
        if (depth > 8) return null; // bounds the recursion
        for (AbstractInsnNode source : value.insns) {
            if (source instanceof FieldInsnNode f) {
                // getfield counts only on the feature's own classes.
                if (f.getOpcode() == Opcodes.GETSTATIC && sharedContainer(f)
                        || f.getOpcode() == Opcodes.GETFIELD && own.contains(f.owner) && container(f.desc)) {
                    return f;
                }
                continue;
            }
            int index = method.instructions.indexOf(source);
            // Frames hold the state before each instruction, so the stack top here is the value
            // that the store, cast or dup consumed.
            Frame<SourceValue> before = index >= 0 ? frames[index] : null;
            if (before == null) continue;
            SourceValue next = null;
            if (source instanceof VarInsnNode load && source.getOpcode() == Opcodes.ALOAD) {
                // Parameters and `this` have no source instruction, so a container passed in as an
                // argument is not traced.
                next = before.getLocal(load.var);
            } else if (source.getOpcode() == Opcodes.ASTORE || source.getOpcode() == Opcodes.CHECKCAST
                    || source.getOpcode() == Opcodes.DUP) {
                next = before.getStack(before.getStackSize() - 1); // the value the instruction took
            }
            if (next != null) {
                FieldInsnNode f = containerSource(next, frames, method, depth + 1, own);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The method in this class or its superclasses up to vanilla or library code. */
    @Nullable
    private static MethodNode find(ClassNode owner, String name, String desc, ClassLoader loader,
            ClassNode[] declaring) {
        // Ends when a superclass cannot be read.
        for (ClassNode c = owner; c != null; c = node(c.superName, loader)) {
            for (MethodNode m : c.methods) {
                if (m.name.equals(name) && m.desc.equals(desc)) {
                    declaring[0] = c;
                    return m;
                }
            }
            // Stops before a vanilla or library superclass; its methods are not scanned.
            if (c.superName == null || isVanillaOrLibrary(c.superName.replace('/', '.'))) return null;
        }
        return null;
    }

    /** The game, the JDK and common libraries: code the scan does not walk into. */
    static boolean isVanillaOrLibrary(String name) {
        // Takes dotted names. Callers convert internal names with replace('/', '.').
        return name.startsWith("net.minecraft.") || name.startsWith("com.mojang.")
                || name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("jdk.") || name.startsWith("sun.")
                || name.startsWith("it.unimi.dsi.")
                || name.startsWith("com.google.")
                || name.startsWith("org.slf4j.")
                || name.startsWith("org.apache.")
                || name.startsWith("net.neoforged.") // game code, but outside net.minecraft
                || name.startsWith("net.fabricmc.")
                || name.startsWith("org.joml.");
    }

    /**
     * Takes internal names with slashes, unlike isVanillaOrLibrary.
     */
    private static boolean isJdk(String internal) {
        return internal.startsWith("java/") || internal.startsWith("javax/")
                || internal.startsWith("jdk/") || internal.startsWith("sun/");
    }

    private static String simple(String internal) {
        // With no slash, lastIndexOf gives -1 and the whole name is returned.
        return internal.substring(internal.lastIndexOf('/') + 1);
    }

    @Nullable
    private static ClassNode node(String internal, ClassLoader loader) {
        // Frames and debug info are not needed.
        ClassNode node = CLASSES.get().computeIfAbsent(internal, k -> {
            // A null loader means the bootstrap loader. The system loader is asked instead.
            ClassLoader l = loader != null ? loader : ClassLoader.getSystemClassLoader();
            try (InputStream in = l.getResourceAsStream(k + ".class")) {
                // computeIfAbsent does not store null, so MISSING is stored so that failed reads
                // are cached too.
                if (in == null) return MISSING;
                ClassNode cn = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(cn, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
                return cn;
            } catch (Exception e) {
                return MISSING;
            }
        });
        return node == MISSING ? null : node;
    }
}
