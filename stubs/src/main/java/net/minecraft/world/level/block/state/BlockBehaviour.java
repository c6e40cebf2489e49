// Stand-in for Minecraft's BlockBehaviour: only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    protected FluidState getFluidState(BlockState state) {
        return properties.fluid != null ? properties.fluid : Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    /** The state turned by {@code rotation}; a block without facing properties stays as it is. */
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return state;
    }

    /** Stand-in for BlockBehaviour.Properties: the traits a block is made with. */
    public static class Properties {
        boolean air;
        boolean solid = true;
        boolean replaceable;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        FluidState fluid;
        boolean isRandomlyTicking;

        public static Properties of() { return new Properties(); }

        /**
         * The game's air() only marks the block as air; here it also clears solid and sets
         * replaceable.
         */
        public Properties air() {
            this.air = true;
            this.solid = false;
            this.replaceable = true;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            this.lightEmission = emission;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties noCollision() {
            this.solid = false;
            return this;
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        /**
         * The game's liquid() takes no fluid and only marks the block liquid; here it also stores
         * the fluid, clears solid and sets replaceable.
         */
        public Properties liquid(FluidState fluid) {
            this.fluid = fluid;
            this.solid = false;
            this.replaceable = true;
            return this;
        }
    }

    /** Stand-in for BlockBehaviour.BlockStateBase: what a block state answers about itself. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) {
            return owner.builtInRegistryHolder() != null && owner.builtInRegistryHolder().is(tag);
        }

        public boolean is(HolderSet<Block> set) { return set.contains(owner.builtInRegistryHolder()); }

        public boolean isAir() { return owner.properties.air; }

        public boolean isRandomlyTicking() { return owner.properties.isRandomlyTicking; }

        public boolean blocksMotion() { return owner.properties.solid; }

        public boolean isSolid() { return owner.properties.solid; }

        public boolean canOcclude() { return owner.properties.solid; }

        public boolean useShapeForLightOcclusion() { return false; }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return owner.properties.solid; }

        public boolean canBeReplaced() { return owner.properties.replaceable; }

        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }

        /** Light emission at a position (the loader's per-position form): the block's answer for this state there. */
        public int getLightEmission(BlockGetter level, BlockPos pos) { return owner.getLightEmission(asState(), level, pos); }

        /** Whether the emission may differ by position (the loader's form); a plain block's does not. */
        public boolean hasDynamicLightEmission() { return false; }

        /** How much light the block takes away when passing through: all for a solid block. */
        public int getLightDampening() { return owner.properties.solid ? 15 : 0; }

        public VoxelShape getFaceOcclusionShape(Direction face) {
            return owner.properties.solid ? Shapes.block() : Shapes.empty();
        }

        /** Whether the state is empty, as air (the loader's form). */
        public boolean isEmpty() { return isAir(); }

        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
            return owner.updateShape(asState(), level, ticks, pos, direction, neighbourPos, neighbourState, random);
        }

        /** Where the state asks for post-processing when placed at {@code pos}: the position itself. */
        public BlockPos getPostProcessPos(LevelReader level, BlockPos pos) { return pos; }

        /** Whether the face toward {@code face} can hold what hangs on it: here, whether the block is solid. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return owner.properties.solid; }

        public FluidState getFluidState() { return owner.getFluidState(asState()); }
    }
}
