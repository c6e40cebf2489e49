/*
 * Builds a dungeon room around the origin by reading and writing through a section cursor. It
 * rolls a half-width on X and on Z, then checks that the box has a solid floor and ceiling and
 * between one and five two-high wall openings. If the box passes, it carves the room, walls it in
 * cobblestone with a mossy floor, tries to place two chests and puts a spawner at the origin.
 * Later steps read what earlier steps wrote: chest placement needs the carved air and the rebuilt
 * walls.
 */
package dev.milemex.generatoraccelerator2.features.fast;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionWriter;
import dev.milemex.generatoraccelerator2.features.region.SectionCursor;
import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import org.slf4j.Logger;

/**
 * Fast port of {@link MonsterRoomFeature} that reads and writes through a
 * {@link SectionCursor}; the spawner mob is picked through {@link FeatureWraps}.
 */
public final class MonsterRoomFast {

    private MonsterRoomFast() {}

    private static final Logger LOGGER = Ga2Log.get("Features");
    /**
     * Cave air is used both for the hollow interior and for wall cells that would otherwise sit
     * unsupported.
     */
    private static final BlockState AIR = Blocks.CAVE_AIR.defaultBlockState();

    public static boolean place(Feature<?> feature, FeaturePlaceContext<?> ctx, Ga2Region region) {
        // Accepts any state not in the features-cannot-replace tag, so every cursor write below
        // leaves those blocks in place.
        Predicate<BlockState> predicate = Feature.isReplaceable(BlockTags.FEATURES_CANNOT_REPLACE);

        BlockPos origin = ctx.origin();
        RandomSource random = ctx.random();
        WorldGenLevel level = ctx.level();
        SectionCursor cursor = SectionCursor.mine(8, region);
        // Runs before the opening check, so it also runs for rooms that are then rejected.
        FeatureStats.fast(MonsterRoomFeature.class);

        // room size rolls
        int halfX = random.nextInt(2) + 2;
        // Half-width is 2 or 3; the walls sit one further out, e.g. halfX 2 gives walls at -3 and
        // 3 and five interior columns.
        int minX = -halfX - 1;
        int maxX = halfX + 1;
        int halfZ = random.nextInt(2) + 2;
        int minZ = -halfZ - 1;
        int maxZ = halfZ + 1;

        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();

        int openings = openings(cursor, ox, oy, oz, minX, maxX, minZ, maxZ);
        // A -1 result (open floor or ceiling) also fails here, so the room is skipped before any
        // block or random draw beyond the two size rolls.
        if (openings < 1 || openings > 5) {
            return false; // nothing is placed
        }

        // Carving must run before chests, since chest spots need air with exactly one solid
        // neighbour, which is known only after the walls are rebuilt.
        carve(cursor, region, random, predicate, ox, oy, oz, minX, maxX, minZ, maxZ);
        chests(cursor, level, random, predicate, ox, oy, oz, halfX, halfZ);

        BlockPos spawnerPos = origin;
        // The spawner goes at the origin, which carving has already cleared to air.
        Fast.safeSetBlock(cursor, spawnerPos, Blocks.SPAWNER.defaultBlockState(), predicate);
        // The block entity exists only if the spawner write went through; if the predicate refused
        // it, the error branch runs and the method still returns true.
        if ((Object) level.getBlockEntity(spawnerPos) instanceof SpawnerBlockEntity spawner) {
            spawner.setEntityId(
                    FeatureWraps.spawnerMob(
                            feature, PlatformHooks.randomMonsterRoomMob(random), spawnerPos, random, level),
                    random);
        } else {
            LOGGER.error(
                    "failed to fetch mob spawner entity at ({}, {}, {})",
                    spawnerPos.getX(),
                    spawnerPos.getY(),
                    spawnerPos.getZ());
        }
        return true;
    }

    /** Counts two-high openings in the wall ring; -1 when the floor or ceiling is not solid. */
    private static int openings(
            SectionCursor cursor, int ox, int oy, int oz, int minX, int maxX, int minZ, int maxZ) {
        // Any floor (-1) or ceiling (4) cell that is not solid ends the scan with -1 at once.
        int openings = 0;
        for (int px = minX; px <= maxX; px++) {
            for (int py = -1; py <= 4; py++) {
                for (int pz = minZ; pz <= maxZ; pz++) {
                    boolean solid = cursor.read(ox + px, oy + py, oz + pz).isSolid();
                    if (py == -1 && !solid) return -1;
                    if (py == 4 && !solid) return -1;
                    // A wall-ring cell at floor level counts as an opening only when it and the
                    // cell above are both air.
                    if ((px == minX || px == maxX || pz == minZ || pz == maxZ)
                            && py == 0
                            && cursor.read(ox + px, oy + py, oz + pz).isAir()
                            && cursor.read(ox + px, oy + py + 1, oz + pz).isAir()) {
                        openings++;
                    }
                }
            }
        }
        return openings;
    }

    private static void carve(
            SectionCursor cursor,
            Ga2Region region,
            RandomSource random,
            Predicate<BlockState> predicate,
            int ox,
            int oy,
            int oz,
            int minX,
            int maxX,
            int minZ,
            int maxZ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Below the region's minimum Y, the unsupported-cell branch is skipped and the wall rules
        // apply instead.
        int minBuild = region.ga2$minY();
        for (int px = minX; px <= maxX; px++) {
            // Covers the floor row (-1) up to the top interior row (3). Random draws happen only
            // for solid floor cells, so this visiting order fixes which draw each cell gets.
            for (int py = 3; py >= -1; py--) {
                for (int pz = minZ; pz <= maxZ; pz++) {
                    pos.set(ox + px, oy + py, oz + pz);
                    BlockState state = cursor.read(pos);
                    if (px == minX || py == -1 || pz == minZ || px == maxX || py == 4 || pz == maxZ) {
                        if (pos.getY() >= minBuild
                                && !cursor.read(pos.getX(), pos.getY() - 1, pos.getZ()).isSolid()) {
                            // A wall or floor cell with no solid block under it becomes cave air
                            // through the region writer, not the guarded cursor write.
                            RegionWriter.setBlock(region, pos, AIR, 2);
                        } else if (state.isSolid() && !state.is(Blocks.CHEST)) {
                            // Only floor cells draw from the random: nextInt(4) != 0 gives mossy
                            // cobblestone three times in four; all other walls are plain
                            // cobblestone.
                            BlockState wall = py == -1 && random.nextInt(4) != 0
                                    ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                                    : Blocks.COBBLESTONE.defaultBlockState();
                            Fast.safeSetBlock(cursor, pos, wall, predicate);
                        }
                    } else if (!state.is(Blocks.CHEST) && !state.is(Blocks.SPAWNER)) {
                        // Interior cells become air but keep any chest or spawner already there.
                        Fast.safeSetBlock(cursor, pos, AIR, predicate);
                    }
                }
            }
        }
    }

    /**
     * Up to two chests, three tries each, on an air cell with exactly one solid horizontal
     * neighbour; each placed chest gets the simple dungeon loot table.
     */
    private static void chests(
            SectionCursor cursor,
            WorldGenLevel level,
            RandomSource random,
            Predicate<BlockState> predicate,
            int ox,
            int oy,
            int oz,
            int halfX,
            int halfZ) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                // With halfX 2, nextInt(5) gives 0..4, minus 2 gives -2..2, so chests land only in
                // interior columns at the origin's height.
                int cx = ox + random.nextInt(halfX * 2 + 1) - halfX;
                int cz = oz + random.nextInt(halfZ * 2 + 1) - halfZ;
                BlockPos chestPos = new BlockPos(cx, oy, cz);
                if (!cursor.read(chestPos).isAir()) {
                    continue;
                }
                int solidSides = 0;
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    if (cursor.read(cx + direction.getStepX(), oy, cz + direction.getStepZ())
                            .isSolid()) {
                        solidSides++;
                    }
                }
                // One solid side means the spot is against a single wall: corners have two and
                // open middle cells have none.
                if (solidSides != 1) {
                    continue;
                }
                // Reorient sets the chest's facing from its neighbouring blocks before the guarded
                // write.
                Fast.safeSetBlock(
                        cursor,
                        chestPos,
                        StructurePiece.reorient(level, chestPos, Blocks.CHEST.defaultBlockState()),
                        predicate);
                RandomizableContainer.setBlockEntityLootTable(
                        level, random, chestPos, BuiltInLootTables.SIMPLE_DUNGEON);
                // Once a chest is placed, its remaining tries are skipped and the outer loop moves
                // on to the second chest.
                break;
            }
        }
    }
}
