package dev.milemex.generatoraccelerator2.gpu.cl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads an OpenCL binding in one of two ways:
 * <ol>
 *   <li><b>The game's own LWJGL.</b> When {@code org.lwjgl.system.MemoryUtil} is
 *       visible, the bundled {@code lwjgl-opencl} jar is loaded in an isolated loader
 *       that resolves the remaining {@code org.lwjgl.*} classes against the game's
 *       LWJGL loader.</li>
 *   <li><b>A bundled LWJGL 3.3.3:</b> the {@code lwjgl-opencl}, {@code lwjgl} and
 *       platform natives jars are extracted to the library folder and loaded in an
 *       isolated loader. If no natives exist for the platform an
 *       {@link IllegalStateException} is thrown.</li>
 * </ol>
 * <p>{@code -Dgeneratoraccelerator2.gpu.bundledLwjgl=true} skips the first way and
 * always uses the bundled LWJGL.</p>
 */
public final class ClLoader {
    /** The LWJGL version of the bundled jars. */
    public static final String LWJGL_VERSION = "3.3.3";

    private static final String IMPL = "dev.milemex.generatoraccelerator2.gpu.cl.lwjgl.LwjglCl";
    private static final String IMPL_PACKAGE =
            "dev.milemex.generatoraccelerator2.gpu.cl.lwjgl.";
    private static final String GA2_PACKAGE = "dev.milemex.generatoraccelerator2.";
    private static final String BUNDLE = "META-INF/ga2-gpu/";

    private ClLoader() {}

    /** A loaded CL binding and where it came from (for the log line). */
    public record Loaded(ClApi api, String description) {}

    public static Loaded load(Path libDir) throws Exception {
        ClassLoader ga2 = ClLoader.class.getClassLoader();
        ClassLoader core = gameCore(ga2);
        List<URL> urls = new ArrayList<>();
        // The OpenCL jar is needed on both paths; only the core and natives jars depend on which
        // LWJGL is used.
        urls.add(extract(libDir, "lwjgl-opencl-" + LWJGL_VERSION + ".jar").toUri().toURL());
        String how;
        if (core != null && !Boolean.getBoolean("generatoraccelerator2.gpu.bundledLwjgl")) {
            how = "the game's LWJGL " + coreVersion(core);
        } else {
            // Clearing core makes BindingLoader take every org.lwjgl class from the bundled jars,
            // including when the property forces the bundled path while a game LWJGL is visible.
            core = null;
            String natives = nativesClassifier();
            if (natives == null) {
                throw new IllegalStateException("no LWJGL natives bundled for "
                        + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
            }
            urls.add(extract(libDir, "lwjgl-" + LWJGL_VERSION + ".jar").toUri().toURL());
            urls.add(extract(libDir, "lwjgl-" + LWJGL_VERSION + "-" + natives + ".jar").toUri().toURL());
            how = "the bundled LWJGL " + LWJGL_VERSION + " (" + natives + ")";
        }
        BindingLoader loader = new BindingLoader(urls.toArray(URL[]::new), ga2, core);
        Class<?> impl = loader.loadClass(IMPL);
        // Any failure in the constructor propagates to the caller.
        ClApi api = (ClApi) impl.getConstructor().newInstance();
        return new Loaded(api, "OpenCL through " + how);
    }

    /**
     * The defining loader of the game's LWJGL core, or {@code null} when no LWJGL is
     * visible: a null core means the bundled path, not an exception.
     */
    private static ClassLoader gameCore(ClassLoader ga2) {
        try {
            // Passing false does not initialise MemoryUtil; the class is only probed to find its
            // defining loader.
            return Class.forName("org.lwjgl.system.MemoryUtil", false, ga2).getClassLoader();
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static String coreVersion(ClassLoader core) {
        try {
            return (String) Class.forName("org.lwjgl.Version", true, core)
                    .getMethod("getVersion").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            // The version is only used in the log line, so any failure falls back to a
            // placeholder.
            return "(unknown version)";
        }
    }

    /** The Maven classifier of the running JVM's natives, or {@code null} if unsupported. */
    static String nativesClassifier() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Both spellings map to one flag, since JVMs report aarch64 or arm64 for the same CPU.
        boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        if (os.contains("win")) {
            return arm64 ? "natives-windows-arm64" : x64 ? "natives-windows" : null;
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return arm64 ? "natives-macos-arm64" : x64 ? "natives-macos" : null;
        }
        if (os.contains("linux")) {
            // Linux gets a classifier only on x64; on any other arch null is returned and the
            // caller throws.
            return x64 ? "natives-linux" : null;
        }
        return null;
    }

    /**
     * The command line of a separate JVM that runs
     * {@code dev.milemex.generatoraccelerator2.gpu.cl.lwjgl.BuildWorker}.
     * <p>The bundled LWJGL and OpenCL jars, the platform's native libraries and the
     * worker class are extracted under {@code libDir} first.</p>
     */
    public static List<String> workerCommand(Path libDir) throws IOException {
        String natives = nativesClassifier();
        if (natives == null) {
            throw new IOException("no LWJGL natives bundled for "
                    + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        }
        Path opencl = extract(libDir, "lwjgl-opencl-" + LWJGL_VERSION + ".jar");
        Path core = extract(libDir, "lwjgl-" + LWJGL_VERSION + ".jar");
        Path nativeDir = libDir.resolve(natives);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(
                extract(libDir, "lwjgl-" + LWJGL_VERSION + "-" + natives + ".jar")))) {
            ZipEntry e;
            // Each readAllBytes reads only the current entry, up to the next header.
            while ((e = zip.getNextEntry()) != null) {
                String n = e.getName();
                if (!e.isDirectory() && (n.endsWith(".dll") || n.endsWith(".so") || n.endsWith(".dylib"))) {
                    // Only the file name is kept, so natives from any folder in the jar land flat
                    // in nativeDir, where org.lwjgl.librarypath points; a later entry with the
                    // same name overwrites an earlier one.
                    writeOnce(nativeDir, n.substring(n.lastIndexOf('/') + 1), zip.readAllBytes());
                }
            }
        }
        String worker = "dev.milemex.generatoraccelerator2.gpu.cl.lwjgl.BuildWorker";
        String path = worker.replace('.', '/') + ".class";
        // The worker class is written under its package path in this folder, so the folder can be
        // the first classpath entry.
        Path classes = libDir.resolve("worker");
        try (InputStream in = ClLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("GA2's jar has no " + path);
            }
            Path file = classes.resolve(path);
            writeOnce(file.getParent(), file.getFileName().toString(), in.readAllBytes());
        }
        // On Windows the worker runs under javaw.exe, which has no console.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        Path jvm = Path.of(System.getProperty("java.home"), "bin", windows ? "javaw.exe" : "java");
        // The worker classpath holds only the extracted class, the LWJGL core and OpenCL jars; the
        // natives are found through org.lwjgl.librarypath, not the classpath.
        String cp = String.join(File.pathSeparator, classes.toString(), core.toString(), opencl.toString());
        // IgnoreUnrecognizedVMOptions lets the worker still start on a JVM that rejects one of the
        // tuning flags.
        return List.of(jvm.toString(),
                "-XX:+IgnoreUnrecognizedVMOptions",
                // A small heap, serial GC and C1-only JIT keep the worker light.
                "-Xmx64m", "-XX:+UseSerialGC", "-XX:TieredStopAtLevel=1",
                "-Djava.awt.headless=true",
                "-Dorg.lwjgl.librarypath=" + nativeDir,
                "-cp", cp, worker);
    }

    /** Copy a bundled entry into the library dir unless an identical copy is already there. */
    private static Path extract(Path dir, String name) throws IOException {
        byte[] bytes;
        try (InputStream in = ClLoader.class.getClassLoader().getResourceAsStream(BUNDLE + name)) {
            if (in == null) {
                throw new IOException("GA2's jar has no " + BUNDLE + name);
            }
            bytes = in.readAllBytes();
        }
        return writeOnce(dir, name, bytes);
    }

    /** Write {@code bytes} atomically, skipping when the target already matches. */
    private static Path writeOnce(Path dir, String name, byte[] bytes) throws IOException {
        Path out = dir.resolve(name);
        // The size check comes first, so a file of another length is never read whole.
        if (Files.isRegularFile(out) && Files.size(out) == bytes.length
                && Arrays.equals(Files.readAllBytes(out), bytes)) {
            return out;
        }
        Files.createDirectories(dir);
        // The temp file sits in the target dir, on the same file system, which the atomic move
        // needs; the name is its prefix.
        Path tmp = Files.createTempFile(dir, name, ".tmp");
        Files.write(tmp, bytes);
        // If the move fails but a target file exists, that file is kept.
        try {
            // An atomic move means no other process reading the library dir ever sees a
            // half-written file.
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            if (!Files.isRegularFile(out)) {
                throw e;
            }
        }
        return out;
    }

    /**
     * Defines the GA2 binding classes itself from GA2's jar and loads
     * {@code org.lwjgl.opencl.*} from its own jars. Other {@code org.lwjgl.*} classes
     * come from the game's LWJGL loader when there is one, otherwise from the bundled
     * jars. Other GA2 classes come from GA2's loader; everything else from the
     * platform loader, falling back to GA2's loader.
     */
    private static final class BindingLoader extends URLClassLoader {
        private final ClassLoader ga2;
        private final ClassLoader core;

        static {
            // Loading locks are per class name, as getClassLoadingLock in loadClass relies on, so
            // threads can load different classes at once.
            ClassLoader.registerAsParallelCapable();
        }

        BindingLoader(URL[] urls, ClassLoader ga2, ClassLoader core) {
            // Parent = platform loader, so nothing is picked up from the application
            // classpath by accident.
            super("ga2-gpu-binding", urls, ClassLoader.getPlatformClassLoader());
            this.ga2 = ga2;
            this.core = core;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve)
                throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                if (found == null) {
                    // Defining the binding classes here, not delegating to GA2's loader, makes
                    // their references to org.lwjgl.opencl and org.lwjgl resolve through this
                    // loader, so they link against these jars and the chosen LWJGL core.
                    if (name.startsWith(IMPL_PACKAGE)) {
                        found = defineFromGa2(name);
                    } else if (name.startsWith("org.lwjgl.opencl.")) {
                        found = findClass(name);
                    } else if (name.startsWith("org.lwjgl.")) {
                        // The LWJGL core: the game's loader if present, else the bundled jar.
                        found = core != null ? core.loadClass(name) : findClass(name);
                    } else if (name.startsWith(GA2_PACKAGE)) {
                        // Other GA2 classes, ClApi among them, must be the same Class objects GA2
                        // already uses, or the cast of the new instance to ClApi in load would
                        // fail.
                        found = ga2.loadClass(name);
                    } else {
                        try {
                            // The platform parent supplies java.* and other platform classes;
                            // anything it lacks is looked up through GA2's loader.
                            found = getParent().loadClass(name);
                        } catch (ClassNotFoundException e) {
                            found = ga2.loadClass(name);
                        }
                    }
                }
                // A class already loaded by this loader is resolved here as well when asked, not
                // only a new one.
                if (resolve) {
                    resolveClass(found);
                }
                return found;
            }
        }

        private Class<?> defineFromGa2(String name) throws ClassNotFoundException {
            String path = name.replace('.', '/') + ".class";
            try (InputStream in = ga2.getResourceAsStream(path)) {
                if (in == null) {
                    throw new ClassNotFoundException(name + " (no " + path + " in GA2's jar)");
                }
                byte[] b = in.readAllBytes();
                return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
