package dev.milemex.generatoraccelerator2.mixin.structure;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_3751;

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
@Mixin(class_3751.class_4991.class)
public abstract class JigsawJointTypeMixin {

    /**
     * Built on first use and then only read; volatile so another thread sees a fully built map.
     */
    @Unique
    private static volatile Map<String, class_3751.class_4991> ga2$byName;

    @Inject(method = "method_26401", at = @At("HEAD"), cancellable = true)
    private static void ga2$table(String name,
                                  CallbackInfoReturnable<Optional<class_3751.class_4991>> cir) {
        // Two threads may both see null and each build a table; both tables hold the same entries,
        // so whichever is kept gives the same answers.
        Map<String, class_3751.class_4991> table = ga2$byName;
        if (table == null) {
            table = new HashMap<>();
            for (class_3751.class_4991 type : class_3751.class_4991.values()) {
                // putIfAbsent keeps the first constant in declaration order when two share a name,
                // the same one a front-to-back scan of values() would find.
                table.putIfAbsent(type.method_15434(), type);
            }
            ga2$byName = table;
        }
        cir.setReturnValue(Optional.ofNullable(table.get(name)));
    }
}
