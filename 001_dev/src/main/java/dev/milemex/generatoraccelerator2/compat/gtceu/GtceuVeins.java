package dev.milemex.generatoraccelerator2.compat.gtceu;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Reads GregTech's {@code worldgen.oreVeins.removeVanillaLargeOreVeins} setting. GA2's vein hook
 * is registered for GregTech's ore vein mixin only when the setting can be found; otherwise the
 * hook stands down.
 */
public final class GtceuVeins {

	private GtceuVeins() {
	}

	private static final Logger LOGGER = Ga2Log.get("Compat");

	/** The reflection path to the setting; null until {@link #register()} finds it. */
	@Nullable
	private static volatile java.lang.reflect.Field[] path;

	/** Finds the setting and, if found, registers the veinRule hook for GregTech's mixin. */
	public static void register() {
		Class<?> holder = Reflect.type("com.gregtechceu.gtceu.config.ConfigHolder");
		if (holder == null) {
			return; // GregTech's config is not present
		}
		try {
			// Only public fields are looked up; a renamed or hidden field throws here and the hook
			// stands down.
			java.lang.reflect.Field instance = holder.getField("INSTANCE");
			java.lang.reflect.Field worldgen = holder.getField("worldgen");
			java.lang.reflect.Field oreVeins = worldgen.getType().getField("oreVeins");
			java.lang.reflect.Field remove = oreVeins.getType().getField("removeVanillaLargeOreVeins");
			// Published only once all four fields resolve, so removesVeins never sees a partial
			// path.
			path = new java.lang.reflect.Field[] { instance, worldgen, oreVeins, remove };
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOGGER.warn("GregTech's ore vein setting not found -> vein hook stands down for {}",
					GtceuMixins.ORE_VEINS, e);
			return;
		}
		// Registered only after the path is set; the early returns above leave the hook
		// unregistered.
		CompatAdapters.register("noise.veinRule", GtceuMixins.ORE_VEINS, () -> true);
	}

	/**
	 * True while GregTech removes vanilla's large ore veins. Throws when the setting can no longer
	 * be read.
	 */
	public static boolean removesVeins() {
		// Read once into a local so that one call uses a single snapshot of the path.
		java.lang.reflect.Field[] p = path;
		if (p == null) {
			return false;
		}
		try {
			Object holder = p[0].get(null);
			// A null at any step, for example a config not loaded yet, gives false instead of
			// throwing.
			Object worldgen = holder == null ? null : p[1].get(holder);
			Object veins = worldgen == null ? null : p[2].get(worldgen);
			return veins != null && p[3].getBoolean(veins);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("GregTech's ore vein setting became unreadable", e);
		}
	}
}
