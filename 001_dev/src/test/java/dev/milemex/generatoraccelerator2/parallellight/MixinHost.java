package dev.milemex.generatoraccelerator2.parallellight;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The part of the Mixin host a test needs where a stand-in class cannot be subclassed: the game's classes and the
 * project's (with the libraries they use) are loaded again in this loader, and each named {@code @Accessor}/{@code @Invoker} interface is made to
 * work as Mixin makes it at run time (its target class implements it, reading the named field or calling the named
 * method). Nothing else of Mixin is done.
 */
public final class MixinHost extends ClassLoader {

    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.junit.", "org.opentest4j.",
            "org.apiguardian.", "org.slf4j.", "org.lwjgl.");

    /** Target internal name to the accessor interfaces it implements. */
    private final Map<String, List<ClassNode>> accessors = new HashMap<>();

    /** Accessor interface internal name to its target, for the interfaces' static methods. */
    private final Map<String, String> targets = new HashMap<>();

    private MixinHost(ClassLoader parent, Class<?>... accessorInterfaces) throws IOException {
        super(parent);
        for (Class<?> type : accessorInterfaces) {
            ClassNode node = node(type.getName());
            String target = null;
            for (AnnotationNode a : annotations(node.visibleAnnotations, node.invisibleAnnotations)) {
                if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    target = ((List<Type>) a.values.get(a.values.indexOf("value") + 1)).get(0).getInternalName();
                }
            }
            accessors.computeIfAbsent(target, k -> new ArrayList<>()).add(node);
            targets.put(node.name, target);
        }
    }

    /** The accessor interfaces of the light engine, for tests of the light jobs. */
    public static final Class<?>[] LIGHT = {dev.milemex.generatoraccelerator2.parallellight.mixin.LightEngineAccessor.class,
            dev.milemex.generatoraccelerator2.parallellight.mixin.LayerLightSectionStorageAccessor.class,
            dev.milemex.generatoraccelerator2.parallellight.mixin.DataLayerStorageMapAccessor.class,
            dev.milemex.generatoraccelerator2.parallellight.mixin.SkyLightSectionStorageAccessor.class};

    /** Runs {@code caseClass} (a Runnable) loaded in a host that applies the given accessor interfaces. */
    public static void run(String caseClass, Class<?>... accessorInterfaces) throws Exception {
        MixinHost host = new MixinHost(MixinHost.class.getClassLoader(), accessorInterfaces);
        ((Runnable) host.loadClass(caseClass).getConstructor().newInstance()).run();
    }

    /**
     * {@link #run} with the stand-in loader's game directory (and so the config directory) in a new temporary folder,
     * for cases that write config files; the previous directory is put back afterwards.
     */
    public static void runInOwnGameDir(String caseClass, Class<?>... accessorInterfaces) throws Exception {
        String previous = System.getProperty("ga2.gameDir");
        System.setProperty("ga2.gameDir", java.nio.file.Files.createTempDirectory("ga2-host").toString());
        try {
            run(caseClass, accessorInterfaces);
        } finally {
            if (previous == null) System.clearProperty("ga2.gameDir");
            else System.setProperty("ga2.gameDir", previous);
        }
    }

    private ClassNode node(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The JDK and the test runner stay shared; the game's stand-ins, the project and its libraries are loaded here.
        for (String shared : SHARED) if (name.startsWith(shared)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            try {
                ClassNode node = node(name);
                if (node == null) return super.loadClass(name, resolve);
                for (ClassNode accessor : accessors.getOrDefault(node.name, List.of())) implement(node, accessor);
                if (targets.containsKey(node.name)) implementStatics(node, targets.get(node.name));
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                node.accept(writer);
                byte[] bytes = writer.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    /** Makes {@code target} implement {@code accessor}: each abstract method reads its field or calls its method. */
    private void implement(ClassNode target, ClassNode accessor) throws IOException {
        target.interfaces.add(accessor.name);
        for (MethodNode m : accessor.methods) {
            if ((m.access & Opcodes.ACC_STATIC) != 0) {
                // the static ones call the member from the interface: it is opened up, as Mixin's access transform does
                AnnotationNode a = annotation(m);
                if (a != null) open(target, member(a), a.desc.endsWith("/Accessor;"));
                continue;
            }
            AnnotationNode a = annotations(m.visibleAnnotations, m.invisibleAnnotations).stream()
                    .filter(x -> x.desc.endsWith("/Accessor;") || x.desc.endsWith("/Invoker;")).findFirst().orElse(null);
            if (a == null) continue;
            String member = (String) a.values.get(a.values.indexOf("value") + 1);
            Type type = Type.getMethodType(m.desc);
            MethodNode impl = new MethodNode(Opcodes.ACC_PUBLIC, m.name, m.desc, null, null);
            InsnList code = impl.instructions;
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            if (a.desc.endsWith("/Accessor;")) {
                FieldNode field = field(target.name, member);
                code.add(new FieldInsnNode(Opcodes.GETFIELD, owner(target.name, member), member, field.desc));
            } else {
                int slot = 1;
                for (Type arg : type.getArgumentTypes()) {
                    code.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                    slot += arg.getSize();
                }
                code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, target.name, member, method(target.name, member).desc, false));
            }
            if (type.getReturnType().getSort() >= Type.ARRAY) code.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getReturnType().getInternalName()));
            code.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
            target.methods.add(impl);
        }
    }

    private static AnnotationNode annotation(MethodNode m) {
        return annotations(m.visibleAnnotations, m.invisibleAnnotations).stream()
                .filter(x -> x.desc.endsWith("/Accessor;") || x.desc.endsWith("/Invoker;")).findFirst().orElse(null);
    }

    private static String member(AnnotationNode a) {
        return (String) a.values.get(a.values.indexOf("value") + 1);
    }

    private static int open(int access) {
        return access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
    }

    private static void open(ClassNode target, String member, boolean field) {
        if (field) {
            for (FieldNode f : target.fields) if (f.name.equals(member)) f.access = open(f.access);
        } else {
            for (MethodNode m : target.methods) if (m.name.equals(member)) m.access = open(m.access);
        }
    }

    /** The static accessor and invoker methods of an accessor interface: their bodies read the field or call the method. */
    private void implementStatics(ClassNode accessor, String target) throws IOException {
        for (MethodNode m : accessor.methods) {
            AnnotationNode a = annotation(m);
            if (a == null || (m.access & Opcodes.ACC_STATIC) == 0) continue;
            String member = member(a);
            Type type = Type.getMethodType(m.desc);
            InsnList code = new InsnList();
            if (a.desc.endsWith("/Accessor;")) {
                code.add(new FieldInsnNode(Opcodes.GETSTATIC, target, member, field(target, member).desc));
            } else {
                if (member.equals("<init>")) {
                    code.add(new TypeInsnNode(Opcodes.NEW, target));
                    code.add(new InsnNode(Opcodes.DUP));
                }
                int slot = 0;
                for (Type arg : type.getArgumentTypes()) {
                    code.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                    slot += arg.getSize();
                }
                code.add(member.equals("<init>")
                        ? new MethodInsnNode(Opcodes.INVOKESPECIAL, target, member,
                                Type.getMethodDescriptor(Type.VOID_TYPE, type.getArgumentTypes()), false)
                        : new MethodInsnNode(Opcodes.INVOKESTATIC, target, member, method(target, member).desc, false));
            }
            if (type.getReturnType().getSort() >= Type.ARRAY) code.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getReturnType().getInternalName()));
            code.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
            m.instructions = code;
            m.tryCatchBlocks.clear();
            m.localVariables = null;
        }
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    private FieldNode field(String owner, String name) throws IOException {
        for (String c = owner; c != null; ) {
            ClassNode node = node(c.replace('/', '.'));
            for (FieldNode f : node.fields) if (f.name.equals(name)) return f;
            c = node.superName;
        }
        throw new IllegalStateException("no field " + name + " in " + owner);
    }

    private String owner(String owner, String name) throws IOException {
        for (String c = owner; c != null; ) {
            ClassNode node = node(c.replace('/', '.'));
            for (FieldNode f : node.fields) if (f.name.equals(name)) return c;
            c = node.superName;
        }
        throw new IllegalStateException("no field " + name + " in " + owner);
    }

    private MethodNode method(String owner, String name) throws IOException {
        for (MethodNode m : node(owner.replace('/', '.')).methods) if (m.name.equals(name)) return m;
        throw new IllegalStateException("no method " + name + " in " + owner);
    }
}
