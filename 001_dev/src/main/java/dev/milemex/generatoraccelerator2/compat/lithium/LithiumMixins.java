package dev.milemex.generatoraccelerator2.compat.lithium;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The <strong>Lithium</strong> mixins GA2 has looked at.
 */
public final class LithiumMixins {

	private LithiumMixins() {
	}

	/** Lithium's mod id. */
	public static final String MOD_ID = "lithium";

	/** Lithium's unlocked section block writer, listed under "state.sectionWriteUnlocked". */
	public static final String NO_LOCKING = "net.caffeinemc.mods.lithium.mixin.chunk.no_locking.LevelChunkSectionMixin";

	/** Lithium's {@code Biome.getTemperature} overwrite, listed under "gpu.surface". */
	public static final String TEMPERATURE = "net.caffeinemc.mods.lithium.mixin.world.temperature_cache.BiomeMixin";

	/** The member of every biome temperature entry: the overwritten {@code getTemperature}. */
	public static final Set<String> GET_TEMPERATURE = Set.of(KnownMixins.overwrite("getTemperature"));

	// hook: "state.sectionWriteUnlocked"
	// hook: "gpu.surface"
	public static final List<KnownMixins.Entry> ENTRIES = List.of(
			new KnownMixins.Entry(MOD_ID, "state.sectionWriteUnlocked", NO_LOCKING,
					Set.of("setBlockStateNoLocking"),
					"Lithium's faster block writes still work. GA2's own block writer makes the same call."),
			new KnownMixins.Entry(MOD_ID, "gpu.surface", TEMPERATURE,
					Set.of(KnownMixins.overwrite("getTemperature")),
					"Lithium's biome temperature change still works. It gives the same values, so GA2's GPU"
							+ " surface stays exact."));

	/** Registers every entry's hook as always on. */
	public static void register() {
		// Every entry is turned on unconditionally; no setting is read here.
		for (KnownMixins.Entry e : ENTRIES) {
			CompatAdapters.register(e.hook(), e.mixin(), () -> true);
		}
	}
}
