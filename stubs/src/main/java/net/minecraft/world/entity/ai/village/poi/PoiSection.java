// Stand-in for Minecraft's PoiSection: the points of interest of one section, keyed by packed local position.
package net.minecraft.world.entity.ai.village.poi;

import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectOpenHashMap;
import net.minecraft.core.SectionPos;

public class PoiSection {
    private final Short2ObjectMap<PoiRecord> records = new Short2ObjectOpenHashMap<>();

    /** Adds a record; false if the position already holds one. */
    public boolean add(PoiRecord record) {
        short key = SectionPos.sectionRelativePos(record.getPos());
        if (records.containsKey(key)) return false;
        records.put(key, record);
        return true;
    }
}
