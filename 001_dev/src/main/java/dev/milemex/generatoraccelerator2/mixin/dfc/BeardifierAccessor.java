/*
 * Exposes a Beardifier's private pieces and junctions lists through Mixin-generated getters, so
 * code outside the class can read them directly.
 */
package dev.milemex.generatoraccelerator2.mixin.dfc;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Beardifier.class)
public interface BeardifierAccessor {
   
   @Accessor("pieces") List<Beardifier.Rigid> ga2$pieces();
   @Accessor("junctions") List<JigsawJunction> ga2$junctions();
}
