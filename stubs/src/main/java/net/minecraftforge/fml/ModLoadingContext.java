// Stand-in for Forge FML's ModLoadingContext: which mod is being constructed.
package net.minecraftforge.fml;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private volatile ModContainer activeContainer;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Set by the loader before it constructs a mod's entry class. */
    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }
}
