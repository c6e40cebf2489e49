package dev.milemex.generatoraccelerator2.mixin.structure;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.entity.JigsawBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Looks up {@code JigsawJoint.Type} by name through a lazily built name→type map instead of
 * scanning {@code values()}. The same constants are returned, and {@code Optional.empty()} for
 * unknown names.
 */
@Mixin(JigsawBlockEntity.JointType.class)
public abstract class JigsawJointTypeMixin {

    /**
     * Built on first use and then only read; volatile so another thread sees a fully built map.
     */
    @Unique
    private static volatile Map<String, JigsawBlockEntity.JointType> ga2$byName;

    @Inject(method = "byName", at = @At("HEAD"), cancellable = true)
    private static void ga2$table(String name,
                                  CallbackInfoReturnable<Optional<JigsawBlockEntity.JointType>> cir) {
        // Two threads may both see null and each build a table; both tables hold the same entries,
        // so whichever is kept gives the same answers.
        Map<String, JigsawBlockEntity.JointType> table = ga2$byName;
        if (table == null) {
            table = new HashMap<>();
            for (JigsawBlockEntity.JointType type : JigsawBlockEntity.JointType.values()) {
                // putIfAbsent keeps the first constant in declaration order when two share a name,
                // the same one a front-to-back scan of values() would find.
                table.putIfAbsent(type.getSerializedName(), type);
            }
            ga2$byName = table;
        }
        cir.setReturnValue(Optional.ofNullable(table.get(name)));
    }
}
