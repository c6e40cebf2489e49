package dev.milemex.generatoraccelerator2.state;

/** Switch for the palette-copy optimization. */
public final class PaletteCopy {
    private PaletteCopy() {}

    /** Main kill-switch for the palette-copy optimization (runtime -Dgeneratoraccelerator2.paletteCopy=false). */
    public static boolean ENABLED =
            !"false".equals(System.getProperty("generatoraccelerator2.paletteCopy"));
}
