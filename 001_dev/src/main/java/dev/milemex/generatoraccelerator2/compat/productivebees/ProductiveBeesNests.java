package dev.milemex.generatoraccelerator2.compat.productivebees;

/**
 * Holds the Productive Bees mod id and the field key that marks its nest recipe cache as made
 * concurrent.
 */
public final class ProductiveBeesNests {

    public static final String MOD_ID = "productivebees";

    /** Recipe cache read into the worldgen path. */
    public static final String RECIPES =
            "cy/jdkdigital/productivebees/common/block/SolitaryNest.recipes";

    private ProductiveBeesNests() {}
}
