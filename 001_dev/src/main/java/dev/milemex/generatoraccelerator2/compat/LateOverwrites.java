package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.slf4j.Logger;

/**
 * Swaps the bodies of listed vanilla methods in a target class for the bodies
 * of ga2's {@code ga2$} versions of the same methods, keeping each vanilla body
 * as {@code ga2$game$name}: the reference of the noise self-check.
 */
public final class LateOverwrites {

    private static final Logger LOGGER = Ga2Log.get("Compat");
    private static final String BLOCK_STATE = "Lnet/minecraft/world/level/block/state/BlockState;";

    private LateOverwrites() {}

    /** ga2 mixin simple name -> methods whose bodies get swapped (Mojang signatures). */
    private static final Map<String, List<String>> METHODS = Map.ofEntries(
            Map.entry("XoroshiroReseedMixin", List.of("setSeed(J)V")),
            Map.entry("SectionWriteMixin", List.of("setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;")),
            Map.entry("ProtoChunkReadsInspectMixin", List.of(
                    "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
                    "getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;")),
            Map.entry("FluidStateEmptyMixin", List.of("isEmpty()Z")),
            Map.entry("ChunkHeightsMixin", List.of("getMinY()I", "getHeight()I")),
            Map.entry("FullBlockShapeMixin", List.of("isShapeFullBlock(Lnet/minecraft/world/phys/shapes/VoxelShape;)Z")),
            Map.entry("HolderTagsMixin", List.of("is(Lnet/minecraft/tags/TagKey;)Z")),
            Map.entry("DirectSetMixin", List.of("contains(Lnet/minecraft/core/Holder;)Z")),
            Map.entry("WorldGenRegionHeightsMixin", List.of("getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I")),
            Map.entry("WorldGenRegionBiomesMixin", List.of("getUncachedNoiseBiome(III)Lnet/minecraft/core/Holder;")),
            Map.entry("LinearPaletteMixin", List.of("idFor(Ljava/lang/Object;Lnet/minecraft/world/level/chunk/PaletteResize;)I")),
            Map.entry("HashMapPaletteMixin", List.of("idFor(Ljava/lang/Object;Lnet/minecraft/world/level/chunk/PaletteResize;)I")),
            Map.entry("ImprovedNoiseMixin", List.of("noise(DDD)D", "noise(DDDDD)D")),
            Map.entry("PerlinNoiseMixin", List.of("getValue(DDD)D", "getValue(DDDDD)D", "wrap(D)D")),
            Map.entry("BlendedNoiseMixin", List.of("compute(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)D")),
            Map.entry("NoiseChunkSurfaceMixin", List.of("preliminarySurfaceLevel(II)I")),
            Map.entry("SplineMultipointMapMixin", List.of("mapAll(Lnet/minecraft/util/CubicSpline$CoordinateVisitor;)Lnet/minecraft/util/CubicSpline;")),
            Map.entry("BiomeSourceLookupMixin", List.of("getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;")),
            Map.entry("RandomSpreadPlacementMixin", List.of("getPotentialStructureChunk(JII)Lnet/minecraft/world/level/ChunkPos;")),
            Map.entry("StructureReferencesMixin", List.of("createReferences(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/chunk/ChunkAccess;)V")),
            Map.entry("StructurePlacementRandomsMixin", List.of(
                    "probabilityReducer(JIIIF)Z",
                    "legacyProbabilityReducerWithDouble(JIIIF)Z",
                    "legacyArbitrarySaltProbabilityReducer(JIIIF)Z",
                    "legacyPillagerOutpostReducer(JIIIF)Z")),
            Map.entry("RuleProcessorRandomMixin", List.of("processBlock(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate$StructureBlockInfo;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate$StructureBlockInfo;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;)Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate$StructureBlockInfo;")));

    /**
     * Runtime internal name of each class a ga2 mixin with listed methods applies to -> those method
     * keys: calls to these on that class in a kept vanilla body go to their kept bodies.
     */
    private static final Map<String, Set<String>> LISTED = new ConcurrentHashMap<>();

    /** ga2 mixin simple name -> methods whose vanilla body is only kept, not swapped (Mojang signatures). */
    private static final Map<String, List<String>> KEPT = Map.of("NormalNoiseAccessor", List.of("getValue(DDD)D"));

    /** Notes a class that a ga2 mixin applies to, with the mixin's listed methods, before any class is changed. */
    public static void target(String targetClassName, String mixinSimpleName) {
        if (METHODS.containsKey(mixinSimpleName)) {
            LISTED.computeIfAbsent(targetClassName.replace('.', '/'), k -> ConcurrentHashMap.newKeySet())
                    .addAll(METHODS.get(mixinSimpleName));
        }
    }

    /** Listed method keys for one emitted ga2 mixin (empty if none). */
    public static List<String> methods(String mixinSimpleName) {
        return METHODS.getOrDefault(mixinSimpleName, List.of());
    }

    /**
     * Swap each listed vanilla method's body with ga2's {@code ga2$} variant
     * (same descriptor and same static-ness). Returns the methods that could
     * not be swapped; those keep their vanilla body.
     */
    public static List<String> install(ClassNode target, List<String> methods) {
        List<String> missing = new ArrayList<>();
        // Mojang name of the target class, needed to map each Mojang key to the runtime method
        // name.
        String owner = Names.mojangClass(target.name);
        for (String m : methods) {
            // Keys are name plus descriptor, e.g. "noise(DDD)D" splits at index 5 into "noise" and
            // "(DDD)D"; a key without '(' throws here.
            int paren = m.indexOf('(');
            String name = m.substring(0, paren);
            // Both lookups compare against runtime descriptors, so the Mojang descriptor is
            // remapped first.
            String desc = Names.runtimeDesc(m.substring(paren));
            MethodNode vanilla = find(target, Names.runtimeMethod(owner, name, m.substring(paren)), desc);
            // The ga2$ variant keeps its literal prefix; only the vanilla name goes through
            // remapping.
            MethodNode fast = find(target, "ga2$" + name, desc);
            // Static-ness must match, or the copied body would read its locals from the wrong
            // slots (slot 0 holds this only in instance methods).
            if (vanilla == null || fast == null || (vanilla.access & Opcodes.ACC_STATIC) != (fast.access & Opcodes.ACC_STATIC)) {
                missing.add(m);
                continue;
            }
            // Reached only when both methods exist with equal descriptor and static-ness; the ga2$
            // method itself stays in the class unchanged.
            target.methods.add(game(vanilla, name));
            copyBody(fast, vanilla);
        }
        // One warning per class lists every skipped key; callers get the same list back.
        if (!missing.isEmpty()) {
            LOGGER.warn("{}: no replacement for {} -> vanilla methods kept", owner, missing);
        }
        return missing;
    }

    /**
     * Keeps the vanilla body of each method {@link #KEPT} lists for the mixin, and of each listed
     * method whose swap was skipped, as {@code ga2$game$name}.
     */
    public static void keep(ClassNode target, String mixinSimpleName) {
        String owner = Names.mojangClass(target.name);
        for (String m : Stream.concat(KEPT.getOrDefault(mixinSimpleName, List.of()).stream(),
                methods(mixinSimpleName).stream()).toList()) {
            int paren = m.indexOf('(');
            String name = m.substring(0, paren);
            String desc = m.substring(paren);
            MethodNode vanilla = find(target, Names.runtimeMethod(owner, name, desc), Names.runtimeDesc(desc));
            if (vanilla != null && find(target, "ga2$game$" + name, vanilla.desc) == null) {
                target.methods.add(game(vanilla, name));
            }
        }
    }

    /**
     * A copy of the vanilla body named {@code ga2$game$name}, whose calls to listed methods go to
     * their kept bodies, so it runs the game's code throughout. Only the self-check calls it.
     */
    private static MethodNode game(MethodNode vanilla, String name) {
        MethodNode game = new MethodNode(vanilla.access, "ga2$game$" + name, vanilla.desc, vanilla.signature, null);
        copyBody(vanilla, game);
        for (AbstractInsnNode i = game.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i instanceof MethodInsnNode call && LISTED.getOrDefault(call.owner, Set.of())
                    .contains(Names.mojangMethodKey(call.name, call.desc))) {
                call.name = "ga2$game$" + Names.mojangMethod(call.name);
            }
        }
        return game;
    }

    /**
     * First match by exact name and descriptor, or null; overloads differ in descriptor, so they
     * never collide.
     */
    private static MethodNode find(ClassNode c, String name, String desc) {
        for (MethodNode m : c.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    /** Clone the source body (fresh labels) into the target; targets keep name/desc/access. */
    private static void copyBody(MethodNode from, MethodNode to) {
        // Labels are cloned before any instruction is copied, because jumps and switches may point
        // at labels that come later in the body.
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode i = from.instructions.getFirst(); i != null; i = i.getNext()) {
            if (i instanceof LabelNode label) {
                labels.put(label, new LabelNode());
            }
        }
        InsnList code = new InsnList();
        for (AbstractInsnNode i = from.instructions.getFirst(); i != null; i = i.getNext()) {
            // clone(labels) maps every label reference to its fresh copy, so the target never
            // shares label nodes with the source method.
            code.add(i.clone(labels));
        }
        // The vanilla body is dropped completely; nothing of it remains in the target method.
        to.instructions.clear();
        to.instructions.add(code);

        List<TryCatchBlockNode> handlers = new ArrayList<>();
        if (from.tryCatchBlocks != null) {
            for (TryCatchBlockNode tryCatch : from.tryCatchBlocks) {
                // Handler ranges point at the new labels; the old vanilla handlers are replaced,
                // not merged.
                handlers.add(new TryCatchBlockNode(labels.get(tryCatch.start),
                        labels.get(tryCatch.end), labels.get(tryCatch.handler), tryCatch.type));
            }
        }
        to.tryCatchBlocks = handlers;

        if (from.localVariables != null) {
            List<LocalVariableNode> locals = new ArrayList<>();
            for (LocalVariableNode local : from.localVariables) {
                locals.add(new LocalVariableNode(local.name, local.desc, local.signature,
                        labels.get(local.start), labels.get(local.end), local.index));
            }
            to.localVariables = locals;
        } else {
            // With no source locals the target keeps none, so stale vanilla entries cannot point
            // at labels that were removed.
            to.localVariables = null;
        }
        // These annotations refer to the vanilla labels and locals, so they are cleared instead of
        // carried over.
        to.visibleLocalVariableAnnotations = null;
        to.invisibleLocalVariableAnnotations = null;

        // Stack and locals sizes come from the copied body; the old values could be too small for
        // it.
        to.maxStack = from.maxStack;
        to.maxLocals = from.maxLocals;
    }
}
