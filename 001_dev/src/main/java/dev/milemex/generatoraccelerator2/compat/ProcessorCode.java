package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.structure.TemplatePlacement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.objectweb.asm.tree.ClassNode;

/** Compat hook: a structure processor is recognized by its code and classified for template
 *  placement. An unrecognized version leaves its placements processing the whole template. */
public final class ProcessorCode {

    private ProcessorCode() {}

    private static final String STRUCTURE_PROCESSOR =
            "net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor";
    /** The block steps a processor class may declare; an unvetted one rejects the entry. */
    private static final List<String> BLOCK_METHODS = List.of(
            "processBlock", "process", "finalizeProcessing");

    /** One processor: its class, the kind it is classified as, and the expected fingerprints of
     *  the block steps the class itself declares, keyed by method name. */
    public record Entry(String className, TemplatePlacement.Kind kind,
                        Map<String, String> fingerprints) {}

    /** Checks each entry against the loaded code and registers the classifier for the
     *  recognized processors. */
    public static void register(List<Entry> entries) {
        // Only entries whose code fully matches land here; the classifier answers null for any
        // other processor class, which leaves it processing the whole template.
        Map<String, TemplatePlacement.Kind> kinds = new HashMap<>();
        for (Entry e : entries) {
            String why = mismatch(e);
            if (why == null) {
                kinds.put(e.className(), e.kind());
                continue;
            }
            Ga2Log.get("Compat").info("{}: {} -> its placements process the whole template",
                    e.className(), why);
        }
        if (!kinds.isEmpty()) {
            // The map is captured by the classifier, so it must not change after this point; an
            // empty map registers nothing at all.
            TemplatePlacement.addClassifier(
                    (processor, registries) -> kinds.get(processor.getClass().getName()));
        }
    }

    /** Why an entry is not recognized, or {@code null} when it is. */
    @Nullable
    private static String mismatch(Entry e) {
        // The fingerprints are taken from this node, so a class that cannot be found shows up
        // either in the fingerprint result or in the walk below.
        ClassNode own = CodeShape.classNode(e.className());
        // Each fingerprinted method must match the expected code exactly.
        for (Map.Entry<String, String> f : e.fingerprints().entrySet()) {
            String got = CodeShape.fingerprint(CodeShape.method(own, f.getKey(), null));
            if (!got.equals(f.getValue())) {
                return f.getKey() + ": unknown code (" + got + ")";
            }
        }
        // Walk up to StructureProcessor: no class on the way may declare a block step, except
        // the entry's own class for the steps it has fingerprinted.
        String name = e.className();
        // The walk stops only on reaching StructureProcessor itself, so a chain that ends anywhere
        // else is rejected in the loop.
        while (!STRUCTURE_PROCESSOR.equals(name)) {
            ClassNode node = CodeShape.classNode(name);
            // A class that cannot be loaded, or one without a superclass (java.lang.Object), means
            // StructureProcessor was never reached.
            if (node == null || node.superName == null) {
                return "not a structure processor (" + name + ")";
            }
            for (String method : BLOCK_METHODS) {
                if (!CodeShape.declares(node, method)) continue;
                // Only the entry's own class may declare a block step, and only one it
                // fingerprinted; an inherited override would run unchecked code.
                if (name.equals(e.className()) && e.fingerprints().containsKey(method)) continue;
                return name + " declares " + method;
            }
            // ASM stores internal names with slashes, while classNode and STRUCTURE_PROCESSOR use
            // dotted names.
            name = node.superName.replace('/', '.');
        }
        return null;
    }
}
