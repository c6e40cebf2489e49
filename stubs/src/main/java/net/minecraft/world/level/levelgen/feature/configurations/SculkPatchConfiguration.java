// Stand-in for Minecraft's SculkPatchConfiguration: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.util.valueproviders.IntProvider;

public record SculkPatchConfiguration(int chargeCount, int amountPerCharge, int spreadAttempts, int growthRounds,
        int spreadRounds, IntProvider extraRareGrowths, float catalystChance) implements FeatureConfiguration {
}
