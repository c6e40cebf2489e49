/*
 * Registers two Confluence adapters. One installs PlacementPipeline.position as a call into
 * Confluence's merged wrap handler on PlacedFeature. The other, for the section codec, always
 * reports success and installs nothing. For each position, the hook passes the handler a
 * one-element stream, the placement consumer, and FOR_EACH as the operation it wraps, so
 * Confluence is offered each position separately.
 */
package dev.milemex.generatoraccelerator2.compat.confluence;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.features.placement.PlacementPipeline;

import java.lang.invoke.MethodHandle;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Runs Confluence's {@code PlacedFeatureMixin} wrap from GA2's placement
 * pipeline, offering it each position as a single-element stream.
 */
public final class ConfluenceFeatures {
    private ConfluenceFeatures() {}

    public static void register() {
        CompatAdapters.register(FeatureTargets.compatKey("placementPipeline"),
            ConfluenceMixins.PLACED_FEATURE, ConfluenceFeatures::setUp);
        // Setup reports success for the section codec key without installing any hook.
        CompatAdapters.register("storage.sectionCodec",
            ConfluenceMixins.CHUNK_SERIALIZER, () -> true);
    }

    /** The wrapped original: hands every position of the stream to the consumer. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final Operation<Void> FOR_EACH = args -> {
        Stream<BlockPos> stream = (Stream<BlockPos>) args[0];
        Consumer<BlockPos> consumer = (Consumer<BlockPos>) args[1];
        stream.forEach(consumer);
        return null;
    };

    private static boolean setUp() {
        // The handler is found by name rather than exact match: a merged method whose name ends in
        // $wrap and contains confluence, with this signature.
        MethodHandle handler = Reflect.mergedMethod(PlacedFeature.class,
            name -> name.endsWith("$wrap") && name.contains("confluence"), false,
            void.class,
            Stream.class, Consumer.class, Operation.class,
            PlacementContext.class, RandomSource.class, MutableBoolean.class);
        if (handler == null) return false;
        PlacementPipeline.position = (placed, pos, place, ctx, random, success) -> {
            try {
                // Stream.of(pos) gives the handler a fresh single-position stream on every call,
                // since a stream can be consumed only once.
                handler.invoke((PlacedFeature) placed, Stream.of(pos), place, FOR_EACH,
                    ctx, random, success);
            } catch (Throwable t) {
                throw Reflect.unchecked(t);
            }
        };
        return true;
    }
}
