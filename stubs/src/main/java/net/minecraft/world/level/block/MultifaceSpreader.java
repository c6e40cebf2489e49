// Stand-in for Minecraft's MultifaceSpreader: only the members this project calls.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class MultifaceSpreader {
    public static final SpreadType[] DEFAULT_SPREAD_ORDER = {
        SpreadType.SAME_POSITION, SpreadType.SAME_PLANE, SpreadType.WRAP_AROUND
    };

    private final SpreadConfig config;

    public MultifaceSpreader(SpreadConfig config) { this.config = config; }

    public SpreadConfig config() { return config; }

    /** The game's face-to-face spread walk is not modelled by this stand-in. */
    public long spreadFromRandomFaceTowardRandomDirection(BlockState state, LevelAccessor level, BlockPos pos,
            RandomSource random) {
        throw new UnsupportedOperationException("multiface spreading is not modelled by the stand-in");
    }

    /** The game's face-to-face spread walk is not modelled by this stand-in. */
    public Optional<BlockPos> spreadFromFaceTowardRandomDirection(BlockState state, LevelAccessor level, BlockPos pos,
            Direction face, RandomSource random, boolean postProcess) {
        throw new UnsupportedOperationException("multiface spreading is not modelled by the stand-in");
    }

    /** Stand-in for MultifaceSpreader.SpreadConfig. */
    public interface SpreadConfig {
        /** The kinds of spread tried, in order. */
        default SpreadType[] getSpreadTypes() { return DEFAULT_SPREAD_ORDER; }
    }

    /** Stand-in for MultifaceSpreader.DefaultSpreaderConfig: the spread rules of a multiface block. */
    public static class DefaultSpreaderConfig implements SpreadConfig {
        protected final MultifaceBlock block;

        public DefaultSpreaderConfig(MultifaceBlock block) { this.block = block; }
    }

    /** Stand-in for MultifaceSpreader.SpreadType: where a face may spread to. */
    public enum SpreadType {
        SAME_POSITION {
            @Override
            public SpreadPos getSpreadPos(BlockPos pos, Direction newFace, Direction oldFace) { return new SpreadPos(pos, newFace); }
        },
        SAME_PLANE {
            @Override
            public SpreadPos getSpreadPos(BlockPos pos, Direction newFace, Direction oldFace) { return new SpreadPos(pos.relative(newFace), oldFace); }
        },
        WRAP_AROUND {
            @Override
            public SpreadPos getSpreadPos(BlockPos pos, Direction newFace, Direction oldFace) {
                return new SpreadPos(pos.relative(newFace).relative(oldFace), newFace.getOpposite());
            }
        };

        /** Where a face at pos spreading from oldFace toward newFace lands. */
        public abstract SpreadPos getSpreadPos(BlockPos pos, Direction newFace, Direction oldFace);
    }

    /** A position and the face at it. */
    public record SpreadPos(BlockPos pos, Direction face) {
    }
}
