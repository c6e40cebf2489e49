/*
 * Registers seven Moog's Structures processor classes in a single call to ProcessorCode.register.
 * Each entry gives a TemplatePlacement kind and a map from method name to a fixed hash string. The
 * two NO_OP entries carry empty maps, and the others pin one to three methods each. Nothing in
 * this class calls register, so these entries exist only once another class calls it.
 */
package dev.milemex.generatoraccelerator2.compat.moogs;

import dev.milemex.generatoraccelerator2.compat.ProcessorCode;
import dev.milemex.generatoraccelerator2.structure.TemplatePlacement;

import java.util.List;
import java.util.Map;

/**
 * Registers the placement kind and pinned method code hashes of
 * Moog's Structures' structure processors.
 */

public final class MoogsProcessors {

    public static final String MOD_ID = "moogs_structures";

    /**
     * Package prefix joined to each simple class name below, so every entry names a class in
     * com.finndog.moogs_structures.world.processors.
     */
    private static final String PROCESSORS = "com.finndog.moogs_structures.world.processors.";

    private MoogsProcessors() {}

    /**
     * Builds a fresh list on each call and passes it on. Map.of rejects duplicate keys, so a
     * method name can appear only once within one processor's map.
     */
    public static void register() {
        ProcessorCode.register(List.of(
                new ProcessorCode.Entry(PROCESSORS + "HangingEntityAnchorProcessor",
                        TemplatePlacement.NO_OP, Map.of()),
                new ProcessorCode.Entry(PROCESSORS + "EquipArmorStandProcessor",
                        TemplatePlacement.NO_OP, Map.of()),
                new ProcessorCode.Entry(PROCESSORS + "VaultRandomizingProcessor",
                        TemplatePlacement.PLAIN,
                        Map.of("processBlock", "2e9a3e7d9ee16e1f")),
                new ProcessorCode.Entry(PROCESSORS + "TrialSpawnerRandomizingProcessor",
                        TemplatePlacement.PLAIN,
                        Map.of("processBlock", "6ed5793556c0fbae")),
                new ProcessorCode.Entry(PROCESSORS + "SpawnerRandomizingProcessor",
                        TemplatePlacement.DRAWS,
                        Map.of("processBlock", "637a00c174f4c5f7",
                                "buildSpawnerNbt", "6015c6bdd49e31ff",
                                "pickWeightedRandom", "9d5f6a7838040167")),
                new ProcessorCode.Entry(PROCESSORS + "VanillaLootSwapProcessor",
                        TemplatePlacement.DRAWS,
                        Map.of("processBlock", "157504cf582ab599")),
                new ProcessorCode.Entry(PROCESSORS + "PillarProcessor",
                        TemplatePlacement.CENTER_DRAWS,
                        Map.of("processBlock", "a557bf306018b495",
                                "getReturnBlock", "6f45ab3c19e8f9c7"))));
    }
}
