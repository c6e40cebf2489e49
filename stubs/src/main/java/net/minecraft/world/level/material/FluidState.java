// Stand-in for Minecraft's FluidState: only the members this project calls.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.HolderSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Fluid getType() { return owner; }

    public boolean isEmpty() { return owner.isEmpty(); }

    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(); }

    public boolean isSource() { return owner.isSource(this); }

    /**
     * Gives the fluid's fixed amount, since these states hold no level; in Minecraft a flowing
     * fluid's amount comes from its state.
     */
    public int getAmount() { return owner.getAmount(this); }

    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }

    public boolean isSourceOfType(Fluid fluid) { return owner == fluid && isSource(); }

    public boolean is(Fluid fluid) { return owner == fluid; }

    public boolean is(TagKey<Fluid> tag) { return owner.is(tag); }

    public boolean is(HolderSet<Fluid> set) { return set.contains(owner.builtInRegistryHolder()); }
}
