package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;

/** Recipe for one per-instance state object: a fresh column of a {@link NoiseSpec} or
 *  {@link BlendedSpec}. */
public record StateDesc(boolean blended, int spec, int slot) {

    /** Builds the state array for a new program instance. */
    public static Object[] instantiate(StateDesc[] descs, NoiseSpec[] specs, BlendedSpec[] blended) {
        Object[] states = new Object[descs.length];
        for (int i = 0; i < descs.length; i++) {
            // spec indexes the blended array or the specs array, as the flag selects. slot is not
            // read here.
            states[i] = descs[i].blended
                ? blended[descs[i].spec].newColumn()
                : specs[descs[i].spec].newColumn();
        }
        return states;
    }
}
