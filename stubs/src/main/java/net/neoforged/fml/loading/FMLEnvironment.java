// Stand-in for NeoForge FML's FMLEnvironment: the stand-in game runs as a production environment.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    public static boolean isProduction() {
        return true;
    }
}
