package dev.milemex.generatoraccelerator2.mixin.light;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.light.Ga2LayerMap;
import dev.milemex.generatoraccelerator2.light.Ga2LightStorage;
import dev.milemex.generatoraccelerator2.light.Ga2SnapshotCopy;
import dev.milemex.generatoraccelerator2.light.LightSnapshot;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Faster {@code setStoredLevel} with deduplicated tracking of affected
 * sections, and delta publishing of the section map on
 * {@code swapSectionMap}.
 */
@Mixin(value = LayerLightSectionStorage.class, priority = 5000)
public abstract class LayerLightSectionStorageMixin<M extends DataLayerStorageMap<M>> implements Ga2LightStorage {

    @Shadow
    @Final
    protected LongSet changedSections;
    @Shadow
    @Final
    protected LongSet sectionsAffectedByLightUpdates;
    @Shadow
    @Final
    protected M updatingSectionData;
    @Shadow
    @Final
    protected LightChunkGetter chunkSource;

    // single entry cache: section long of the last setting = Long.MAX_VALUE on empty
    @Unique
    private long ga2$lastChanged = Long.MAX_VALUE;
    // delta publish: the snapshot whose map the front buffer still shares, null = no delta publish
    @Unique
    @Nullable
    private LightSnapshot ga2$published;
    // direct mapped sectionsAffectedByLightUpdates dedup, empty Long.MAX_VALUE, cleared on swapSectionMap
    // on one line: Mixin tells field initialisers from the constructor body by line number (see ThreadedLightTasksMixin)
    @Unique private final long[] ga2$affected = ga2$emptyAffected();

    /**
     * There are 16 slots, matching the & 15 in ga2$affect.
     */
    @Unique
    private static long[] ga2$emptyAffected() {
        long[] keys = new long[16];
        java.util.Arrays.fill(keys, Long.MAX_VALUE);
        return keys;
    }

    // adds the section to sectionsAffectedByLightUpdates unless its slot already holds it
    @Unique
    private void ga2$affect(long section) {
        // The three shifts bring the low bits of y, z and x of the section long to the bottom, so
        // the slot is (x ^ y ^ z) & 15. Section (1, 0, 2) gives 1 ^ 0 ^ 2 = 3.
        int slot = (int) (section ^ (section >>> 20) ^ (section >>> 42)) & 15;
        // A hit is only valid while the set has not been emptied since the slot was written, which
        // is why swapSectionMap resets the slots. A miss may add a section already in the set.
        // That costs a redundant add but never loses an entry.
        if (ga2$affected[slot] != section) {
            sectionsAffectedByLightUpdates.add(section);
            ga2$affected[slot] = section;
        }
    }

    @Override
    public DataLayer ga2$layer(long sectionKey) {
        // Reads go through the getter cache of updatingSectionData.
        return ((Ga2LayerMap) updatingSectionData).ga2$layer(sectionKey);
    }

    @Override
    public void ga2$setStoredLevel(long levelPos, int level) {
        ga2$setStoredLevel(levelPos, SectionPos.blockToSection(levelPos), level);
    }

    // the layer is copied on the first change of a section, then written; affected sections are marked
    // around the position
    @Override
    public void ga2$setStoredLevel(long levelPos, long section, int level) {
        DataLayer layer;
        // && short-circuits, so repeated writes to the last changed section skip
        // changedSections.add. Only the first write per section after a swap copies the layer.
        if (section != ga2$lastChanged && changedSections.add(section)) {
            layer = updatingSectionData.copyDataLayer(section);
        } else {
            layer = ga2$layer(section);
        }
        ga2$lastChanged = section;

        int x = BlockPos.getX(levelPos);
        int y = BlockPos.getY(levelPos);
        int z = BlockPos.getZ(levelPos);
        layer.set(x & 15, y & 15, z & 15, level);
        // away from the section borders only the own section is affected
        if ((x + 1 & 15) > 1 && (y + 1 & 15) > 1 && (z + 1 & 15) > 1) {
            ga2$affect(section);
            return;
        }

        // x - 1 and x + 1 span one or two sections per axis, so at most 8 sections are marked. For
        // example, x = 16 covers sections 0 and 1, and x = -1 covers -1 and 0.
        int sectionX0 = SectionPos.blockToSectionCoord(x - 1);
        int sectionX1 = SectionPos.blockToSectionCoord(x + 1);
        int sectionY0 = SectionPos.blockToSectionCoord(y - 1);
        int sectionY1 = SectionPos.blockToSectionCoord(y + 1);
        int sectionZ0 = SectionPos.blockToSectionCoord(z - 1);
        int sectionZ1 = SectionPos.blockToSectionCoord(z + 1);
        for (int sx = sectionX0; sx <= sectionX1; sx++) {
            for (int sy = sectionY0; sy <= sectionY1; sy++) {
                for (int sz = sectionZ0; sz <= sectionZ1; sz++) {
                    ga2$affect(SectionPos.asLong(sx, sy, sz));
                }
            }
        }
    }

    @Inject(method = "setStoredLevel", at = @At("HEAD"), cancellable = true)
    private void ga2$setStoredLevel(long levelPos, int level, CallbackInfo ci) {
        if (FastLight.on) {
            ga2$setStoredLevel(levelPos, level);
            ci.cancel();
        }
    }

    /**
     * HEAD runs the resets before the vanilla body of the swap.
     */
    @Inject(method = "swapSectionMap", at = @At("HEAD"))
    private void ga2$swapSectionMap(CallbackInfo ci) {
        // Without this reset, the first write after a swap would skip changedSections.add and
        // write into the layer without copying it.
        ga2$lastChanged = Long.MAX_VALUE;
        java.util.Arrays.fill(ga2$affected, Long.MAX_VALUE);
    }

    // delta publish: instead of copying the whole section map, hand back an overlay over the previously
    // published map carrying the changed sections. Failures and unsupported maps fall back to the vanilla copy
    @WrapOperation(method = "swapSectionMap", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/lighting/DataLayerStorageMap;copy()Lnet/minecraft/world/level/lighting/DataLayerStorageMap;"))
    private DataLayerStorageMap<?> ga2$publish(DataLayerStorageMap<?> map, Operation<DataLayerStorageMap<?>> original) {
        if (!LightSnapshot.on || !(map instanceof Ga2SnapshotCopy)) {
            // No base is kept after a vanilla copy, so a later publish never deltas against a map
            // the front buffer does not share.
            ga2$published = null;
            return original.call(map);
        }
        Ga2LayerMap layerMap = (Ga2LayerMap) map;
        LightSnapshot next;
        try {
            // the section range is padded by one section below and one above the level
            LevelHeightAccessor level = this.chunkSource.getLevel();
            // For a level with min section -4 and 24 sections, the range starts at -5 and covers
            // 26 sections.
            next = LightSnapshot.next(ga2$published, layerMap.ga2$map(), changedSections,
                    level.getMinSectionY() - 1, level.getSectionsCount() + 2);
        } catch (RuntimeException err) {
            LightSnapshot.fail(err);
            // Dropping the base means the next publish starts without one.
            ga2$published = null;
            return original.call(map);
        }
        // The overlay stays set only for this copy() call. The finally block clears it even if
        // copy() throws, so a later plain copy() clones again.
        layerMap.ga2$copyWith(next);
        DataLayerStorageMap<?> result;
        try {
            result = original.call(map);
        } finally {
            layerMap.ga2$copyWith(null);
        }
        // The snapshot is kept as the base only when the copy really returned its map. Otherwise
        // delta publishing restarts without a base.
        ga2$published = ((Ga2LayerMap) result).ga2$map() == next ? next : null;
        return result;
    }
}
