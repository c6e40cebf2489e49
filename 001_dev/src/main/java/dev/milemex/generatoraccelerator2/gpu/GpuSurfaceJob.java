package dev.milemex.generatoraccelerator2.gpu;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;
import dev.milemex.generatoraccelerator2.gpu.runtime.Apply;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuWorldgen;
import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceBatches;
import dev.milemex.generatoraccelerator2.gpu.surface.SurfaceSpec;
import dev.milemex.generatoraccelerator2.mixin.gpu.StructureManagerLevelAccessor;
import dev.milemex.generatoraccelerator2.scheduling.QuietWait;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A surface request on the GPU for one chunk: the future of its answer, and
 * whether a wait on it has already run out.
 */
public record GpuSurfaceJob(GpuWorldgen wg, CompletableFuture<SurfaceBatches.Result> future,
        AtomicBoolean waited) {
    private static final long WAIT_MS = 250L;

    /** A future that completes when the chunk's pending surface answer arrives
     *  or the wait runs out; null when nothing is pending. */
    public static CompletableFuture<Void> whenReady(ChunkAccess chunk) {
        Ga2GpuChunk gc = Ga2GpuChunk.of(chunk);
        GpuSurfaceJob job = gc == null ? null : gc.ga2$gpuSurface();
        // An answer that is already done needs no wait, so callers get null just as when nothing
        // is pending.
        if (job == null || job.future.isDone()) return null;
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Runnable over = () -> {
            job.waited.set(true);
            ready.complete(null);
        };
        // Both the answer and the deadline run over, so the first of them completes ready and
        // marks the job as waited. The later call does nothing to ready.
        job.future.whenComplete((r, e) -> over.run());
        GpuWorldgen.deadline(job.future, WAIT_MS, over);
        return ready;
    }

    /**
     * Conditions under which requests stay on the CPU: any one of them true
     * declines the request.
     */
    private static final java.util.List<java.util.function.BooleanSupplier> CPU_CONDITIONS =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void addCpuCondition(java.util.function.BooleanSupplier condition) {
        CPU_CONDITIONS.add(condition);
    }

    private static boolean cpuNow() {
        for (java.util.function.BooleanSupplier c : CPU_CONDITIONS) if (c.getAsBoolean()) return true;
        return false;
    }

    public static final LongAdder ASKED = new LongAdder();
    public static final LongAdder APPLIED = new LongAdder();
    public static final LongAdder CPU = new LongAdder();
    /** Requests whose answer did not arrive within the wait. */
    public static final LongAdder LATE = new LongAdder();

    /**
     * Why a request came back to the CPU without asking the GPU.
     */
    enum Decline {
        NOT_BUILT("no surface program"),
        NOT_ALLOWED("another mod in the step"),
        NOT_A_REGION("no generation region"),
        STALE("tags or rules changed since the build"),
        NO_NEIGHBOUR("a neighbour without biomes"),
        OTHER_BIOME("a biome another mod writes in or the program lacks");
        final String what;
        Decline(String what) { this.what = what; }
    }
    private static final LongAdder[] DECLINED = new LongAdder[Decline.values().length];
    static { for (int i = 0; i < DECLINED.length; i++) DECLINED[i] = new LongAdder(); }

    private static final HookTargets.Hook SURFACE_ENTRY = HookTargets.hook("scheduling.surfaceEntry");
    private static final HookTargets.Hook SURFACE_STEP = HookTargets.hook("scheduling.surfaceStep");
    private static final HookTargets.Hook SURFACE_STEP_BODY = HookTargets.hook("scheduling.surfaceStepBody");
    private static final HookTargets.Hook GPU_SURFACE = HookTargets.hook("gpu.surface");

    /**
     * Counts a refusal under its reason; always false.
     */
    private static boolean decline(Decline why) {
        // This relies on DECLINED having one adder for each enum constant, in ordinal order.
        DECLINED[why.ordinal()].increment();
        return false;
    }

    public static String declines() {
        StringBuilder sb = new StringBuilder();
        for (Decline d : Decline.values()) {
            long n = DECLINED[d.ordinal()].sum();
            // Reasons with a count of zero are left out, so the string is empty when nothing was
            // declined.
            if (n > 0) sb.append(sb.isEmpty() ? "" : ", ").append(d.what)
                    .append(' ').append(String.format(java.util.Locale.ROOT, "%,d", n));
        }
        return sb.toString();
    }

    /**
     * Whether the GPU may stand in for the surface step: GPU terrain is on,
     * the surface hook is allowed, and the step is untouched apart from mixins
     * that declare the biomes they write in.
     */
    static boolean allowed() {
        return GpuTerrain.enabled()
                && GPU_SURFACE.allowed()
                && SURFACE_ENTRY.unchanged()
                && HookTargets.handled("scheduling.surfaceEntry").isEmpty()
                && SURFACE_STEP.unchanged()
                && SURFACE_STEP_BODY.unchanged()
                && SurfaceSpec.stepWritersDeclared(HookTargets.handledMixins("scheduling.surfaceStepBody"));
    }

    /**
     * What is blocking the GPU surface, with the mods involved; null when
     * nothing is.
     */
    public static String disallowed() {
        // The reason chosen below follows the same order as the checks in allowed(), so it names
        // the first check that fails.
        if (allowed()) return null;
        java.util.Set<String> mods = new java.util.TreeSet<>();
        for (String key : new String[]{"gpu.surface", "scheduling.surfaceEntry",
                "scheduling.surfaceStep", "surface.buildSurface",
                "surface.topMaterial", "gpu.terrain"}) {
            mods.addAll(HookTargets.foreign(key));
            if (!key.equals("gpu.surface"))
                mods.addAll(HookTargets.handledMixins(key));
        }
        /* mixins in the step body that do not declare the biomes they write
         * in, and changes to the aquifer, are named as well */
        mods.addAll(HookTargets.foreign("scheduling.surfaceStepBody"));
        for (String m : HookTargets.handledMixins("scheduling.surfaceStepBody"))
            if (!SurfaceSpec.stepWritersDeclared(java.util.List.of(m))) mods.add(m);
        if (!MixinTargets.aquiferVanilla()) mods.addAll(MixinTargets.aquiferChanges());
        String why;
        if (!GpuTerrain.enabled()) why = "no GPU terrain: " + GpuTerrain.disabledReason();
        else if (!GPU_SURFACE.allowed()) why = "gpu.surface off";
        else if (!SURFACE_ENTRY.unchanged()
                || !HookTargets.handled("scheduling.surfaceEntry").isEmpty())
            why = "the step's entry is changed";
        else if (!SURFACE_STEP.unchanged() || !SURFACE_STEP_BODY.unchanged())
            why = "the step is changed";
        else why = "code before the step's generator call writes in biomes not declared";
        return why + "; other mods in the surface step "
                + (mods.isEmpty() ? "(or its hooks are not decided)" : mods.toString());
    }

    /**
     * Asks the GPU for a chunk's surface. false leaves the chunk to the CPU
     * surface step.
     */
    static boolean ask(GpuWorldgen wg, ChunkAccess chunk, StructureManager structures,
            GpuTerrain terrain, GpuWorldgen.NoiseResult res) {
        SurfaceBatches batches = wg.surfaces;
        Ga2GpuChunk gc = Ga2GpuChunk.of(chunk);
        if (batches == null || terrain == null || gc == null) return decline(Decline.NOT_BUILT);
        if (!allowed() || structures == null) return decline(Decline.NOT_ALLOWED);
        // The extra conditions are checked after allowed(), and any one of them that is true
        // counts as NOT_ALLOWED.
        if (cpuNow()) return decline(Decline.NOT_ALLOWED);
        // with a shared program, a backlog sends the chunk to the CPU, counted apart from the declines
        if (GpuWorldgen.SHARE && batches.behind()) {
            GpuWorldgen.SHARED_SURFACES.increment();
            return false;
        }
        /* the neighbours' biomes come from the generation region; without
         * one the chunk stays on the CPU */
        LevelAccessor level = ((StructureManagerLevelAccessor) structures).ga2$level();
        if (!(level instanceof WorldGenRegion region)) return decline(Decline.NOT_A_REGION);
        SurfaceSpec spec = wg.surfaceSpec;
        if (!spec.current()) return decline(Decline.STALE);
        ChunkPos pos = chunk.getPos();

        /* the 3x3 around the chunk, read without loading: a missing neighbour
         * declines */
        ChunkAccess[] around = new ChunkAccess[9];
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            ChunkAccess c = (dx == 0 && dz == 0) ? chunk
                    : region.getChunk(pos.x() + dx, pos.z() + dz, ChunkStatus.BIOMES, false);
            if (c == null) return decline(Decline.NO_NEIGHBOUR);
            // The slot is (dz + 1) * 3 + dx + 1, running 0 to 8 with the chunk itself at 4.
            around[(dz + 1) * 3 + dx + 1] = c;
        }
        short[] win = new short[spec.windowInts];
        // The window is 6x6 quarts, one quart beyond the chunk's four on each side. For chunk x 5
        // that covers quarts 19 to 24, and minY >> 2 turns the world bottom into a quart y.
        int qy0 = wg.minY >> 2, qx0 = pos.x() * 4 - 1, qz0 = pos.z() * 4 - 1;
        // the last biome seen, so a run of the same one needs no lookup
        Holder<Biome> last = null;
        int lastIndex = 0;
        // a small ring of recently seen biomes and their indices
        @SuppressWarnings("unchecked")
        Holder<Biome>[] seen = new Holder[4];
        int[] seenIndex = new int[4];
        int seenNext = 0;
        for (int iz = 0; iz < 6; iz++) for (int ix = 0; ix < 6; ix++) {
            int qx = qx0 + ix, qz = qz0 + iz;
            // Each quart column belongs to one of the 3x3 chunks: qx >> 2 is its chunk x, so the
            // offset from pos.x() is -1, 0 or 1. With pos.x() = 5, qx0 = 19 and ix = 0 reads chunk
            // 4, while ix = 5 (qx 24) reads chunk 6.
            ChunkAccess c = around[((qz >> 2) - pos.z() + 1) * 3 + (qx >> 2) - pos.x() + 1];
            for (int iy = 0; iy < spec.quartsY; iy++) {
                Holder<Biome> h = c.getNoiseBiome(qx, qy0 + iy, qz);
                // The holders are compared by identity. A run of one biome skips both the ring and
                // the map lookup.
                if (h != last) {
                    int found = -1;
                    for (int k = 0; k < 4; k++) if (seen[k] == h) { found = seenIndex[k]; break; }
                    if (found < 0) {
                        Integer b = wg.biomeIndex.get(h);
                        // a biome the program lacks, or one another mod writes in: both refuse
                        if (b == null || spec.stepWriter(b)) return decline(Decline.OTHER_BIOME);
                        found = b;
                        seen[seenNext] = h;
                        seenIndex[seenNext] = found;
                        // The & 3 wraps the ring over its four slots, so the oldest entry is
                        // overwritten first.
                        seenNext = (seenNext + 1) & 3;
                    }
                    last = h;
                    lastIndex = found;
                }
                // The index is laid out y, then z, then x, six wide in x and z. It is stored as a
                // short, so biome indices above 32767 would wrap.
                win[(iy * 6 + iz) * 6 + ix] = (short) lastIndex;
            }
        }
        /* the column tops from the noise pass, transposed; an empty column
         * starts at the bottom of the world */
        int[] tops = new int[256];
        int[] t = res.tops();
        for (int col = 0; col < 256; col++) {
            int top = t[col * 2];
            // The noise result stores two ints per column, and this reads the first. The transpose
            // swaps the column's low and high nibbles, so col 1 lands at 16. Integer.MIN_VALUE
            // marks a column with no top; any other top is raised by one.
            tops[(col & 15) * 16 + (col >> 4)] = top == Integer.MIN_VALUE ? wg.minY : top + 1;
        }
        // the chunk position and the preliminary surface level at its four corners
        int bx = pos.getMinBlockX(), bz = pos.getMinBlockZ();
        // The corners at +16 are the first blocks of the next chunks, not the last blocks of this
        // one. The last two slots are kept at zero.
        int[] cpar = {pos.x(), pos.z(), terrain.preliminarySurfaceLevel(bx, bz),
                terrain.preliminarySurfaceLevel(bx + 16, bz), terrain.preliminarySurfaceLevel(bx, bz + 16),
                terrain.preliminarySurfaceLevel(bx + 16, bz + 16), 0, 0};

        // The job replaces any earlier pending one on this chunk. The request counts as asked only
        // once it has been submitted.
        gc.ga2$setGpuSurface(new GpuSurfaceJob(wg,
                batches.submit(pos, res.storage(), res.meta(), tops, win, cpar), new AtomicBoolean()));
        ASKED.increment();
        return true;
    }

    /**
     * Lets go of a request that will not be applied.
     */
    public static void discard(ChunkAccess chunk) {
        Ga2GpuChunk gc = Ga2GpuChunk.of(chunk);
        // This clears only a pending request. The future is not cancelled.
        if (gc != null && gc.ga2$gpuSurface() != null) gc.ga2$setGpuSurface(null);
    }

    /**
     * Applies the chunk's GPU surface if its answer came in time. false
     * leaves the surface to the CPU step.
     */
    public static boolean apply(ChunkAccess chunk, Consumer<ChunkAccess> cpuSurface, Runnable records) {
        Ga2GpuChunk gc = Ga2GpuChunk.of(chunk);
        GpuSurfaceJob job = gc == null ? null : gc.ga2$gpuSurface();
        if (job == null) return false;
        // The job is cleared before the answer is read, so every exit below leaves the chunk with
        // no pending surface. A second call then returns false.
        gc.ga2$setGpuSurface(null);
        SurfaceBatches.Result r;
        try {
            // An earlier wait from whenReady already ran out here. The answer is treated as late
            // without waiting again, unless it has come in since.
            if (job.waited.get() && !job.future.isDone()) {
                throw new java.util.concurrent.TimeoutException();
            }
            r = QuietWait.get(job.future, WAIT_MS);
        } catch (java.util.concurrent.TimeoutException e) {
            // late answers are counted apart from those that chose the CPU
            LATE.increment();
            job.wg.answered(true);
            return false;
        } catch (Exception e) {
            GpuSteps.GPU_ERRORS.increment();
            return false;
        }
        if (r == null || r.cpu()) {
            CPU.increment();
            return false;
        }
        // the comparison with the CPU is taken before the records run and the surface is written
        Runnable compare = GpuVerify.surfaceBefore(chunk, cpuSurface);
        records.run();
        // A result that is not applied still counts as CPU, not as an error.
        if (!Apply.surface(job.wg, chunk, r)) {
            CPU.increment();
            return false;
        }
        APPLIED.increment();
        // The comparison runs only after a successful apply, and is skipped when surfaceBefore
        // returned null.
        if (compare != null) compare.run();
        return true;
    }

}
