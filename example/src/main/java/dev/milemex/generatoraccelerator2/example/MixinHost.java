package dev.milemex.generatoraccelerator2.example;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * The loader's class loader, as far as mixins go: the game's stand-ins, the mod and the libraries they use are
 * loaded again here, each class run through the real Mixin transformer (with MixinExtras) with the mixin configs
 * the metadata names, on the dedicated server's side. The services below are found by Mixin through
 * META-INF/services and loaded here, next to the Mixin library they serve.
 */
public final class MixinHost extends ClassLoader {

    /** Shared with the start: the JDK, the logging API and ASM (Mixin reads ASM's version from its jar's package). */
    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.slf4j.", "org.objectweb.");

    /** Loaded here as they are: Mixin and the libraries it runs on, which its transformer never sees. */
    private static final List<String> PLAIN = List.of("org.spongepowered.", "com.llamalad7.", "com.google.");

    /** The mixin configs applied, by resource name. */
    public final List<String> configs;

    /** Mixin's transformer, set by {@link Boot} as soon as it exists; classes loaded before are left as they are. */
    public BiFunction<String, byte[], byte[]> transformer;

    public MixinHost(List<String> configs) throws ReflectiveOperationException {
        // The parent loader supplies the shared classes and the class files that this host then
        // defines itself.
        super(MixinHost.class.getClassLoader());
        // Set before Boot runs, since Boot reads host.configs. Boot is loaded through this host,
        // so it and Mixin live here. It is called as a Runnable because its class here differs
        // from the parent's copy.
        this.configs = configs;
        ((Runnable) loadClass(Boot.class.getName()).getConstructor().newInstance()).run();
    }

    /** The class file of {@code name} (binary or internal name) as the class path holds it, or null. */
    public byte[] bytes(String name) {
        // Read as a resource of the parent, not as a class, so the host can define its own copy.
        // Dotted names become paths, and internal names pass through unchanged.
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            // An unreadable file counts as absent, and loadClass then throws
            // ClassNotFoundException.
            return null;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The host class itself comes from the parent, so the (MixinHost) casts in Boot and
        // Service match the host object.
        if (name.equals(MixinHost.class.getName())) return super.loadClass(name, resolve);
        // Shared prefixes are delegated so both sides use one copy, for example one String class
        // and one ASM.
        for (String shared : SHARED) if (name.startsWith(shared)) return super.loadClass(name, resolve);
        // The per-name lock lets each class be found or defined once. A second defineClass of the
        // same name would throw.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            byte[] bytes = bytes(name);
            // Until Boot sets the transformer, every class is loaded untransformed. Mixin and its
            // libraries always are.
            boolean plain = transformer == null;
            for (String lib : PLAIN) plain |= name.startsWith(lib);
            // The transformer is handed the bytes even when they are null, and a null result means
            // not found.
            if (!plain) bytes = transformer.apply(name, bytes);
            if (bytes == null) throw new ClassNotFoundException(name);
            c = defineClass(name, bytes, 0, bytes.length);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Starts Mixin in the host, hands its transformer to the host and adds the configs, as a loader does. */
    public static final class Boot implements Runnable {
        @Override
        public void run() {
            // Boot is loaded by the host in its constructor, so its class loader is the host.
            MixinHost host = (MixinHost) Boot.class.getClassLoader();
            // init runs before the side is set and before the factory is read, because offer
            // captures the factory during init.
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
            // The cast holds because the found service is this Service, whose offer stored the
            // factory.
            IMixinTransformer transformer = ((Service) MixinService.getService()).factory.createTransformer();
            // From here on, classes the host loads pass through Mixin. The name is passed as both
            // name and transformed name, so nothing is remapped.
            host.transformer = (name, bytes) -> transformer.transformClassBytes(name, name, bytes);
            // MixinExtras starts only after Mixin itself has started.
            com.llamalad7.mixinextras.MixinExtrasBootstrap.init();
            // Configs are added before the phase change below, which selects them.
            host.configs.forEach(Mixins::addConfiguration);
            try {
                // once its configs are in, the loader goes on to the default phase, where they are selected
                Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                phase.setAccessible(true);
                phase.invoke(null, MixinEnvironment.Phase.INIT);
                phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The Mixin service: classes and resources come from the host and the class path under it. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        /**
         * Service is loaded by the host as well, so its class loader is the host.
         */
        private final MixinHost host = (MixinHost) Service.class.getClassLoader();
        IMixinTransformerFactory factory;

        @Override public String getName() { return "GA2 start"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        /**
         * The highest class file level Mixin is told it may handle.
         */
        @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_22; }
        @Override public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }

        @Override
        public void offer(IMixinInternal internal) {
            // Keeps the transformer factory for Boot, and still hands every internal to the base
            // class.
            if (internal instanceof IMixinTransformerFactory f) factory = f;
            super.offer(internal);
        }

        @Override public URL[] getClassPath() { return new URL[0]; }
        /**
         * Classes resolve through the host, so they are transformed like any other.
         */
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, host); }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, host); }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, host); }
        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true, 0); }
        @Override public ClassNode getClassNode(String name, boolean transformers) throws ClassNotFoundException { return getClassNode(name, transformers, 0); }

        @Override
        public ClassNode getClassNode(String name, boolean transformers, int flags) throws ClassNotFoundException {
            // Class nodes come from the untransformed class files of the class path.
            byte[] bytes = host.bytes(name);
            if (bytes == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, flags);
            return node;
        }
    }

    /** Names {@link Service} to Mixin. */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override public String getName() { return "GA2 start"; }
        @Override public String getServiceClassName() { return Service.class.getName(); }
        @Override public void bootstrap() {}
    }

    /** Mixin's global properties, held in the host. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        record Key(String name) implements IPropertyKey {}

        /**
         * Keys are records and equal by name, so a new Key per resolve still finds the stored
         * value.
         */
        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(((Key) key).name(), fallback); }
        /**
         * Gives "null" when the name is missing and the fallback is null.
         */
        @Override public String getPropertyString(IPropertyKey key, String fallback) { return String.valueOf(values.getOrDefault(((Key) key).name(), fallback)); }
    }
}
