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

        /** The joint type of the name, if any. */
        public static java.util.Optional<JointType> byName(String name) {
            for (JointType type : values()) {
                if (type.name.equals(name)) return java.util.Optional.of(type);
            }
            return java.util.Optional.empty();
        }
    }
}
