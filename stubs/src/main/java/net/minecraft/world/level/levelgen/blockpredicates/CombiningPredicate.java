// Stand-in for Minecraft's CombiningPredicate: the child predicates of an all-of or any-of.
package net.minecraft.world.level.levelgen.blockpredicates;

import java.util.List;

abstract class CombiningPredicate implements BlockPredicate {
    protected final List<BlockPredicate> predicates;

    protected CombiningPredicate(List<BlockPredicate> predicates) {
        this.predicates = predicates;
    }
}
