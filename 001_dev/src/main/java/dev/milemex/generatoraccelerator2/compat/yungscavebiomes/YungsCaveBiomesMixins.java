/*
 * Names YUNG's Cave Biomes' frosted-caves aquifer mixin for GA2 and records whether FrostedCaves
 * has taken over its handler.
 */
package dev.milemex.generatoraccelerator2.compat.yungscavebiomes;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

public final class YungsCaveBiomesMixins {

	private YungsCaveBiomesMixins() {}

	public static final String MOD_ID = "yungscavebiomes";

	public static final String AQUIFER =
			"com.yungnickyoung.minecraft.yungscavebiomes.mixin.frosted_caves.AquiferMixin";
	/**
	 * Set only by FrostedCaves.register, after its handles are bound, and never cleared; volatile,
	 * so other threads see the update.
	 */
	private static volatile boolean frostedReplaced;

	public static boolean frostedReplaced() {
		return frostedReplaced;
	}

	static void replaceFrosted() {
		frostedReplaced = true;
	}

	public static final String AQUIFER_ORDER_KEPT = "aquifer.orderKept";
	/**
	 * Lists the noLavaAquifersInFrostedCaves handler under the aquifer.orderKept key, together
	 * with the note shown to users.
	 */
	public static final List<KnownMixins.Entry> ENTRIES = List.of(
			new KnownMixins.Entry(MOD_ID, AQUIFER_ORDER_KEPT, AQUIFER,
			Set.of("noLavaAquifersInFrostedCaves"),
			"Frosted Caves water still generates as normal. To keep it, GA2's " + "aquifer " +
					"speedup runs in a reduced mode."
	));
}
