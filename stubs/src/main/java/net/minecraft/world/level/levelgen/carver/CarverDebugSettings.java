// Stand-in for Minecraft's CarverDebugSettings: only the members this project calls.
package net.minecraft.world.level.levelgen.carver;

public class CarverDebugSettings {
    private final boolean debugMode;

    public CarverDebugSettings(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
