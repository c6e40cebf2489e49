package dev.milemex.generatoraccelerator2.mixin;

import dev.milemex.generatoraccelerator2.noise.FusedNoise;
import dev.milemex.generatoraccelerator2.noise.Ga2ImprovedNoise;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The Mixin host's part, for tests of code that makes its own noises: loads the Minecraft stand-ins and
 * the project's classes once more, with ImprovedNoise, PerlinNoise, NormalNoise and BlendedNoise
 * implementing the interfaces the project's mixins give them. Each {@code ga2$name()} reads the
 * stand-in's own field {@code name}; {@code ga2$perm()} expands {@code p} as ImprovedNoiseMixin does.
 */
public final class MixinHost extends ClassLoader {

    private static final Map<String, Class<?>> ADDED = Map.of(
        "net/minecraft/world/level/levelgen/synth/ImprovedNoise", Ga2ImprovedNoise.class,
        "net/minecraft/world/level/levelgen/synth/PerlinNoise", PerlinNoiseAccessor.class,
        "net/minecraft/world/level/levelgen/synth/NormalNoise", NormalNoiseAccessor.class,
        "net/minecraft/world/level/levelgen/synth/BlendedNoise", BlendedNoiseAccessor.class);

    /** For a broken host: accessor name to the field it reads instead. */
    private final Map<String, String> misread;

    public MixinHost(Map<String, String> misread) {
        super(MixinHost.class.getClassLoader());
        this.misread = misread;
    }

    /** A new instance of {@code impl} (no-argument constructor) as loaded in this host. */
    @SuppressWarnings("unchecked")
    public <T> T make(Class<? extends T> impl) throws ReflectiveOperationException {
        var ctor = loadClass(impl.getName()).getDeclaredConstructor();
        ctor.setAccessible(true);
        return (T) ctor.newInstance();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("net.minecraft.") && !name.startsWith("dev.milemex.generatoraccelerator2.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                String path = name.replace('.', '/');
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(path + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                Class<?> added = ADDED.get(path);
                if (added != null) {
                    bytes = implement(bytes, path, added);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            return c;
        }
    }

    private byte[] implement(byte[] bytes, String owner, Class<?> added) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                String[] all = Arrays.copyOf(interfaces, interfaces.length + 1);
                all[interfaces.length] = Type.getInternalName(added);
                super.visit(version, access, name, signature, superName, all);
            }

            @Override
            public void visitEnd() {
                for (Method m : added.getMethods()) {
                    String field = m.getName().substring("ga2$".length());
                    MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, m.getName(), Type.getMethodDescriptor(m), null, null);
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    if (field.equals("perm")) {
                        mv.visitFieldInsn(Opcodes.GETFIELD, owner, "p", "[B");
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(FusedNoise.class), "expand", "([B)[I", false);
                    } else {
                        mv.visitFieldInsn(Opcodes.GETFIELD, owner, misread.getOrDefault(field, field), Type.getDescriptor(m.getReturnType()));
                    }
                    mv.visitInsn(Type.getType(m.getReturnType()).getOpcode(Opcodes.IRETURN));
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
