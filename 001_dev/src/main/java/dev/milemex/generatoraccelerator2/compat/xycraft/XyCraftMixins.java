/*
 * Describes XyCraft's freeze mixin to GA2 and checks that its code has the expected shape. ENTRIES
 * ties the mixin's shouldFreeze and shouldSnow methods to the climate compat key, with a note
 * shown to users. codeKnown fingerprints the two handler methods, whose names start with the
 * xycraft$ prefix, and accepts them only when both match the stored values.
 */
package dev.milemex.generatoraccelerator2.compat.xycraft;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CodeShape;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

public final class XyCraftMixins {

	private XyCraftMixins() {}

	private static final Logger LOGGER = Ga2Log.get("Compat");

	public static final String MOD_ID = "xycraft_machines";

	public static final String SHOULD_FREEZE =
			"tv.soaryn.xycraft.machines.mixins.ShouldFreezeMixin";
	public static final List<KnownMixins.Entry> ENTRIES = List.of(
			new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("climate"), SHOULD_FREEZE,
			Set.of("shouldFreeze", "shouldSnow"),
			"XyCraft's heaters still keep water and snow from freezing around them. "
					+ "GA2 only skips the checks where nothing freezes."
	));

	/**
	 * Expected fingerprints of the two handler methods, compared in codeKnown with
	 * CodeShape.fingerprint output.
	 */
	private static final String FREEZE = "42f6be9fbcf437ed";
	private static final String SNOW = "e659618f55690fa9";

	public static boolean codeKnown() {
		ClassNode node = CodeShape.classNode(SHOULD_FREEZE);
		String freeze = CodeShape.fingerprint(CodeShape.methodStarting(node, "xycraft$" +
				"shouldFreeze"));
		String snow = CodeShape.fingerprint(CodeShape.methodStarting(node, "xycraft$" +
				"shouldSnow"));
		// One changed method is enough to reject the mixin. The log line shows both fingerprints
		// so they can be compared with these constants.
		if (freeze.equals(FREEZE) && snow.equals(SNOW)) {
			return true;
		}
		LOGGER.info("{}: unknown code ({}, {}) -> warm biome skip off", SHOULD_FREEZE, freeze,
				snow);
		return false;
	}
}
