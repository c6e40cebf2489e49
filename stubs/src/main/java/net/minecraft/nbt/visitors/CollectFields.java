// Stand-in for Minecraft's CollectFields: keeps only the selected fields of a scanned root compound.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

public class CollectFields implements StreamTagVisitor {
    private final FieldSelector[] selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) { this.selectors = selectors; }

    @Override
    public void visitRoot(Tag root) {
        if (!(root instanceof CompoundTag compound)) return;
        CompoundTag out = new CompoundTag();
        for (FieldSelector s : selectors) {
            Tag t = compound.get(s.name());
            if (t != null && t.getType() == s.type()) out.put(s.name(), t.copy());
        }
        this.result = out;
    }

    /** The collected fields, or null before a root compound was scanned. */
    public Tag getResult() { return result; }
}
