package dev.milemex.generatoraccelerator2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * The Mixin host's part, for tests: the game's stand-ins, the project's classes and the libraries they use are
 * loaded again in this class loader, and each class is run through the real Mixin transformer (sponge-mixin with
 * MixinExtras, started afresh in this loader) with only the mixins a test names, as a loader does in the game.
 * The service classes below are found by Mixin through META-INF/services in the test resources; they are loaded
 * in the host, next to the Mixin library they serve.
 */
public final class MixinTestHost extends ClassLoader {

    /**
     * Shared with the test: the JDK, the test runner, the logging API, LWJGL (natives load once) and ASM (Mixin
     * reads ASM's version from its jar's package).
     */
    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.junit.",
            "org.opentest4j.", "org.apiguardian.", "org.slf4j.", "org.lwjgl.", "org.objectweb.");

    /** Loaded here as they are: Mixin and the libraries it runs on, which its transformer never sees. */
    private static final List<String> PLAIN = List.of("org.spongepowered.", "com.llamalad7.", "com.google.");

    /** The plugin of the project's main mixin config. */
    public static final String PLUGIN = "dev.milemex.generatoraccelerator2.compat.Ga2MixinPlugin";

    /**
     * The mixin configs this host applies, by resource name: one per mixin package the test names, and (with no
     * text of their own) the mod's configs the test names.
     */
    public final Map<String, String> configs = new LinkedHashMap<>();

    /** Mixin's transformer, set by {@link Boot} as soon as it exists; classes loaded before are left as they are. */
    public BiFunction<String, byte[], byte[]> transformer;

    /**
     * A host that applies the named mixins (full class names, each in a package ending in {@code .mixin} or below
     * one), with the config plugin {@code plugin} (a class name) or none, as their own configs would; a name ending
     * in {@code .json} is one of the mod's mixin configs, applied as it ships.
     */
    public MixinTestHost(String plugin, String... mixins) throws ReflectiveOperationException {
        // The parent is the test's own loader. Shared classes and every class file's bytes come
        // from it.
        super(MixinTestHost.class.getClassLoader());
        Map<String, List<String>> lists = new LinkedHashMap<>();
        for (String mixin : mixins) {
            if (mixin.endsWith(".json")) {
                // A null text makes Service.getResourceAsStream fall through to the host's
                // resources, so the mod's own file is read as it ships.
                configs.put(mixin, null);
                continue;
            }
            // Each name must contain ".mixin.". The first occurrence splits it: "a.mixin.b.C"
            // gives package "a.mixin" and entry "b.C".
            int end = mixin.indexOf(".mixin.") + ".mixin".length();
            lists.computeIfAbsent(mixin.substring(0, end), k -> new ArrayList<>()).add('"' + mixin.substring(end + 1) + '"');
        }
        // One generated config per package, numbered by configs.size() at each put, so the names
        // never collide with each other or with .json keys. defaultRequire 1 makes an injector
        // that matches nothing fail. The Boot loaded next is defined while transformer is still
        // null, so it comes in untransformed.
        lists.forEach((pkg, list) -> configs.put("ga2-test-" + configs.size() + ".mixins.json",
                "{\"required\":true,\"minVersion\":\"0.8\",\"package\":\"" + pkg + "\",\"compatibilityLevel\":\"JAVA_21\","
                        + (plugin == null ? "" : "\"plugin\":\"" + plugin + "\",")
                        + "\"injectors\":{\"defaultRequire\":1},\"mixins\":[" + String.join(",", list) + "]}"));
        ((Runnable) loadClass(Boot.class.getName()).getConstructor().newInstance()).run();
    }

    /** Runs {@code body} (a Runnable of the test, with a public no-argument constructor) in a new host. */
    public static void run(Class<? extends Runnable> body, String plugin, String... mixins) throws ReflectiveOperationException {
        // make loads body in the host, so the body and everything it reaches go through the
        // transformer. The cast works because Runnable is a JDK class shared with the test.
        new MixinTestHost(plugin, mixins).<Runnable>make(body).run();
    }

    /**
     * {@link #run} with the stand-in loader's game directory (and so the config directory) in a new temporary folder,
     * for cases that write config files; the previous directory is put back afterwards.
     */
    public static void runInOwnGameDir(Class<? extends Runnable> body, String plugin, String... mixins) throws Exception {
        // Restored in finally even if run throws. A previous null is cleared rather than set,
        // since setProperty rejects null.
        String previous = System.getProperty("ga2.gameDir");
        System.setProperty("ga2.gameDir", java.nio.file.Files.createTempDirectory("ga2-host").toString());
        try {
            run(body, plugin, mixins);
        } finally {
            if (previous == null) System.clearProperty("ga2.gameDir");
            else System.setProperty("ga2.gameDir", previous);
        }
    }

    /**
     * Calls the static no-argument {@code method} of {@code scenario} as loaded in a new host and returns what it
     * returns (what it throws is thrown).
     */
    public static Object call(Class<?> scenario, String method, String plugin, String... mixins) throws Throwable {
        Method m = new MixinTestHost(plugin, mixins).loadClass(scenario.getName()).getDeclaredMethod(method);
        m.setAccessible(true);
        try {
            return m.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapped, so the caller sees the scenario's own exception rather than the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    /** A new instance of {@code impl} (no-argument constructor) as loaded in this host. */
    @SuppressWarnings("unchecked")
    public <T> T make(Class<? extends T> impl) throws ReflectiveOperationException {
        var ctor = loadClass(impl.getName()).getDeclaredConstructor();
        ctor.setAccessible(true);
        return (T) ctor.newInstance();
    }

    /** The class file of {@code name} (binary or internal name) as the class path holds it, or null. */
    public byte[] bytes(String name) {
        // Always the untransformed class file from the parent. A dotted or slashed name gives the
        // same path.
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The host class itself comes from the parent. Otherwise the casts in Boot and Service
        // would name a second MixinTestHost class, not the one that built this loader.
        if (name.equals(MixinTestHost.class.getName())) return super.loadClass(name, resolve);
        // Everything not shared is defined again here even though the parent has it, so each host
        // starts with fresh statics.
        for (String shared : SHARED) if (name.startsWith(shared)) return super.loadClass(name, resolve);
        // The lock and the findLoadedClass check keep two threads from defining the same class
        // twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            byte[] bytes = bytes(name);
            // Until Boot sets transformer, all classes are defined plain. Mixin and its libraries
            // stay plain afterwards too.
            boolean plain = transformer == null;
            for (String lib : PLAIN) plain |= name.startsWith(lib);
            if (!plain) bytes = transformer.apply(name, bytes);
            // Reached when neither the class path nor the transformer gave bytes.
            if (bytes == null) throw new ClassNotFoundException(name);
            c = defineClass(name, bytes, 0, bytes.length);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /**
     * Starts Mixin in the host and hands its transformer to the host, then adds the host's configs (their plugins
     * are loaded through the transformer, as in the game).
     */
    public static final class Boot implements Runnable {
        @Override
        public void run() {
            // Boot was loaded by the host, so its loader is the host.
            MixinTestHost host = (MixinTestHost) Boot.class.getClassLoader();
            MixinBootstrap.init();
            // factory was captured by Service.offer, which Mixin calls while it starts.
            IMixinTransformer transformer = ((Service) MixinService.getService()).factory.createTransformer();
            // The same name is passed as both the name and the transformed name, because no
            // remapping happens here.
            host.transformer = (name, bytes) -> transformer.transformClassBytes(name, name, bytes);
            com.llamalad7.mixinextras.MixinExtrasBootstrap.init();
            // Only the names are added. The generated text is served by
            // Service.getResourceAsStream.
            host.configs.keySet().forEach(Mixins::addConfiguration);
            try {
                // as a game loader does once its configs are in: on to the default phase, where they are selected
                Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                phase.setAccessible(true);
                // INIT first, then DEFAULT, in that order. gotoPhase is not public, hence the
                // reflection.
                phase.invoke(null, MixinEnvironment.Phase.INIT);
                phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The Mixin service of the host: classes and resources come from the host and the class path under it. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        /**
         * Service is loaded by the host, so its loader is the host.
         */
        private final MixinTestHost host = (MixinTestHost) Service.class.getClassLoader();
        IMixinTransformerFactory factory;

        @Override public String getName() { return "GA2 test host"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        /**
         * Must be at least JAVA_21, the level the generated configs ask for.
         */
        @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_22; }

        @Override
        public void offer(IMixinInternal internal) {
            // The factory is kept for Boot, and Mixin's own handling still runs through super.
            if (internal instanceof IMixinTransformerFactory f) factory = f;
            super.offer(internal);
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            String config = host.configs.get(name);
            // Generated text takes precedence. Null entries, the mod's own configs, fall through
            // to the host's resources.
            return config != null ? new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)) : host.getResourceAsStream(name);
        }

        @Override public URL[] getClassPath() { return new URL[0]; }
        /**
         * Classes Mixin asks for are loaded through the host, so they pass through its loadClass
         * and transformer.
         */
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, host); }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, host); }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, host); }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true, 0); }
        @Override public ClassNode getClassNode(String name, boolean transformers) throws ClassNotFoundException { return getClassNode(name, transformers, 0); }

        @Override
        public ClassNode getClassNode(String name, boolean transformers, int flags) throws ClassNotFoundException {
            // Mixin reads the untransformed bytes from the class path, not the classes already
            // defined in the host.
            byte[] bytes = host.bytes(name);
            if (bytes == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, flags);
            return node;
        }
    }

    /** Names {@link Service} to Mixin. */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override public String getName() { return "GA2 test host"; }
        @Override public String getServiceClassName() { return Service.class.getName(); }
        @Override public void bootstrap() {}
    }

    /** Mixin's global properties, held in the host. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        /**
         * A record, so two keys with the same name are equal.
         */
        public record Key(String name) implements IPropertyKey {}

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(((Key) key).name(), fallback); }
        /**
         * A missing key with a null fallback gives the string "null".
         */
        @Override public String getPropertyString(IPropertyKey key, String fallback) { return String.valueOf(values.getOrDefault(((Key) key).name(), fallback)); }
    }
}
