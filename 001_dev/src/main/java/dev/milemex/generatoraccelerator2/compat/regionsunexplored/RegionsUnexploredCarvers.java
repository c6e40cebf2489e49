/*
 * Registers a "carvers.replay" adapter on the Regions Unexplored carver mixin. Its setup reads
 * four blocks from static fields of RUBlocks by reflection. It passes the two grass blocks to
 * CarveBlocks.addSurface and the two dirt blocks to CarveBlocks.addDirt. Setup reports false if
 * any lookup throws.
 */
package dev.milemex.generatoraccelerator2.compat.regionsunexplored;

import dev.milemex.generatoraccelerator2.carver.CarveBlocks;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

/** Regions Unexplored's grass and dirt blocks, handed to GA2's carver replay. Looked up by RUBlocks field name. */
public final class RegionsUnexploredCarvers {

    /**
     * The class is named as a string and loaded reflectively, so this class has no compile-time
     * link to Regions Unexplored.
     */
    private static final String BLOCKS = "net.regions_unexplored.registry.RUBlocks";

    private RegionsUnexploredCarvers() {
    }

    public static void register() {
        CompatAdapters.register("carvers.replay", RegionsUnexploredMixins.CARVER,
                RegionsUnexploredCarvers::setUp);
    }

    private static boolean setUp() {
        try {
            // All four lookups happen before either add call. If any lookup fails, CarveBlocks is
            // left untouched.
            Block peatGrass = block("PEAT_GRASS_BLOCK");
            Block siltGrass = block("SILT_GRASS_BLOCK");
            Block peatDirt = block("PEAT_DIRT");
            Block siltDirt = block("SILT_DIRT");
            CarveBlocks.addSurface(peatGrass, siltGrass);
            CarveBlocks.addDirt(peatDirt, siltDirt);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static Block block(String field) throws ReflectiveOperationException {
        // Passing true to forName runs RUBlocks' static initializer before the field is read.
        // getField finds only public fields, and get(null) throws NullPointerException for a
        // non-static field, which setUp catches.
        Object supplier = Class.forName(BLOCKS, true,
                RegionsUnexploredCarvers.class.getClassLoader()).getField(field).get(null);
        // The field must hold a Supplier whose get() returns a Block. A null field value or a
        // non-Block result throws, for example with the message
        // "net.regions_unexplored.registry.RUBlocks.PEAT_DIRT".
        if (supplier instanceof Supplier<?> s && s.get() instanceof Block b) {
            return b;
        }
        throw new NoSuchFieldException(BLOCKS + "." + field);
    }
}
