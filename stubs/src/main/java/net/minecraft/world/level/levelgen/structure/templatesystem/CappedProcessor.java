// Stand-in for Minecraft's CappedProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.valueproviders.IntProvider;

public class CappedProcessor extends StructureProcessor {
    private final StructureProcessor delegate;
    private final IntProvider limit;

    public CappedProcessor(StructureProcessor delegate, IntProvider limit) {
        this.delegate = delegate;
        this.limit = limit;
    }
}
