/*
 * Wraps the store to SolitaryNest's static recipes field inside its class initializer. The field
 * receives a ConcurrentHashMap copy of the map the initializer built, in place of that map. The
 * copy is then reported to ConcurrentStatics under the field path from
 * ProductiveBeesNests.RECIPES.
 */
package dev.milemex.generatoraccelerator2.compat.productivebees.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.productivebees.ProductiveBeesNests;
import dev.milemex.generatoraccelerator2.features.modded.ConcurrentStatics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Productive Bees' solitary-nest recipe cache read into the worldgen path, made thread-safe. Write-once at class init. */
@Mixin(targets = "cy.jdkdigital.productivebees.common.block.SolitaryNest", remap = false)
public abstract class SolitaryNestRecipesMixin {

    /**
     * With require = 0, the mixin still applies without error if no PUTSTATIC to this field is
     * found. In that case the field keeps its original map and made is never called.
     */
    @WrapOperation(method = "<clinit>", at = @At(value = "FIELD",
                    target = "Lcy/jdkdigital/productivebees/common/block/SolitaryNest;recipes:Ljava/util/Map;",
                    opcode = Opcodes.PUTSTATIC), require = 0)
    private static void ga2$concurrentRecipes(Map<String, ?> recipes, Operation<Void> original) {
        // The ConcurrentHashMap constructor copies every entry. A null map, or a null key or value
        // in it, throws here during class initialisation.
        original.call(new ConcurrentHashMap<>(recipes));
        // This runs only after the original store has put the concurrent copy into the field.
        ConcurrentStatics.made(ProductiveBeesNests.RECIPES);
    }
}
