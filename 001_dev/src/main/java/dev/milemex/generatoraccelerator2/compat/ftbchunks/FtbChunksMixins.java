package dev.milemex.generatoraccelerator2.compat.ftbchunks;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The <strong>FTB Chunks</strong> mixins GA2 has looked at.
 */
public final class FtbChunksMixins {

	private FtbChunksMixins() {
	}

	/** FTB Chunks' mod id. */
	public static final String MOD_ID = "ftbchunks";

	/** FTB Chunks' fluid spread mixin, listed under the "fluids.postProcess" hook. */
	public static final String FLUID_SPREAD = "dev.ftb.mods.ftbchunks.core.mixin.FlowingFluidMixin";

	/**
	 * Each entry names the mod, the GA2 hook, the mixin class and its handler, then says what
	 * still works with both mods loaded.
	 */
	public static final List<KnownMixins.Entry> ENTRIES = List.of(
			new KnownMixins.Entry(MOD_ID, "fluids.postProcess", FLUID_SPREAD, Set.of("onGetSpread"),
					"FTB Chunks still keeps water from flowing into protected chunks. The water GA2 leaves"
							+ " alone cannot flow anywhere anyway."));
}
