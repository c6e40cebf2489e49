package dev.milemex.generatoraccelerator2;

import dev.milemex.generatoraccelerator2.compat.LateOverwrites;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The game's and the project's classes loaded again, with the named mixins merged into their
 * targets as the Mixin host does at run time, for the kinds of member those mixins use: accessor
 * interfaces ({@code @Accessor("field")}), {@code @Shadow} fields and methods (the target's own are
 * used), new fields and methods, and {@code @Inject} handlers at {@code HEAD} (cancellable), {@code RETURN}
 * and {@code TAIL}; an optional ({@code require = 0}) injection at another point is left out;
 * static initializers; then the project's late overwrites ({@code LateOverwrites}) as its mixin plugin
 * installs them. Nothing else of Mixin is done; a mixin using anything else is refused.
 */
public final class MergedMixins extends ClassLoader {
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CALLBACK = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String RETURNABLE = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    /** Target internal name to the mixins merged into it. */
    private final Map<String, List<ClassNode>> mixins = new HashMap<>();

    private MergedMixins(String... mixinNames) {
        super(MergedMixins.class.getClassLoader());
        for (String name : mixinNames) {
            ClassNode mixin = node(name.replace('.', '/'));
            for (AnnotationNode a : mixin.invisibleAnnotations) {
                if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                for (int i = 0; i < a.values.size(); i += 2) {
                    if (a.values.get(i).equals("value")) {
                        for (Object target : (List<?>) a.values.get(i + 1)) {
                            mixins.computeIfAbsent(((Type) target).getInternalName(), k -> new ArrayList<>()).add(mixin);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the static no-argument {@code method} of {@code scenario}, loaded again with the game and
     * the project in a host with these mixins merged; returns what it returns.
     */
    public static Object run(Class<?> scenario, String method, String... mixinNames) throws Throwable {
        Method m = new MergedMixins(mixinNames).loadClass(scenario.getName()).getDeclaredMethod(method);
        m.setAccessible(true);
        try {
            return m.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("net.minecraft.") && !name.startsWith("dev.milemex.") && !name.startsWith("com.mojang.")
                && !name.startsWith("net.neoforged.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                String internal = name.replace('.', '/');
                byte[] bytes = bytes(internal);
                if (bytes == null) throw new ClassNotFoundException(name);
                List<ClassNode> merged = mixins.get(internal);
                if (merged != null) {
                    ClassNode target = node(internal);
                    for (ClassNode mixin : merged) merge(target, mixin);
                    // the mixin plugin's postApply: the listed late overwrites take the ga2$ bodies
                    for (ClassNode mixin : merged) {
                        LateOverwrites.install(target, LateOverwrites.methods(mixin.name.substring(mixin.name.lastIndexOf('/') + 1)));
                    }
                    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                        @Override
                        protected String getCommonSuperClass(String a, String b) {
                            List<String> supers = new ArrayList<>();
                            for (String c = a; c != null; c = superOf(c)) supers.add(c);
                            for (String c = b; c != null; c = superOf(c)) if (supers.contains(c)) return c;
                            return "java/lang/Object";
                        }
                    };
                    target.accept(writer);
                    bytes = writer.toByteArray();
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The superclass, read from the class file without loading the class; null for an interface or Object. */
    private String superOf(String internal) {
        byte[] bytes = bytes(internal);
        if (bytes == null) bytes = bytesOf(ClassLoader.getSystemResourceAsStream(internal + ".class"));
        ClassReader reader = new ClassReader(bytes);
        return (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? null : reader.getSuperName();
    }

    private static byte[] bytesOf(InputStream in) {
        try (in) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private byte[] bytes(String internal) {
        try (InputStream in = getResourceAsStream(internal + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ClassNode node(String internal) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(internal)).accept(node, 0);
        return node;
    }

    private static boolean has(List<AnnotationNode> annotations, String desc) {
        return annotations != null && annotations.stream().anyMatch(a -> a.desc.equals(desc));
    }

    private static Object value(AnnotationNode a, String key) {
        for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    private static void merge(ClassNode target, ClassNode mixin) {
        boolean isInterface = (mixin.access & Opcodes.ACC_INTERFACE) != 0;
        target.interfaces.addAll(isInterface ? List.of(mixin.name) : mixin.interfaces);
        if (isInterface) {
            for (MethodNode m : mixin.methods) {
                AnnotationNode accessor = m.visibleAnnotations == null ? null
                        : m.visibleAnnotations.stream().filter(a -> a.desc.equals(ACCESSOR)).findFirst().orElse(null);
                // An accessor of a field the stand-in does not hold is left out: calling it fails.
                if (accessor != null && target.fields.stream().anyMatch(f -> f.name.equals(value(accessor, "value")))) {
                    target.methods.add(accessor(target, m, (String) value(accessor, "value")));
                }
            }
            return;
        }
        // The mixin's own name in descriptors, owners, handles and frames becomes the target's.
        ClassNode renamed = new ClassNode();
        mixin.accept(new ClassRemapper(renamed, new SimpleRemapper(mixin.name, target.name)));
        mixin = renamed;
        for (FieldNode f : mixin.fields) {
            if (!has(f.visibleAnnotations, SHADOW)) target.fields.add(f);
        }
        for (MethodNode m : mixin.methods) {
            if (m.name.equals("<init>")) {
                initializers(target, mixin, m);
                continue;
            }
            if (has(m.visibleAnnotations, SHADOW)) continue;
            if (m.name.equals("<clinit>")) {
                staticInitializer(target, m);
                continue;
            }
            target.methods.add(m);
            AnnotationNode inject = m.visibleAnnotations == null ? null
                    : m.visibleAnnotations.stream().filter(a -> a.desc.equals(INJECT)).findFirst().orElse(null);
            if (inject != null) inject(target, m, inject);
        }
    }

    /** The mixin's static initializer runs at the start of the target's (or is the target's, if it has none). */
    private static void staticInitializer(ClassNode target, MethodNode clinit) {
        MethodNode own = target.methods.stream().filter(x -> x.name.equals("<clinit>")).findFirst().orElse(null);
        if (own == null) {
            target.methods.add(clinit);
            return;
        }
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode i : clinit.instructions) if (i instanceof LabelNode l) labels.put(l, new LabelNode());
        InsnList copy = new InsnList();
        LabelNode end = new LabelNode();
        for (AbstractInsnNode i : clinit.instructions) {
            if (i.getType() == AbstractInsnNode.FRAME || i.getType() == AbstractInsnNode.LINE) continue;
            // a return of the mixin's initializer goes on to the target's
            copy.add(i.getOpcode() == Opcodes.RETURN ? new JumpInsnNode(Opcodes.GOTO, end) : i.clone(labels));
        }
        copy.add(end);
        own.instructions.insert(copy);
    }

    /** The mixin's field initializers (its constructor after the super call) run in each target constructor after its own super call. */
    private static void initializers(ClassNode target, ClassNode mixin, MethodNode init) {
        AbstractInsnNode start = null;
        for (AbstractInsnNode insn : init.instructions) {
            if (insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals(mixin.superName)) {
                start = insn;
                break;
            }
        }
        for (MethodNode m : target.methods) {
            if (!m.name.equals("<init>")) continue;
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals(target.superName)
                        && call.getOpcode() == Opcodes.INVOKESPECIAL) {
                    Map<LabelNode, LabelNode> labels = new HashMap<>();
                    for (AbstractInsnNode i : init.instructions) if (i instanceof LabelNode l) labels.put(l, new LabelNode());
                    InsnList copy = new InsnList();
                    for (AbstractInsnNode i = start.getNext(); i != null; i = i.getNext()) {
                        if (i.getOpcode() == Opcodes.RETURN || i.getType() == AbstractInsnNode.FRAME
                                || i.getType() == AbstractInsnNode.LINE) continue;
                        copy.add(i.clone(labels));
                    }
                    m.instructions.insert(insn, copy);
                    break;
                }
            }
        }
    }

    private static MethodNode accessor(ClassNode target, MethodNode m, String field) {
        FieldNode held = target.fields.stream().filter(x -> x.name.equals(field)).findFirst().orElseThrow();
        MethodNode impl = new MethodNode(Opcodes.ACC_PUBLIC, m.name, m.desc, null, null);
        impl.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        if (Type.getReturnType(m.desc) == Type.VOID_TYPE) {
            impl.instructions.add(new VarInsnNode(Type.getArgumentTypes(m.desc)[0].getOpcode(Opcodes.ILOAD), 1));
            impl.instructions.add(new FieldInsnNode(Opcodes.PUTFIELD, target.name, field, held.desc));
            impl.instructions.add(new InsnNode(Opcodes.RETURN));
        } else {
            impl.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, target.name, field, held.desc));
            impl.instructions.add(new InsnNode(Type.getReturnType(m.desc).getOpcode(Opcodes.IRETURN)));
        }
        return impl;
    }

    /** Calls {@code handler} at the head or before each return of the methods it names. */
    private static void inject(ClassNode target, MethodNode handler, AnnotationNode inject) {
        Object ats = value(inject, "at");
        String at = (String) value((AnnotationNode) (ats instanceof List<?> list ? list.get(0) : ats), "value");
        boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
        for (Object spec : (List<?>) value(inject, "method")) {
            String name = (String) spec;
            String desc = name.contains("(") ? name.substring(name.indexOf('(')) : null;
            if (desc != null) name = name.substring(0, name.indexOf('('));
            int found = 0;
            for (MethodNode m : target.methods) {
                if (!m.name.equals(name) || desc != null && !m.desc.equals(desc) || m == handler) continue;
                found++;
                if (at.equals("HEAD") && !name.equals("<init>")) {
                    m.instructions.insert(callback(target, m, handler, cancellable));
                } else if (at.equals("RETURN")) {
                    List<AbstractInsnNode> returns = new ArrayList<>();
                    for (AbstractInsnNode insn : m.instructions) {
                        if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) returns.add(insn);
                    }
                    for (AbstractInsnNode insn : returns) m.instructions.insertBefore(insn, returning(target, m, handler));
                } else if (at.equals("TAIL")) {
                    AbstractInsnNode last = null;
                    for (AbstractInsnNode insn : m.instructions) {
                        if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) last = insn;
                    }
                    m.instructions.insertBefore(last, callback(target, m, handler, false));
                } else if (Integer.valueOf(0).equals(value(inject, "require"))) {
                    // An optional injection that finds no point to go in is left out, as Mixin does.
                    continue;
                } else {
                    throw new UnsupportedOperationException("@At(\"" + at + "\") in " + handler.name);
                }
                m.maxLocals += 1;
            }
            if (found == 0) throw new IllegalStateException("no target " + spec + " for " + handler.name);
        }
    }

    /** Before a return: the handler gets the value being returned, which is then returned. */
    private static InsnList returning(ClassNode target, MethodNode m, MethodNode handler) {
        Type returns = Type.getReturnType(m.desc);
        if (returns == Type.VOID_TYPE) return callback(target, m, handler, false);
        int value = m.maxLocals, slot = value + 2;
        InsnList call = new InsnList();
        call.add(new VarInsnNode(returns.getOpcode(Opcodes.ISTORE), value));
        call.add(new TypeInsnNode(Opcodes.NEW, RETURNABLE));
        call.add(new InsnNode(Opcodes.DUP));
        call.add(new LdcInsnNode(m.name));
        call.add(new InsnNode(Opcodes.ICONST_0));
        call.add(new VarInsnNode(returns.getOpcode(Opcodes.ILOAD), value));
        boolean object = returns.getSort() == Type.OBJECT || returns.getSort() == Type.ARRAY;
        call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, RETURNABLE, "<init>",
                "(Ljava/lang/String;Z" + (object ? "Ljava/lang/Object;" : returns.getDescriptor()) + ")V", false));
        call.add(new VarInsnNode(Opcodes.ASTORE, slot));
        if ((handler.access & Opcodes.ACC_STATIC) == 0) call.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int local = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        // A handler takes the target's arguments before its callback, or only the callback.
        for (Type arg : Type.getArgumentTypes(handler.desc).length > 1 ? Type.getArgumentTypes(m.desc) : new Type[0]) {
            call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), local));
            local += arg.getSize();
        }
        call.add(new VarInsnNode(Opcodes.ALOAD, slot));
        call.add(new MethodInsnNode((handler.access & Opcodes.ACC_STATIC) != 0 ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                target.name, handler.name, handler.desc, false));
        call.add(new VarInsnNode(returns.getOpcode(Opcodes.ILOAD), value));
        m.maxLocals += 3;
        return call;
    }

    private static InsnList callback(ClassNode target, MethodNode m, MethodNode handler, boolean cancellable) {
        Type returns = Type.getReturnType(m.desc);
        String info = returns == Type.VOID_TYPE ? CALLBACK : RETURNABLE;
        int slot = m.maxLocals;
        InsnList call = new InsnList();
        call.add(new TypeInsnNode(Opcodes.NEW, info));
        call.add(new InsnNode(Opcodes.DUP));
        call.add(new LdcInsnNode(m.name));
        call.add(new InsnNode(cancellable ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Z)V", false));
        call.add(new VarInsnNode(Opcodes.ASTORE, slot));
        boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        if (!isStatic) call.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int local = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        // A handler takes the target's arguments before its callback, or only the callback.
        for (Type arg : Type.getArgumentTypes(handler.desc).length > 1 ? Type.getArgumentTypes(m.desc) : new Type[0]) {
            call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), local));
            local += arg.getSize();
        }
        call.add(new VarInsnNode(Opcodes.ALOAD, slot));
        call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, target.name, handler.name, handler.desc, false));
        if (cancellable) {
            LabelNode go = new LabelNode();
            call.add(new VarInsnNode(Opcodes.ALOAD, slot));
            call.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CALLBACK, "isCancelled", "()Z", false));
            call.add(new JumpInsnNode(Opcodes.IFEQ, go));
            if (returns == Type.VOID_TYPE) {
                call.add(new InsnNode(Opcodes.RETURN));
            } else {
                call.add(new VarInsnNode(Opcodes.ALOAD, slot));
                if (returns.getSort() == Type.OBJECT || returns.getSort() == Type.ARRAY) {
                    call.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, RETURNABLE, "getReturnValue", "()Ljava/lang/Object;", false));
                    call.add(new TypeInsnNode(Opcodes.CHECKCAST, returns.getInternalName()));
                } else {
                    call.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, RETURNABLE, "getReturnValue" + returns.getDescriptor(),
                            "()" + returns.getDescriptor(), false));
                }
                call.add(new InsnNode(returns.getOpcode(Opcodes.IRETURN)));
            }
            call.add(go);
        }
        return call;
    }
}
