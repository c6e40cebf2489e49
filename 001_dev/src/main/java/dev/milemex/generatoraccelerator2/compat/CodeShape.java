package dev.milemex.generatoraccelerator2.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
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
import org.objectweb.asm.tree.ClassNode;

/**
 * The shape of other mods' code: a class read from its bytes, one of its methods, and a
 * fingerprint of that method's instructions to compare with the fingerprint of a known version.
 *
 * <p>It runs while mixins are applied, so a class is read as a resource and never loaded.
 */
public final class CodeShape {
    private CodeShape() {
    }

    /** What {@link #fingerprint} gives for no method; never equal to a fingerprint. */
    private static final String NONE = "none";

    /**
     * The class of this binary name ({@code a.b.C$D}) read from its bytes, or {@code null} when no
     * loader has them.
     */
    @Nullable
    public static ClassNode classNode(String binaryName) {
        // "a.b.C$D" becomes "a/b/C$D.class"; the nested class keeps its dollar, as its class file
        // name does.
        String resource = binaryName.replace('.', '/') + ".class";
        // GA2's loader first, then the context loader, as Coremods reads the original bytes.
        for (ClassLoader loader : new ClassLoader[]{
                CodeShape.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) {
            // The context loader can be null on some threads; a missing loader is skipped, not an
            // error.
            if (loader == null) {
                continue;
            }
            try (InputStream in = loader.getResourceAsStream(resource)) {
                if (in == null) {
                    continue;
                }
                ClassNode node = new ClassNode();
                // Frames never count in the fingerprint, so they are not read at all.
                new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_FRAMES);
                return node;
            } catch (IOException | RuntimeException e) {
                // unreadable bytes: try the next loader
            }
        }
        // Only after every loader lacked the bytes or failed to parse them.
        return null;
    }

    /** The method of that name and descriptor ({@code null}: any descriptor, the first), or {@code null}. */
    @Nullable
    public static MethodNode method(@Nullable ClassNode node, String name, @Nullable String desc) {
        if (node == null) {
            return null;
        }
        for (MethodNode m : node.methods) {
            // With a null desc, overloads are not told apart: the first one declared wins.
            if (m.name.equals(name) && (desc == null || m.desc.equals(desc))) {
                return m;
            }
        }
        return null;
    }

    /** The first method whose name starts with {@code prefix}, e.g. a mixin handler, or {@code null}. */
    @Nullable
    public static MethodNode methodStarting(@Nullable ClassNode node, String prefix) {
        if (node == null) {
            return null;
        }
        for (MethodNode m : node.methods) {
            if (m.name.startsWith(prefix)) {
                return m;
            }
        }
        return null;
    }

    /** Whether the class itself declares a method of that name. */
    public static boolean declares(@Nullable ClassNode node, String methodName) {
        return method(node, methodName, null) != null;
    }

    /**
     * 16 hex digits that stand for the method's code: its descriptor, its instructions with their
     * operands, jump targets and try blocks. Line numbers, frames and local variable names do not
     * count. For no method, a marker that equals no fingerprint.
     */
    public static String fingerprint(@Nullable MethodNode m) {
        if (m == null) {
            return NONE;
        }
        // Labels count by their order among the labels that are used.
        Set<LabelNode> used = new HashSet<>();
        // Labels only marking line numbers or local variable ranges are left out, so moving those
        // alone does not change the fingerprint.
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof JumpInsnNode j) {
                used.add(j.label);
            } else if (insn instanceof TableSwitchInsnNode t) {
                used.add(t.dflt);
                used.addAll(t.labels);
            } else if (insn instanceof LookupSwitchInsnNode l) {
                used.add(l.dflt);
                used.addAll(l.labels);
            }
        }
        for (TryCatchBlockNode t : m.tryCatchBlocks) {
            used.add(t.start);
            used.add(t.end);
            used.add(t.handler);
        }
        Map<LabelNode, Integer> labels = new HashMap<>();
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof LabelNode l && used.contains(l)) {
                // Numbered in instruction order: the first used label is L0, the next L1, and so
                // on.
                labels.put(l, labels.size());
            }
        }
        // The descriptor goes first, so two overloads with the same body still differ.
        StringBuilder sb = new StringBuilder(m.desc).append('\n');
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof LineNumberNode || insn instanceof FrameNode) {
                continue;
            }
            if (insn instanceof LabelNode l) {
                if (labels.containsKey(l)) {
                    sb.append('L').append(labels.get(l)).append('\n');
                }
                continue;
            }
            // Instructions without an operand case below fall to default and count by their opcode
            // alone.
            sb.append(insn.getOpcode());
            switch (insn) {
                case IntInsnNode i -> sb.append(' ').append(i.operand);
                case VarInsnNode v -> sb.append(' ').append(v.var);
                case TypeInsnNode t -> sb.append(' ').append(t.desc);
                case FieldInsnNode f -> sb.append(' ').append(f.owner).append('.').append(f.name).append(' ').append(f.desc);
                case MethodInsnNode mi -> sb.append(' ').append(mi.owner).append('.').append(mi.name).append(mi.desc);
                case InvokeDynamicInsnNode d -> {
                    sb.append(' ').append(d.name).append(d.desc).append(' ').append(handle(d.bsm));
                    for (Object arg : d.bsmArgs) {
                        sb.append(' ').append(arg instanceof Handle h ? handle(h) : String.valueOf(arg));
                    }
                }
                case JumpInsnNode j -> sb.append(" L").append(labels.get(j.label));
                // The constant's type name is included, so int 1, long 1 and the String "1" give
                // different lines.
                case LdcInsnNode c -> sb.append(' ').append(c.cst.getClass().getSimpleName()).append(':').append(c.cst);
                case IincInsnNode i -> sb.append(' ').append(i.var).append(' ').append(i.incr);
                case TableSwitchInsnNode t -> {
                    sb.append(' ').append(t.min).append(' ').append(t.max).append(" L").append(labels.get(t.dflt));
                    t.labels.forEach(l -> sb.append(" L").append(labels.get(l)));
                }
                case LookupSwitchInsnNode l -> {
                    sb.append(" L").append(labels.get(l.dflt));
                    for (int i = 0; i < l.keys.size(); i++) {
                        sb.append(' ').append(l.keys.get(i)).append(" L").append(labels.get(l.labels.get(i)));
                    }
                }
                case MultiANewArrayInsnNode a -> sb.append(' ').append(a.desc).append(' ').append(a.dims);
                default -> {
                }
            }
            sb.append('\n');
        }
        for (TryCatchBlockNode t : m.tryCatchBlocks) {
            sb.append("try L").append(labels.get(t.start)).append(" L").append(labels.get(t.end))
                    .append(" L").append(labels.get(t.handler)).append(' ').append(t.type).append('\n');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            // Only the first 8 of the 32 digest bytes, giving 16 hex digits.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            // every Java runtime has SHA-256
            throw new IllegalStateException(e);
        }
    }

    private static String handle(Handle h) {
        // The tag is included, so a static and a virtual handle to the same method differ.
        return h.getTag() + ":" + h.getOwner() + "." + h.getName() + h.getDesc();
    }
}
