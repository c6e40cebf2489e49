/*
 * Declares the Formations mod's one known mixin as a KnownMixins.Entry, which pairs the mod id and
 * the structures.templateClip key with the template mixin class, two method names and a note on
 * what still works.
 */
package dev.milemex.generatoraccelerator2.compat.formations;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Formations' known mixins. */
public final class FormationsMixins {

    public static final String MOD_ID = "formations";

    public static final String TEMPLATE = "com.supermartijn642.formations.mixin.StructureTemplateMixin";

    private FormationsMixins() {
    }

    /**
     * List.of gives an unmodifiable list, and Set.of throws if a method name is repeated.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
        new KnownMixins.Entry(
            MOD_ID, "structures.templateClip", TEMPLATE,
            Set.of("processBlockInfos", "placeInWorld"),
            "Formations' structure processors still run. GA2 clips only templates"
                + " without them, where Formations leaves the block list as it is."));
}
