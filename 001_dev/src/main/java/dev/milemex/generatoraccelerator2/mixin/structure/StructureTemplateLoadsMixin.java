/*
 * Hooks StructureTemplateManager in two places so template loading follows TemplateLoads. When the
 * constructor finishes, the manager's repository map is replaced with the one TemplateLoads
 * provides, if it provides one. Inside get, the map's computeIfAbsent call is handed to
 * TemplateLoads.get with the map, id, loader and original operation, which decides how the lookup
 * proceeds.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.structure.TemplateLoads;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes {@link StructureTemplateManager} loads through {@link TemplateLoads} and swaps in its repository when one is provided. */
@Mixin(StructureTemplateManager.class)
public abstract class StructureTemplateLoadsMixin {

    /**
     * Mutable removes the final modifier so the constructor hook below can assign a different map.
     */
    @Shadow
    @Final
    @Mutable
    private Map<Identifier, Optional<StructureTemplate>> structureRepository;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$softRepository(final CallbackInfo ci) {
        final Map<Identifier, Optional<StructureTemplate>> soft = TemplateLoads.repository();
        // A null repository leaves the map built by the vanilla constructor in place.
        if (soft != null) {
            this.structureRepository = soft;
        }
    }

    @WrapOperation(
            method = "get(Lnet/minecraft/resources/Identifier;)Ljava/util/Optional;",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/Map;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;"))
    private Object ga2$loadAlone(
            final Map<Object, Object> map,
            final Object id,
            final Function<Object, Object> load,
            final Operation<Object> original) {
        // The original operation is passed along, so TemplateLoads can still run the plain
        // computeIfAbsent itself.
        return TemplateLoads.get(map, id, load, original);
    }
}
