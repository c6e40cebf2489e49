// Stand-in for Forge FML's FMLEnvironment: the stand-in game runs with Mojang's names, as a Forge development environment does.
package net.minecraftforge.fml.loading;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    public static final boolean production = false;

    /** The naming of the running game's classes: "mcp" for Mojang's names, "srg" for Forge's. */
    public static final String naming = "mcp";
}
