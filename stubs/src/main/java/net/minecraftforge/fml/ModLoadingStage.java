// Stand-in for Forge FML's ModLoadingStage: only the stage this project names.
package net.minecraftforge.fml;

public enum ModLoadingStage {
    CONSTRUCT
}
