/*
 * Registers one ProcessorCode entry for the mod's AncientTabletProcessor class, with plain
 * template placement and a stored value keyed by its process method.
 */
package dev.milemex.generatoraccelerator2.compat.witchery;

import dev.milemex.generatoraccelerator2.compat.ProcessorCode;
import dev.milemex.generatoraccelerator2.structure.TemplatePlacement;

import java.util.List;
import java.util.Map;

public final class WitcheryProcessors {

	public static final String MOD_ID = "witchery_forbidden_magic";

	private WitcheryProcessors() {}

	public static void register() {
		ProcessorCode.register(List.of(
				new ProcessorCode.Entry(
				"dev.sterner.witchery_forbidden_magic.AncientTabletProcessor",
				TemplatePlacement.PLAIN,
				Map.of("process", "9f69dce35e85ec54")
		)));
	}
}
