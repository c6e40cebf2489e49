package dev.milemex.generatoraccelerator2;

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
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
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
 * used), new fields and methods, and {@code @Inject} handlers at {@code HEAD} (cancellable) and at
 * {@code TAIL}. Nothing else of Mixin is done; a mixin using anything else is refused.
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
        if (!name.startsWith("net.minecraft.") && !name.startsWith("dev.milemex.") && !name.startsWith("com.mojang.")) {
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
                    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                        @Override
                        protected String getCommonSuperClass(String a, String b) {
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
                if (accessor != null) target.methods.add(accessor(target, m, (String) value(accessor, "value")));
            }
            return;
        }
        for (FieldNode f : mixin.fields) {
            if (!has(f.visibleAnnotations, SHADOW)) target.fields.add(f);
        }
        for (MethodNode m : mixin.methods) {
            if (m.name.equals("<init>") || has(m.visibleAnnotations, SHADOW)) continue;
            if (m.name.equals("<clinit>")) throw new UnsupportedOperationException("static initializer in " + mixin.name);
            for (AbstractInsnNode insn : m.instructions) retarget(insn, mixin.name, target.name);
            target.methods.add(m);
            AnnotationNode inject = m.visibleAnnotations == null ? null
                    : m.visibleAnnotations.stream().filter(a -> a.desc.equals(INJECT)).findFirst().orElse(null);
            if (inject != null) inject(target, m, inject);
        }
    }

    private static void retarget(AbstractInsnNode insn, String from, String to) {
        if (insn instanceof FieldInsnNode f && f.owner.equals(from)) f.owner = to;
        if (insn instanceof MethodInsnNode m && m.owner.equals(from)) m.owner = to;
        if (insn instanceof TypeInsnNode t && t.desc.equals(from)) t.desc = to;
        if (insn instanceof LdcInsnNode l && l.cst instanceof Type t && t.getInternalName().equals(from)) l.cst = Type.getObjectType(to);
        if (insn instanceof InvokeDynamicInsnNode d) {
            for (int i = 0; i < d.bsmArgs.length; i++) {
                if (d.bsmArgs[i] instanceof Handle h && h.getOwner().equals(from)) {
                    d.bsmArgs[i] = new Handle(h.getTag(), to, h.getName(), h.getDesc(), h.isInterface());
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
        String at = (String) value((AnnotationNode) ((List<?>) value(inject, "at")).get(0), "value");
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
                } else if (at.equals("TAIL")) {
                    AbstractInsnNode last = null;
                    for (AbstractInsnNode insn : m.instructions) {
                        if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) last = insn;
                    }
                    m.instructions.insertBefore(last, callback(target, m, handler, false));
                } else {
                    throw new UnsupportedOperationException("@At(\"" + at + "\") in " + handler.name);
                }
                m.maxLocals += 1;
            }
            if (found == 0) throw new IllegalStateException("no target " + spec + " for " + handler.name);
        }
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
        for (Type arg : Type.getArgumentTypes(m.desc)) {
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
