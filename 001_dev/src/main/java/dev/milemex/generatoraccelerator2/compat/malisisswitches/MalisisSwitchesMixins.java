/*
 * Holds the Malisis Switches class names, the structures.templateClip entry for its
 * StructureTemplate mixin, and codeKnown. That method fingerprints three methods through
 * CodeShape: the two merged handlers in StructureTemplateMixin, found by name prefix, and
 * restoreForStructurePlacement in LinkedPowerStructureLinks. It accepts only an exact match of all
 * three with the stored strings. MalisisTemplates.ready calls codeKnown before it resolves any
 * handle, so unfamiliar code leaves template clipping off.
 */
package dev.milemex.generatoraccelerator2.compat.malisisswitches;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CodeShape;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

/** Malisis Switches registry paths and checks that the wiring logic still matches what we think. */
public final class MalisisSwitchesMixins {

    private MalisisSwitchesMixins() {}

    private static final Logger LOGGER = Ga2Log.get("Compat");

    public static final String MOD_ID = "malisisswitchesreborn";

    public static final String TEMPLATE =
        "dev.mostlyharmless.malisisswitchesreborn.mixin.StructureTemplateMixin";
    public static final String LINKS =
        "dev.mostlyharmless.malisisswitchesreborn.power.LinkedPowerStructureLinks";

    /**
     * Lists the two merged handler names under structures.templateClip, with a note that linked
     * switches inside clipped templates still connect.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
        new KnownMixins.Entry(MOD_ID, "structures.templateClip", TEMPLATE,
                              Set.of("restoreStructureLinks", "refreshPlacedLinkedSources"),
                              "Linked switches in structure templates still connect. GA2 places only the template blocks inside each chunk and restores their links the same way.")
    );

    /**
     * Expected fingerprints, one for each checked method, matched by exact string equality.
     */
    private static final String RESTORE = "f74d5512847a0807";
    private static final String REFRESH = "3fe5eae988de1f77";
    private static final String RESTORE_ONE = "e29cc239ea2feb33";

    /** True if all three fingerprinted methods still match the known code; otherwise template clipping stays off. */
    static boolean codeKnown() {
        ClassNode template = CodeShape.classNode(TEMPLATE);
        // Both handlers are looked up by their name prefix, while restoreForStructurePlacement
        // below is looked up by its exact name.
        String restore = CodeShape.fingerprint(CodeShape.methodStarting(template, "malisisswitchesreborn$restoreStructureLinks"));
        String refresh = CodeShape.fingerprint(CodeShape.methodStarting(template, "malisisswitchesreborn$refreshPlacedLinkedSources"));
        String restoreOne = CodeShape.fingerprint(CodeShape.method(
            CodeShape.classNode(LINKS), "restoreForStructurePlacement", null));
        // All three must match; any single difference returns false.
        if (restore.equals(RESTORE) && refresh.equals(REFRESH) && restoreOne.equals(RESTORE_ONE)) return true;
        // Logs all three actual fingerprints, in the order of the constants, for comparison.
        LOGGER.info("{}: unknown code ({}, {}, {}) -> template clipping off", TEMPLATE, restore, refresh, restoreOne);
        return false;
    }
}
