package dev.milemex.generatoraccelerator2.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * Keeps a template's jigsaw block list per rotation for lookups at
 * {@link BlockPos#ZERO}, so it is built once instead of on every call.
 */
public final class JigsawLists {
    private JigsawLists() {}

    /**
     * Fixed at class load; unlike the probe flags this one cannot be toggled at runtime.
     */
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.jigsawLists"));

    private static final HookTargets.Hook HOOK = HookTargets.hook("structures.jigsawLists");
    private static final int ROTATIONS = Rotation.values().length;

    public interface Template {
        List<?>[] ga2$jigsawLists();
        void ga2$jigsawLists(List<?>[] lists);
    }

    /**
     * When positive, every Nth cached hit rebuilds the list and logs any difference
     * from the cached one; 0 turns verification off.
     */
    private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.jigsaws", 0);
    private static final AtomicLong VERIFY_COUNTER = new AtomicLong();

    public static final LongAdder VERIFIED = new LongAdder();
    public static final LongAdder DIFFERING = new LongAdder();
    private static final Logger LOGGER = Ga2Log.get("Verify");

    public static List<StructureTemplate.JigsawBlockInfo> get(StructureTemplate template, BlockPos pos, Rotation rotation,
                                                              Operation<List<StructureTemplate.JigsawBlockInfo>> original) {
        // Only lookups at the origin are cached, since the list depends on pos and one slot per
        // rotation cannot hold other positions.
        if (!ENABLED || !BlockPos.ZERO.equals(pos) || !HOOK.allowed()) return original.call(template, pos, rotation);

        Template holder = (Template) template;
        List<?>[] lists = holder.ga2$jigsawLists();
        if (lists == null) {
            // One slot per Rotation constant, indexed by ordinal below.
            lists = new List<?>[ROTATIONS];
            // Two threads may each install an array here; the loser's entries are lost and rebuilt
            // later, costing only a repeat call.
            holder.ga2$jigsawLists(lists);
        }

        int slot = rotation.ordinal();
        @SuppressWarnings("unchecked")
        List<StructureTemplate.JigsawBlockInfo> kept = (List<StructureTemplate.JigsawBlockInfo>) lists[slot];
        if (kept == null) {
            List<StructureTemplate.JigsawBlockInfo> made = original.call(template, pos, rotation);
            // The copy is the cache entry's own, so nothing else can mutate it.
            lists[slot] = List.copyOf(made);
            MADE.increment();
            // The first caller gets the freshly built list itself, not the copy kept in the cache.
            return made;
        }

        // With VERIFY_EVERY at 100, the 100th, 200th and so on hits rebuild the list; hits counted
        // are across all templates and rotations.
        if (VERIFY_EVERY > 0 && VERIFY_COUNTER.incrementAndGet() % VERIFY_EVERY == 0) {
            List<StructureTemplate.JigsawBlockInfo> made = original.call(template, pos, rotation);
            VERIFIED.increment();
            if (!kept.equals(made)) {
                DIFFERING.increment();
                // The freshly built list is logged as expected and returned, so a mismatch never
                // reaches the caller from the cache.
                LOGGER.error("jigsaw list mismatch for rotation {}: expected {}, got {}", rotation, made, kept);
            }
            return made;
        }

        KEPT.increment();
        // A mutable copy, since the caller gets a list of its own.
        return new ArrayList<>(kept);
    }

    /** Drops the template's cached lists. */
    public static void forget(Template template) {
        // The next get() rebuilds every rotation from scratch.
        template.ga2$jigsawLists(null);
    }

    public static final LongAdder KEPT = new LongAdder();
    public static final LongAdder MADE = new LongAdder();
}
