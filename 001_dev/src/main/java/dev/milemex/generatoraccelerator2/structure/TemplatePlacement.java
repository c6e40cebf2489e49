package dev.milemex.generatoraccelerator2.structure;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlackstoneReplaceProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockAgeProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockRotProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.CappedProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.GravityProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.LavaSubmergedBlockProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.NopProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProtectedBlockProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Clips a template's block list to the placement's bounding box before the
 * processors run, so a block outside the box is never processed. Whatever this
 * cannot judge is left to vanilla.
 */
public final class TemplatePlacement {
    private TemplatePlacement() {}

    /** Read off a system property; {@code "false"} turns clipping off. */
    public static boolean ENABLED =
            !"false".equals(System.getProperty("generatoraccelerator2.templateClip"));

    private static final HookTargets.Hook HOOK = HookTargets.hook("structures.templateClip");

    /** Placements clipped without a cap. */
    public static final LongAdder CLIPPED = new LongAdder();
    /** Placements handed back to vanilla. */
    public static final LongAdder VANILLA = new LongAdder();
    /**
     * Never incremented here; stats still reports it as the capped share of placements.
     */
    public static final LongAdder CAPPED = new LongAdder();
    /** Why placements were handed back to vanilla, counted per reason. */
    private static final java.util.concurrent.ConcurrentHashMap<String, LongAdder> STOOD_DOWN =
            new java.util.concurrent.ConcurrentHashMap<>();

    @Nullable
    static List<StructureTemplate.StructureBlockInfo> standDown(String why) {
        // Counted once per placement handed back, so VANILLA sums every reason recorded in
        // STOOD_DOWN.
        VANILLA.increment();
        // Each distinct reason string gets its own counter; the reason strings include class
        // names, so there is one key per unclassified processor type.
        STOOD_DOWN.computeIfAbsent(why, k -> new LongAdder()).increment();
        return null;
    }
    /** Blocks outside the box, left out. */
    public static final LongAdder SKIPPED = new LongAdder();
    /** Blocks that were inside: rotated, mirrored, offset and run through the processors. */
    public static final LongAdder PROCESSED = new LongAdder();

    /**
     * Vanilla processors judged here directly: the rot and age processors draw
     * from the random, gravity needs every height, and the no-op changes nothing.
     */
    private static final Set<Class<?>> PER_BLOCK = Set.of(
            BlockIgnoreProcessor.class,
            JigsawReplacementProcessor.class,
            RuleProcessor.class,
            BlockRotProcessor.class,
            GravityProcessor.class,
            ProtectedBlockProcessor.class,
            BlockAgeProcessor.class,
            LavaSubmergedBlockProcessor.class,
            BlackstoneReplaceProcessor.class,
            NopProcessor.class);

    /**
     * How one processor needs a template to be treated; {@link #and} combines two,
     * keeping {@code unchanged} only while both agree.
     */
    public record Kind(boolean draws, boolean gravity, boolean center, boolean unchanged) {
        public Kind and(Kind other) {
            // Any processor that draws, needs gravity or needs the centre marks the whole chain,
            // while one processor that changes blocks clears unchanged.
            return new Kind(draws || other.draws, gravity || other.gravity,
                    center || other.center, unchanged && other.unchanged);
        }
    }

    /** Classifies processors this class does not know about; {@code null} when it cannot either. */
    public interface Classifier {
        @Nullable Kind classify(StructureProcessor processor, RegistryAccess registries);
    }

    /** Runs on every list {@link #clipped} returns, and may replace it. */
    public interface ReturnStep {
        List<StructureTemplate.StructureBlockInfo> apply(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
                StructurePlaceSettings settings, List<StructureTemplate.StructureBlockInfo> nbtInfos,
                @Nullable StructureTemplate template, List<StructureTemplate.StructureBlockInfo> placed);
    }

    /**
     * Neither draws nor needs any height or centre, and may change blocks.
     */
    public static final Kind PLAIN = new Kind(false, false, false, false);
    public static final Kind DRAWS = new Kind(true, false, false, false);
    /** A processor that leaves every block as it is. */
    public static final Kind NO_OP = new Kind(false, false, false, true);
    /** A processor that draws and needs the box to cover the generating chunk. */
    public static final Kind CENTER_DRAWS = new Kind(true, false, true, false);

    /**
     * Copy-on-write so registration may run while placements iterate the list on other threads.
     */
    private static final List<Classifier> CLASSIFIERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void addClassifier(Classifier classifier) {
        CLASSIFIERS.add(classifier);
    }

    @Nullable
    public static Kind kind(StructureProcessor processor, RegistryAccess registries) {
        Class<?> type = processor.getClass();
        if (PER_BLOCK.contains(type)) {
            // Only the rot and age processors draw, only gravity needs every height, and only the
            // no-op is unchanged; none of these needs the centre.
            return new Kind(type == BlockRotProcessor.class || type == BlockAgeProcessor.class,
                    type == GravityProcessor.class, false, type == NopProcessor.class);
        }
        // Classifiers are asked in the order they were added, and the first answer other than null
        // wins.
        for (Classifier classifier : CLASSIFIERS) {
            Kind kind = classifier.classify(processor, registries);
            if (kind != null) return kind;
        }
        return null;
    }

    /**
     * The template's blocks inside the box, already run through the processors,
     * or {@code null} when this placement should be left to vanilla.
     */
    @Nullable
    public static List<StructureTemplate.StructureBlockInfo> clipped(
            ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureTemplate.StructureBlockInfo> nbtInfos,
            @Nullable StructureTemplate template) {
        // Returns null without counting a stand-down, so VANILLA does not include placements with
        // clipping off or the hook refused.
        if (!ENABLED || !HOOK.allowed()) return null;
        BoundingBox box = settings.getBoundingBox();
        // Without a box nothing can be clipped.
        if (box == null) return standDown("no box");

        List<StructureProcessor> processors = settings.getProcessors();
        boolean drawing = false;
        boolean gravity = false;
        boolean center = false;
        // A CappedProcessor is judged by the processor it wraps; capped placements
        // are then handled by CappedPlacement.
        boolean capped = false;
        RegistryAccess registries = level.registryAccess();
        for (StructureProcessor p : processors) {
            StructureProcessor judged = p;
            if (p.getClass() == CappedProcessor.class) {
                capped = true;
                // The wrapper itself is never classified; the processor it wraps decides whether
                // the placement can be clipped.
                judged = ((dev.milemex.generatoraccelerator2.mixin.structure.CappedProcessorAccessor) p).ga2$delegate();
            }
            Kind kind = kind(judged, registries);
            // One processor of unknown kind sends the whole placement back to vanilla, with the
            // reason naming that class.
            if (kind == null) return standDown(judged == p
                    ? p.getClass().getName()
                    : "CappedProcessor of " + judged.getClass().getName());
            gravity |= kind.gravity();
            drawing |= kind.draws();
            center |= kind.center();
        }
        // Drawing processors are left to vanilla when the settings carry a random of their own.
        if (drawing && ((dev.milemex.generatoraccelerator2.mixin.structure.StructurePlaceSettingsAccessor) settings).ga2$random() != null) {
            // A random carried by the settings makes the draws depend on order, and clipping
            // changes which blocks draw from it and in what order.
            return standDown("a shared random");
        }

        // Processors that fill the centre need the box to cover the whole generating chunk.
        if (center && (!(level instanceof WorldGenRegion region) || !covers(box, region.getCenter()))) {
            // Outside a WorldGenRegion there is no generating chunk to compare with, so centre
            // processors always stand down there.
            return standDown("a box short of the generating chunk");
        }

        List<StructureTemplate.StructureBlockInfo> result;
        if (capped) {
            result = CappedPlacement.clipped(
                    level, offset, pivot, settings, nbtInfos, template, box);
            // CappedPlacement has declined; return steps are skipped and the placement goes to
            // vanilla.
            if (result == null) return null;
        } else {
            CLIPPED.increment();
            // Gravity and centre processors need blocks above and below the box, so only x and z
            // are clipped for them.
            result = perBlock(level, offset, pivot, settings, nbtInfos, template, box,
                    gravity || center);
        }
        // Steps run in registration order, each receiving the list the previous one returned.
        for (ReturnStep step : RETURN_STEPS) {
            result = step.apply(level, offset, pivot, settings, nbtInfos, template, result);
        }
        return result;
    }

    /** Whether the box spans the whole chunk in x and z. */
    private static boolean covers(BoundingBox box, ChunkPos chunk) {
        // Bounds are inclusive: a box from 0 to 15 in x and z covers chunk (0, 0) exactly.
        return box.minX() <= chunk.getMinBlockX() && box.maxX() >= chunk.getMaxBlockX()
                && box.minZ() <= chunk.getMinBlockZ() && box.maxZ() >= chunk.getMaxBlockZ();
    }

    private static List<StructureTemplate.StructureBlockInfo> perBlock(
            ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            StructurePlaceSettings settings,
            List<StructureTemplate.StructureBlockInfo> nbtInfos, @Nullable StructureTemplate template,
            BoundingBox box, boolean fullHeight) {
        List<StructureProcessor> processors = settings.getProcessors();
        Mirror mirror = settings.getMirror();
        Rotation rotation = settings.getRotation();
        BlockPos rotationPivot = settings.getRotationPivot();

        List<StructureTemplate.StructureBlockInfo> raw = new java.util.ArrayList<>();
        List<StructureTemplate.StructureBlockInfo> entries = new java.util.ArrayList<>();
        int skipped = 0;
        for (StructureTemplate.StructureBlockInfo info : nbtInfos) {
            // Positions are transformed before clipping, since the box is in world coordinates.
            long packed = place(info.pos(), mirror, rotation, rotationPivot, offset);
            int x = BlockPos.getX(packed);
            int y = BlockPos.getY(packed);
            int z = BlockPos.getZ(packed);
            // With fullHeight only x and z are clipped; every height is kept.
            if (x < box.minX() || x > box.maxX() || z < box.minZ() || z > box.maxZ()
                    || (!fullHeight && (y < box.minY() || y > box.maxY()))) {
                skipped++;
                continue;
            }

            StructureTemplate.StructureBlockInfo current = new StructureTemplate.StructureBlockInfo(
                    new BlockPos(x, y, z), info.state(),
                    info.nbt() != null ? info.nbt().copy() : null);
            // A block nulled by a processor stops the chain.
            for (int i = 0, n = processors.size(); current != null && i < n; i++) {
                // Each processor is given both the original template block and the current,
                // already transformed, result.
                current = PlatformHooks.processTemplateBlock(processors.get(i), level, offset, pivot,
                        info, current, settings, template);
            }
            if (current != null) {
                entries.add(current);
                // Each kept entry is paired with the template block it was made from.
                raw.add(info);
            }
        }

        SKIPPED.add(skipped);
        // Counts every block inside the box, including ones a processor then removed.
        PROCESSED.add(nbtInfos.size() - skipped);

        // Each processor then finalizes the whole list once.
        for (StructureProcessor p : processors) {
            // raw and entries have equal length and matching order, which finalizeProcessing
            // relies on to pair them.
            entries = p.finalizeProcessing(level, offset, pivot, raw, entries, settings);
        }
        return entries;
    }

    /**
     * {@code p} under the mirror and the rotation around {@code pivot}, plus
     * {@code offset}, packed as a long.
     */
    static long place(BlockPos p, Mirror mirror, Rotation rotation, BlockPos pivot,
                      BlockPos offset) {
        int x = p.getX();
        int z = p.getZ();
        switch (mirror) {
            // Mirroring is applied before rotation and turns the template about its own origin.
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> { }
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        int rx, rz;
        switch (rotation) {
            // Rotation is about (px, pz); for pivot (0, 0), x 1, z 0 counterclockwise gives (0,
            // -1).
            case COUNTERCLOCKWISE_90 -> { rx = px - pz + z; rz = px + pz - x; }
            // For pivot (0, 0), x 1, z 0 clockwise gives (0, 1).
            case CLOCKWISE_90 -> { rx = px + pz - z; rz = pz - px + x; }
            // For pivot (2, 2), x 1, z 1 gives (3, 3).
            case CLOCKWISE_180 -> { rx = px + px - x; rz = pz + pz - z; }
            default -> { rx = x; rz = z; }
        }
        // The height is never mirrored or rotated, only offset.
        return BlockPos.asLong(rx + offset.getX(), p.getY() + offset.getY(), rz + offset.getZ());
    }

    public static final dev.milemex.generatoraccelerator2.chunkio.VerifyCounter VERIFY =
            new dev.milemex.generatoraccelerator2.chunkio.VerifyCounter("templateClip");

    /** Compares the clipped list with vanilla's, both limited to the box. */
    public static void verify(StructurePlaceSettings settings,
                              List<StructureTemplate.StructureBlockInfo> clipped,
                              List<StructureTemplate.StructureBlockInfo> vanilla) {
        BoundingBox box = settings.getBoundingBox();
        List<StructureTemplate.StructureBlockInfo> mine = new java.util.ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : vanilla) {
            // Vanilla keeps blocks outside the box, so both lists are cut to the box before they
            // are compared.
            if (box == null || box.isInside(info.pos())) mine.add(info);
        }
        List<StructureTemplate.StructureBlockInfo> theirs = new java.util.ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : clipped) {
            if (box == null || box.isInside(info.pos())) theirs.add(info);
        }
        // The first index at which the two lists differ, or -1.
        int differ = -1;
        for (int i = 0, n = Math.min(mine.size(), theirs.size()); i < n; i++) {
            if (!mine.get(i).equals(theirs.get(i))) {
                differ = i;
                break;
            }
        }
        // Lists that agree as far as the shorter one runs still differ when their lengths differ.
        boolean same = differ < 0 && mine.size() == theirs.size();
        VERIFY.result(same,
                box + " with " + settings.getProcessors().stream()
                        .map(p -> p.getClass().getSimpleName()).toList(),
                mine.size() + " blocks" + (differ >= 0
                        ? ", block " + differ + " " + mine.get(differ) : ""),
                theirs.size() + " blocks" + (differ >= 0
                        ? ", block " + differ + " " + theirs.get(differ) : ""));
    }

    /** Steps run, in order, on every list {@link #clipped} returns. */
    private static final List<ReturnStep> RETURN_STEPS = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void addReturnStep(ReturnStep step) {
        RETURN_STEPS.add(step);
    }

    public static String stats() {
        // Gathers counters from other structure classes too, so this one line reports all template
        // work.
        return "structure templates clipped to their box: " + CLIPPED.sum()
                + " placements (" + CAPPED.sum() + " capped, " + VANILLA.sum() + " left to vanilla), blocks left out "
                + SKIPPED.sum() + ", processed " + PROCESSED.sum() + "; " + TemplatePositions.counts()
                + "; templates loaded " + TemplateLoads.LOADED.sum()
                + ", lookups that waited for the same template " + TemplateLoads.WAITED.sum()
                + "; jigsaw lists kept " + JigsawLists.MADE.sum()
                + ", handed out again " + JigsawLists.KEPT.sum()
                + (JigsawLists.VERIFIED.sum() > 0
                        ? " (verified " + JigsawLists.VERIFIED.sum() + ", differing " + JigsawLists.DIFFERING.sum() + ")" : "")
                + (STOOD_DOWN.isEmpty() ? ""
                        : "; left to vanilla for " + STOOD_DOWN.entrySet().stream()
                                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                                .limit(6).map(e -> e.getKey() + " " + e.getValue().sum())
                                .collect(Collectors.joining(", ")));
    }

}
