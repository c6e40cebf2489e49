package dev.milemex.generatoraccelerator2.surface;

import dev.milemex.generatoraccelerator2.chunkio.StepVerify;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * Call-site facade for the surface fast path: the thread-local vanilla override, the hook gates
 * and the counters.
 */
public final class SurfaceHooks {
  private SurfaceHooks() { }

  private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);
  private static final AtomicInteger OVERRIDES = new AtomicInteger();

  /**
   * Gates enabled(): the fast path runs only while this hook is allowed.
   */
  private static final HookTargets.Hook BUILD = HookTargets.hook("surface.buildSurface");

  private static final HookTargets.Hook BIOME_ZOOM = HookTargets.hook("surface.biomeZoom");

  /**
   * Counters are LongAdder so generator threads can bump them without contending on one field.
   */
  public static final LongAdder CHUNKS_FAST = new LongAdder();
  public static final LongAdder CHUNKS_VANILLA = new LongAdder();
  public static final LongAdder CHUNKS_OPAQUE = new LongAdder();
  public static final LongAdder CHUNKS_HOOKED = new LongAdder();
  public static final LongAdder TOP_MATERIAL_FAST = new LongAdder();
  /** Sections answered by a bulk fill. */
  public static final LongAdder SECTIONS_BULK = new LongAdder();
  public static final LongAdder COLUMNS_DEEP = new LongAdder();

  public static final StepVerify VERIFY = new StepVerify("surface");

  /** True while the current thread runs inside {@link #runVanilla(Runnable)}. */
  private static boolean overridden() {
    // The counter is read first so the common case skips the ThreadLocal lookup.
    return OVERRIDES.get() != 0 && DISABLED.get();
  }

  /** The fast-path flag: not overridden, enabled in the config and the build hook allowed. */
  public static boolean enabled() {
    return !overridden() && SurfaceConfig.enabled() && BUILD.allowed();
  }

  /** True while the biome zoom hook is unchanged. */
  public static boolean zoomAllowed() {
    return BIOME_ZOOM.unchanged();
  }

  /** Runs {@code r} with the fast path disabled on the current thread. */
  public static void runVanilla(Runnable r) {
    // The counter goes up before the flag is set, so a thread that sees the flag also sees a
    // non-zero counter; any thread may pay one ThreadLocal lookup while another overrides.
    OVERRIDES.incrementAndGet();
    // The previous value is restored rather than cleared, so nested calls keep the outer override
    // in force.
    boolean prev = DISABLED.get();
    DISABLED.set(Boolean.TRUE);
    try {
      r.run();
    } finally {
      DISABLED.set(prev);
      OVERRIDES.decrementAndGet();
    }
  }
}
