/*
 * Implements the platform hook service for a Fabric runtime by answering each hook directly from
 * block-state, processor and loader calls. Its only state is FLUID_RENDERING, read once at class
 * initialisation, and the FIND_BLOCKS method name used by the reflective check in
 * plainBlockSearch. Fluid rendering questions go to FabricWaterRendering only when the Fabric
 * fluid rendering module is loaded.
 */
package dev.milemex.generatoraccelerator2.platform.fabric;

import dev.milemex.generatoraccelerator2.fabric.mixin.BiomeClimateAccessor;
import dev.milemex.generatoraccelerator2.platform.Names;
import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1299;
import net.minecraft.class_156;
import net.minecraft.class_1922;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_3103;
import net.minecraft.class_3491;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3611;
import net.minecraft.class_4538;
import net.minecraft.class_5819;

public final class FabricPlatformHooks implements PlatformHooks.Service {
    /**
     * Fixed when the class initialises, so a module that loads later does not change it.
     */
    private static final boolean FLUID_RENDERING =
            FabricLoader.getInstance().isModLoaded("fabric-rendering-fluids-v1");


    @Override
    public boolean mayEmitLight(class_2680 state) {
        // Any nonzero value counts as possibly emitting light, and lightEmission returns that same
        // value, so the two hooks stay consistent.
        return state.method_26213() != 0;
    }

    @Override
    public boolean positionalLightEmission(Class<?> blockClass) {
        // No block class is reported as position-dependent, which matches lightEmission ignoring
        // level and pos.
        return false;
    }

    @Override
    public int lightEmission(class_2680 state, class_1922 level, class_2338 pos) {
        return state.method_26213();
    }

    private static final String FIND_BLOCKS = Names.runtimeMethod(
            "net/minecraft/world/level/chunk/ChunkAccess",
            "findBlocks", "(Ljava/util/function/Predicate;Ljava/util/function/BiConsumer;)V");

    @Override
    public boolean plainBlockSearch(Class<? extends class_2791> chunkClass) {
        // Only the declaration on the chunk base class itself is the plain search; a missing method or a
        // linkage failure counts as not plain.
        try {
            Method m = chunkClass.getMethod(FIND_BLOCKS, Predicate.class, BiConsumer.class);
            // getMethod also finds public inherited methods, so a subclass override makes the
            // declaring class differ and the result false.
            return m.getDeclaringClass() == class_2791.class;
        } catch (NoSuchMethodException | LinkageError | RuntimeException e) {
            return false;
        }
    }

    @Override
    public class_1299<?> randomMonsterRoomMob(class_5819 random) {
        return class_156.method_27173(class_3103.field_13699, random);
    }

    @Override
    public boolean isEmpty(class_2680 state) {
        return state.method_27852(class_2246.field_10124) || state.method_27852(class_2246.field_10243)
                || state.method_27852(class_2246.field_10543);
    }

    @Override
    public class_1959.class_5482 climateSettings(class_1959 biome) {
        // The cast through Object lets the compiler accept the cast to the mixin accessor
        // interface.
        return ((BiomeClimateAccessor) (Object) biome).ga2$climateSettings();
    }

    @Override
    public class_3499.class_3501 processTemplateBlock(class_3491 processor, class_4538 level, class_2338 offset,
            class_2338 pivot, class_3499.class_3501 raw, class_3499.class_3501 placed,
            class_3492 settings, class_3499 template) {
        // The template argument is accepted but not passed on.
        return processor.method_15110(level, offset, pivot, raw, placed, settings);
    }

    @Override
    public boolean vanillaFluidRendering(class_3611 fluid) {
        // Without the module, every fluid counts as vanilla-rendered, and short-circuiting means
        // the registry is never queried.
        return !FLUID_RENDERING || FabricWaterRendering.builtIn(fluid);
    }

}
