// Stand-in for Minecraft's JigsawBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class JigsawBlockEntity {

    public enum JointType {
        ROLLABLE("rollable"),
        ALIGNED("aligned");

        private final String name;

        JointType(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }
    }
}
