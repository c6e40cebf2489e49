package dev.milemex.generatoraccelerator2.compat;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.util.List;

/** MixinSquared canceller; the decision is made by {@link Takeover}. */
public final class Ga2MixinCanceller implements MixinCanceller {
    @Override
    public boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        // Every decision is delegated, so a canceller and a direct call to Takeover always give
        // the same answer.
        return Takeover.shouldCancel(targetClassNames, mixinClassName);
    }
}
