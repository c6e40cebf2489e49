package dev.milemex.generatoraccelerator2.light;

import dev.milemex.generatoraccelerator2.chunkio.StateReads;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * Helpers for the faster light engine: cache slots, neighbour section steps and block states read straight
 * from a chunk's sections.
 */
public final class FastLight {

    private FastLight() {
    }

    /**
     * Off-switch below the config, set with the system property {@code generatoraccelerator2.fastLight=false}.
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.fastLight"));
    /**
     * {@link #ENABLED}, the config and the HookTargets gate folded into one flag, updated by {@link #refresh()}.
     */
    public static boolean on;

    public static final int CHUNK_SLOTS = 16;
    public static final int LAYER_SLOTS = 32;

    // What kindOf reports for a chunk.
    public static final byte KIND_OTHER = 0;
    public static final byte KIND_PROTO = 1;
    public static final byte KIND_LEVEL = 2;

    public static void refresh() {
        on = ENABLED && LightConfig.fastEngine() && HookTargets.allowed("light.engine");
        LightSnapshot.refresh();
    }

    /**
     * A section key's cache slot, from the low two bits of its x and z and the low bit of its y.
     */
    public static int layerSlot(long from) {
        // The shifts and masks assume SectionPos packing: x in bits 42 and up, z in bits 20 to 41,
        // y in the low 20 bits.
        int sx = (int) (from >>> 42) & 3;
        int sz = (int) (from >>> 20) & 3;
        int sy = (int) from & 1;

        // The result lies in 0..31 and matches LAYER_SLOTS. For example x=5, z=2, y=3 gives 1|8|16
        // = 25.
        return sx | (sz << 2) | (sy << 4);
    }

    /**
     * A chunk's cache slot: {@code cx&3 | cz&3 << 2}.
     */
    public static int chunkSlot(int cx, int cz) {
        // The result lies in 0..15 and matches CHUNK_SLOTS. Chunks 4 apart on both axes share a
        // slot.
        return (cx & 3) | ((cz & 3) << 2);
    }

    /**
     * The section of the block one step from the packed block position {@code pair} along {@code faceIndex}:
     * {@code layer} itself unless the block sits on that face of its section.
     */
    public static long neighbourSection(long pair, long layer, Direction faceIndex) {
        int d = faceIndex.ordinal();

        // This compares the block's local coordinate on the face's axis with 15 or 0. For example,
        // local x=15 stepping EAST moves to the next section.
        return (((int) (pair >> FACE_SHIFT[d]) & 15) == FACE_LOCAL[d])
            ? SectionPos.offset(layer, faceIndex)
            : layer;
    }

    // Per direction: the shift of its axis in a packed block position, and the local coordinate of the
    // section face it points at.
    private static final int[] FACE_SHIFT = new int[6];
    private static final int[] FACE_LOCAL = new int[6];

    static {
        for (Direction direction : Direction.values()) {
            int d = direction.ordinal();
            FACE_SHIFT[d] = switch (direction.getAxis()) {
                // These shifts follow BlockPos packing: x at bit 38, z at bit 12, y at bit 0. The
                // & 15 then takes the local coordinate.
                case X -> 38;
                case Y -> 0;
                case Z -> 12;
            };
            FACE_LOCAL[d] = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 15 : 0;
        }
    }

    /**
     * {@code ProtoChunk} and {@code LevelChunk} exactly, not subclasses; an {@code ImposterProtoChunk} counts
     * as the level chunk it wraps. Anything else is {@link #KIND_OTHER}.
     */
    public static byte kindOf(LightChunk chunk) {
        // Exact class comparison is used, so subclasses fall to KIND_OTHER and stay on vanilla's
        // path.
        var type = chunk.getClass();

        if (type == ProtoChunk.class) {
            return KIND_PROTO;
        } else {
            // Debug-world chunks are left to vanilla.
            return type == LevelChunk.class
                ? (((LevelChunk) chunk).getLevel().isDebug() ? KIND_OTHER : KIND_LEVEL)
                : type == ImposterProtoChunk.class
                    ? canvasChunk(chunk)
                    : KIND_OTHER;
        }
    }

    /**
     * A wrapper over exactly {@code LevelChunk} counts as a level chunk; over anything else it keeps vanilla.
     */
    private static byte canvasChunk(LightChunk chunk) {
        var data = ((ImposterProtoChunk) chunk).getWrapped();
        return data.getClass() == LevelChunk.class && !data.getLevel().isDebug()
            ? KIND_LEVEL
            : KIND_OTHER;
    }

    public static LevelChunkSection[] sectionsOf(LightChunk chunk) {
        return chunk instanceof ImposterProtoChunk canvas ? canvasSections(canvas) : ((ChunkAccess) chunk).getSections();
    }

    private static LevelChunkSection[] canvasSections(ImposterProtoChunk canvas) {
        return canvas.getWrapped().getSections();
    }

    /**
     * The block state at a position, read from the chunk's sections. For a proto chunk, positions below
     * {@code minY} or above the last section are void air; otherwise missing and empty sections read as air.
     */
    public static BlockState blockState(byte kind, LevelChunkSection[] sections, int minY, int x, int y, int z) {
        // Floor division by 16 on both sides keeps negative y right. For example, minY=-64 and
        // y=-1 give -1 - (-4) = 3.
        int index = (y >> 4) - (minY >> 4);

        if (kind == KIND_PROTO) {
            // Only the upper bound needs an index check here, because y >= minY already keeps the
            // index at least 0.
            if (y >= minY && index < sections.length) {
                var section = sections[index];

                return section.hasOnlyAir()
                    ? Blocks.AIR.defaultBlockState()
                    : StateReads.get(section, x & 15, y & 15, z & 15);
            }

            return Blocks.VOID_AIR.defaultBlockState();
        }

        // For other kinds, an out-of-range index reads as plain air, not void air.
        return index >= 0 && index < sections.length && !sections[index].hasOnlyAir()
            ? StateReads.get(sections[index], x & 15, y & 15, z & 15)
            : Blocks.AIR.defaultBlockState();
    }

}
