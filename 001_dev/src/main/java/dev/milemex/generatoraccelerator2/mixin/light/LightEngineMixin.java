/*
 * Gives each light engine a small direct-mapped chunk cache: FastLight.chunkSlot picks a slot, and
 * five parallel arrays hold the packed chunk key, the chunk, its kind, its sections and its min Y
 * for that slot. While FastLight.on is set, getChunk and getState answer from this cache, with
 * block states read through FastLight's section lookup unless the kind is KIND_OTHER. The increase
 * queue is drained by a loop that hands each entry to the Ga2Propagator implementation, and the
 * Ga2LightEngine methods expose storage, opacity and occlusion to that propagator. clearChunkCache
 * empties the cache so later lookups reload from chunkSource.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.light.Ga2LightEngine;
import dev.milemex.generatoraccelerator2.light.Ga2LightStorage;
import dev.milemex.generatoraccelerator2.light.Ga2Propagator;
import dev.milemex.generatoraccelerator2.light.LightQueue;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Faster chunk and block-state lookups and increase propagation for the light engines, active only
 * while {@code FastLight.on} is set.
 */
@SuppressWarnings({"deprecation", "MixinAnnotationTarget"})
@Mixin(value = LightEngine.class, priority = 5000)
public abstract class LightEngineMixin implements Ga2LightEngine {

    @Shadow
    @Final
    protected LightChunkGetter chunkSource;
    @Shadow
    @Final
    protected LayerLightSectionStorage<?> storage;
    @Shadow
    @Final
    private LongArrayFIFOQueue increaseQueue;

    // Starts filled with ChunkPos.INVALID_CHUNK_POS so no slot matches a real chunk until ga2$slot
    // loads it.
    @Unique
    private final long[] ga2$chunkKeys = ga2$emptyKeys();
    @SuppressWarnings("unchecked")
    @Unique
    private final LightChunk[] ga2$chunks = new LightChunk[FastLight.CHUNK_SLOTS];

    // Per-slot kind from FastLight.kindOf; KIND_OTHER means states are read through the chunk's
    // own getBlockState.
    @Unique
    private final byte[] ga2$kinds = new byte[FastLight.CHUNK_SLOTS];

    // Per-slot section array, set only for kinds other than KIND_OTHER and null otherwise.
    @Unique
    private final LevelChunkSection[][] ga2$sections = new LevelChunkSection[FastLight.CHUNK_SLOTS][];

    // Per-slot min block Y, written together with a section array and read only alongside it.
    @Unique
    private final int[] ga2$minY = new int[FastLight.CHUNK_SLOTS];

    @Shadow
    protected abstract int getOpacity(BlockState state);

    @Shadow
    protected abstract boolean shapeOccludes(BlockState from, BlockState to, Direction direction);

    @Shadow
    protected abstract void enqueueIncrease(long rawPos, long rawData);

    @Unique
    private static long[] ga2$emptyKeys() {
        long[] keys = new long[FastLight.CHUNK_SLOTS];
        Arrays.fill(keys, ChunkPos.INVALID_CHUNK_POS);
        return keys;
    }

    // Every no-argument LongArrayFIFOQueue built in the constructor becomes a LightQueue; require
    // = 0 lets the mixin apply even if no such construction is found.
    @SuppressWarnings("MixinAnnotationTarget")
    @Redirect(method = "<init>", at = @At(value = "NEW", target = "()Lit/unimi/dsi/fastutil/longs/LongArrayFIFOQueue;"), require = 0)
    private LongArrayFIFOQueue ga2$lightQueue() {
        return new LightQueue();
    }

    @Inject(method = "getChunk", at = @At("HEAD"), cancellable = true)
    private void ga2$getChunk(int chunkX, int chunkZ, CallbackInfoReturnable<LightChunk> cir) {
        if (FastLight.on) {
            // May be null, because a chunk the source could not provide is cached as null.
            cir.setReturnValue(ga2$chunks[ga2$slot(chunkX, chunkZ)]);
        }
    }

    // Returns the slot for a chunk, loading it on a key mismatch. Two chunks sharing a slot evict
    // each other, so alternating between them calls getChunkForLighting each time. A null result
    // is cached under its key as well, so an unavailable chunk is not requested again until
    // evicted or cleared.
    @Unique
    private int ga2$slot(int chunkX, int chunkZ) {
        long packed = ChunkPos.pack(chunkX, chunkZ);
        int slot = FastLight.chunkSlot(chunkX, chunkZ);
        if (ga2$chunkKeys[slot] != packed) {
            LightChunk chunk = chunkSource.getChunkForLighting(chunkX, chunkZ);
            ga2$chunkKeys[slot] = packed;
            ga2$chunks[slot] = chunk;
            // A null chunk is given KIND_OTHER so no section array is built for it.
            byte kind = chunk == null ? FastLight.KIND_OTHER : FastLight.kindOf(chunk);
            ga2$kinds[slot] = kind;
            if (kind != FastLight.KIND_OTHER) {
                ga2$sections[slot] = FastLight.sectionsOf(chunk);
                // a proto-chunk wrapper answers with its wrapped chunk's min Y
                ga2$minY[slot] = chunk instanceof ImposterProtoChunk proto ? proto.getWrapped().getMinY() : chunk.getMinY();
            } else {
                // Clears the previous occupant's sections.
                ga2$sections[slot] = null;
            }
        }
        return slot;
    }

    /**
     * Positions in chunks that are not available answer with bedrock.
     */
    @Override
    public BlockState ga2$state(BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        // The shift floors toward negative infinity: x = -1 and x = -16 both map to chunk -1,
        // while x = -17 maps to chunk -2.
        int slot = ga2$slot(x >> 4, z >> 4);
        LightChunk chunk = ga2$chunks[slot];
        byte kind = ga2$kinds[slot];

        if (chunk == null) return Blocks.BEDROCK.defaultBlockState();
        if (kind == FastLight.KIND_OTHER) return chunk.getBlockState(pos);
        return FastLight.blockState(kind, ga2$sections[slot], ga2$minY[slot], x, pos.getY(), z);
    }

    @Override
    public LevelChunkSection ga2$blockSection(int x, int y, int z) {
        int slot = ga2$slot(x >> 4, z >> 4);
        // Null for a missing chunk or a kind of 0; the sky propagation then reads states through
        // ga2$state instead.
        if (ga2$chunks[slot] == null || ga2$kinds[slot] == 0) return null;

        LevelChunkSection[] sections = ga2$sections[slot];
        int minY = ga2$minY[slot];
        // Section index relative to the chunk's lowest section: with minY = -64, y = 5 gives 0 -
        // (-4) = 4 and y = -64 gives 0.
        int sectionY = (y >> 4) - (minY >> 4);

        // Positions below the lowest section or above the top one give null instead of an
        // out-of-range index.
        if (y < minY || sectionY < 0 || sectionY >= sections.length) return null;
        return sections[sectionY];
    }

    @Inject(method = "getState", at = @At("HEAD"), cancellable = true)
    private void ga2$getState(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        if (FastLight.on) {
            cir.setReturnValue(ga2$state(pos));
        }
    }

    @Inject(method = "clearChunkCache", at = @At("RETURN"))
    private void ga2$clearChunkCache(CallbackInfo ci) {
        if (ga2$chunkKeys != null) {
            // kinds and minY are left in place; since no key matches any more, ga2$slot rewrites
            // them before they are read again.
            Arrays.fill(ga2$chunkKeys, ChunkPos.INVALID_CHUNK_POS);
            Arrays.fill(ga2$chunks, null);
            Arrays.fill(ga2$sections, null);
        }
    }

    @Unique
    private static boolean ga2$noShapes(BlockState from, BlockState to) {
        // True when neither state both can occlude and uses its shape for light occlusion.
        return !(from.canOcclude() && from.useShapeForLightOcclusion()
        ) && !(to.canOcclude() && to.useShapeForLightOcclusion());
    }

    /**
     * When neither state uses its shape for light occlusion, the shapes cannot occlude.
     */
    @Inject(method = "shapeOccludes", at = @At("HEAD"), cancellable = true)
    private void ga2$shapeOccludes(BlockState from, BlockState to, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        if (FastLight.on && ga2$noShapes(from, to)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Drains the increase queue, reading stored levels straight from the section layers and handing each
     * current entry to the engine's own increase propagation.
     */
    @Inject(method = "propagateIncreases", at = @At("HEAD"), cancellable = true)
    private void ga2$propagateIncreases(CallbackInfoReturnable<Integer> cir) {
        // With FastLight off, or an engine that is not a Ga2Propagator, the vanilla loop runs.
        if (!FastLight.on || !(this instanceof Ga2Propagator self)) return;
        int hops = 0;
        while (!increaseQueue.isEmpty()) {
            // Entries are queued as pairs, the source position followed by its packed queue entry,
            // so two values are dequeued per step.
            long from = increaseQueue.dequeueLong();
            long entry = increaseQueue.dequeueLong();
            long section = SectionPos.blockToSection(from);
            int stored = ga2$layer(section)
                    .get(BlockPos.getX(from) & 15, BlockPos.getY(from) & 15, BlockPos.getZ(from) & 15);
            int level = LightEngine.QueueEntry.getFromLevel(entry);
            // an emitting source raises its own stored level before spreading
            if (LightEngine.QueueEntry.isIncreaseFromEmission(entry) && stored < level) {
                ga2$setStoredLevel(from, level);
                stored = level;
            }
            // An entry whose level differs from the stored one is skipped but still counted in
            // hops; a level-14 entry at a position now storing 15 does nothing.
            if (stored == level) {
                self.ga2$propagateIncrease(from, entry, stored);
            }
            hops++;
        }
        cir.setReturnValue(hops);
    }

    @Override
    public DataLayer ga2$layer(long section) {
        // The storage must implement Ga2LightStorage, or this cast throws ClassCastException.
        return ((Ga2LightStorage) storage).ga2$layer(section);
    }

    @Override
    public int ga2$opacity(BlockState state) {
        return getOpacity(state);
    }

    @Override
    public boolean ga2$occludes(BlockState from, BlockState to, Direction direction) {
        // Runs the cheap shape test first and calls the engine's shapeOccludes only when a shape
        // might matter.
        return !ga2$noShapes(from, to) && shapeOccludes(from, to, direction);
    }

    @Override
    public void ga2$setStoredLevel(long pos, int level) {
        ((Ga2LightStorage) storage).ga2$setStoredLevel(pos, level);
    }

    // Variant for callers that already hold the section key of pos.
    @Override
    public void ga2$setStoredLevel(long pos, long section, int level) {
        ((Ga2LightStorage) storage).ga2$setStoredLevel(pos, section, level);
    }

    @Override
    public void ga2$enqueueIncrease(long from, long entry) {
        // Exposes the protected enqueueIncrease to the propagator, whose entries land in the queue
        // drained above.
        enqueueIncrease(from, entry);
    }
}
