package dev.milemex.generatoraccelerator2.compat.gtceu;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The <strong>GregTech: Community Edition</strong> mixins GA2 has looked at.
 */
public final class GtceuMixins {

	private GtceuMixins() {
	}

	/** GregTech: Community Edition's mod id. */
	public static final String MOD_ID = "gtceu";

	// The ore-vein mixin. GtceuVeins reads the GregTech setting that decides whether vanilla's
	// large ore veins are removed.
	public static final String ORE_VEINS = "com.gregtechceu.gtceu.core.mixins.OreVeinifierMixin";

	// hook: "noise.veinRule"
	public static final List<KnownMixins.Entry> ENTRIES = List.of(
			new KnownMixins.Entry(MOD_ID, "noise.veinRule", ORE_VEINS, Set.of("create"),
					"GregTech's setting for vanilla's large ore veins still applies. GA2 leaves the veins out"
							+ " when GregTech removes them."));
}
