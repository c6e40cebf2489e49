/*
 * Checks ModdedStructures.lock: a mod structure whose class keeps no static state gets no lock,
 * mod structures that keep static state all get one shared lock object, and a vanilla structure
 * gets none. The three fixtures differ only in the static fields their classes declare: none, a
 * map and a counter. Their type() bodies only serve to touch that state.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.structures.NetherFossilStructure;

import org.junit.jupiter.api.Test;

class ModdedStructuresTest {

    /** A mod's structure that keeps nothing between starts. */
    static final class Tower extends Structure {
        @Override
        public StructureType<?> type() {
            // Returns null; the test never calls it.
            return null;
        }
    }

    /** A mod's structure that remembers its starts in a static map. */
    static final class Camp extends Structure {
        /**
         * Static and mutable, shared by every Camp instance across all starts.
         */
        static final Map<Long, Integer> STARTS = new HashMap<>();

        @Override
        public StructureType<?> type() {
            STARTS.put(System.nanoTime(), STARTS.size());
            return null;
        }
    }

    static final class Ruin extends Structure {
        /**
         * Like Camp's map, static state shared by all instances, here a plain counter.
         */
        static int made;

        @Override
        public StructureType<?> type() {
            made++;
            return null;
        }
    }

    @Test
    void startsOfModdedStructuresWithSharedStateShareOneLock() {
        assertNull(ModdedStructures.lock(new Tower()));
        Object camp = ModdedStructures.lock(new Camp());
        assertNotNull(camp);
        // Camp and Ruin must get the very same object rather than one lock per class.
        assertSame(camp, ModdedStructures.lock(new Ruin()), "two such structures may share state with each other");
        assertNull(ModdedStructures.lock(new NetherFossilStructure((HeightProvider) null)), "vanilla runs freely");
    }
}
