package dev.milemex.generatoraccelerator2.beardifier;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.dfc.runtime.DfcHooks;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleSupplier;

import net.minecraft.world.level.levelgen.Beardifier;

/**
 * Gates that route a {@code Beardifier.compute(FunctionContext)} call to the indexed fast path, the
 * chain-aware path ({@link BeardExtras#plan}, {@link BeardExtras#body}) or vanilla, plus sampled
 * verification of the fast path against vanilla.
 */
public final class BeardifierFastPath {
	private BeardifierFastPath() {
	}

	/** Diagnostic override; null = honor {@link DfcConfig#beardifierIndex()}. */
	public static volatile Boolean override;

	// Verify every Nth call against vanilla; 0 disables verification.
	private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.beardifier", 0);
	private static final AtomicLong SEEN = new AtomicLong();
	public static final AtomicLong VERIFIED = new AtomicLong();
	public static final AtomicLong DIFFERING = new AtomicLong();
	// Per-thread flag, set while a vanilla comparison sum runs.
	private static final ThreadLocal<boolean[]> VANILLA = ThreadLocal.withInitial(() -> new boolean[1]);

	/** The once-per-N sample, skipped while a vanilla sum is already running. */
	public static boolean sampleVerify() {
		// The counter advances only while sampling is on and no vanilla comparison is running, so
		// a comparison never samples itself.
		return VERIFY_EVERY > 0 && !VANILLA.get()[0] && SEEN.incrementAndGet() % VERIFY_EVERY == 0;
	}

	/** True while a vanilla comparison sum is running on this thread. */
	public static boolean runningVanilla() {
		// Without the VERIFY_EVERY check every call would create a thread-local for nothing when
		// verification is off.
		return VERIFY_EVERY > 0 && VANILLA.get()[0];
	}

	/** Run the vanilla sum with the flag set, so it can't start another verification. */
	public static double vanilla(DoubleSupplier compute) {
		boolean[] flag = VANILLA.get();
		// The flag is reset in finally, so an exception cannot leave this thread stuck in vanilla
		// mode.
		flag[0] = true;
		try {
			return compute.getAsDouble();
		} finally {
			flag[0] = false;
		}
	}

	/** Record a sampled comparison: a count, plus a bounded log on divergence. */
	public static void verified(double expected, double actual, Object where) {
		VERIFIED.incrementAndGet();
		// Bitwise comparison, so NaN and signed zeros count exactly.
		if (Double.doubleToRawLongBits(expected) != Double.doubleToRawLongBits(actual)
				&& DIFFERING.incrementAndGet() <= 10) {
			Ga2Log.get("Verify")
					.warn("beardifier mismatch at {}: expected {}, got {}", where, expected, actual);
		}
	}

	/**
	 * Gate for the chain-aware path: an exactly-vanilla {@link Beardifier}, the feature on, and
	 * recorded foreign steps that resolved into a runnable chain.
	 */
	public static boolean enabledWithExtras(Object beardifier) {
		// An exact class match excludes subclasses, whose compute may differ.
		if (beardifier.getClass() != Beardifier.class || !DfcHooks.enabled()) {
			return false;
		}
		Boolean forced = override;
		if (!(forced != null ? forced : DfcConfig.beardifierIndex())) {
			return false;
		}
		return MixinTargets.beardifierAllowed() && BeardExtras.present() && BeardExtras.ready();
	}

	/**
	 * Gate for the indexed fast path: an exactly-vanilla {@link Beardifier}, the feature on, and no
	 * foreign compute steps recorded.
	 */
	public static boolean enabledFor(Object beardifier) {
		if (beardifier.getClass() != Beardifier.class || !DfcHooks.enabled()) {
			return false;
		}
		Boolean forced = override;
		if (!(forced != null ? forced : DfcConfig.beardifierIndex())) {
			return false;
		}
		// The two gates are mutually exclusive through present(), so at most one path applies to a
		// call.
		return MixinTargets.beardifierAllowed() && !BeardExtras.present();
	}
}
