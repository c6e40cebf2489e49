/*
 * Holds the Magnum Torch class names, the state.poiSkip entry for its ServerLevel mixin, and
 * codeKnown. That method reads the TorchPositions class through CodeShape, fingerprints two of its
 * methods and compares them with stored values. MagnumTorchPoi calls it only after the torch block
 * class resolves, and enables the POI skip only if it returns true.
 */
package dev.milemex.generatoraccelerator2.compat.magnumtorch;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CodeShape;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

/** Magnum Torch registry paths and checks that these answers still mean what we think. */
public final class MagnumTorchMixins {

    private MagnumTorchMixins() {}

    private static final Logger LOGGER = Ga2Log.get("Compat");

    public static final String MOD_ID = "magnumtorch";

    public static final String SERVER_LEVEL =
        "fuzs.magnumtorch.common.mixin.ServerLevelMixin";
    public static final String TORCH_POSITIONS =
        "fuzs.magnumtorch.common.attachment.TorchPositions";
    public static final String TORCH_BLOCK =
        "fuzs.magnumtorch.common.world.level.block.MagnumTorchBlock";

    /**
     * Ties ServerLevelMixin's updatePOIOnBlockStateChange to the state.poiSkip feature, with a
     * note saying that torch block changes are still reported.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
        new KnownMixins.Entry(MOD_ID, "state.poiSkip", SERVER_LEVEL,
                              Set.of("updatePOIOnBlockStateChange"),
                              "Magnum torches still keep mobs away. GA2 still reports every block change that involves a magnum torch.")
    );

    /**
     * Expected fingerprints, compared by exact string equality in codeKnown; the strings only have
     * meaning as such a comparison.
     */
    private static final String ON_CHANGE = "acc46e83af2c2962";
    private static final String TORCH_TYPE = "2503695c5f4bfafb";

    /** True if both fingerprinted TorchPositions methods still match the known code; otherwise the POI skip stays off. */
    static boolean codeKnown() {
        ClassNode torches = CodeShape.classNode(TORCH_POSITIONS);
        String onChange = CodeShape.fingerprint(CodeShape.method(torches, "onBlockStateChange", null));
        String torchType = CodeShape.fingerprint(CodeShape.method(torches, "getMagnumTorchType", null));
        // Both fingerprints must match; one mismatch is enough to return false.
        if (onChange.equals(ON_CHANGE) && torchType.equals(TORCH_TYPE)) return true;
        // Logs the actual fingerprints next to the class name, so they can be compared with the
        // constants above.
        LOGGER.info("{}: unknown code ({}, {}) -> POI skip off", TORCH_POSITIONS, onChange, torchType);
        return false;
    }
}
