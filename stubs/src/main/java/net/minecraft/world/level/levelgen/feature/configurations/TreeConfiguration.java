// Stand-in for Minecraft's TreeConfiguration: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.levelgen.feature.featuresize.FeatureSize;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.rootplacers.RootPlacer;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

public class TreeConfiguration implements FeatureConfiguration {
    public final TrunkPlacer trunkPlacer;
    public final FoliagePlacer foliagePlacer;
    public final Optional<RootPlacer> rootPlacer;
    public final FeatureSize minimumSize;
    public final List<TreeDecorator> decorators;
    public final boolean ignoreVines;

    public TreeConfiguration(TrunkPlacer trunkPlacer, FoliagePlacer foliagePlacer, Optional<RootPlacer> rootPlacer,
            FeatureSize minimumSize, List<TreeDecorator> decorators, boolean ignoreVines) {
        this.trunkPlacer = trunkPlacer;
        this.foliagePlacer = foliagePlacer;
        this.rootPlacer = rootPlacer;
        this.minimumSize = minimumSize;
        this.decorators = decorators;
        this.ignoreVines = ignoreVines;
    }
}
