/*
 * Reads a class's bytecode by name into an ASM ClassNode without loading the class. It then checks
 * what can be asked of that node: method lookup, a 16-hex-digit fingerprint that ignores method
 * and local names, name-prefix search and declaration checks. It also checks that a class that
 * does not exist yields null everywhere.
 */
package dev.milemex.generatoraccelerator2.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;

/** Reading another class's code shape without loading it, as the compat gates do while mixins apply. */
class CodeShapeTest {

    /**
     * Set only by Shapes' static initialiser, so it stays false unless Shapes is initialised.
     */
    static boolean loaded;

    /** Read by name only: loading it would set {@link #loaded}. */
    static final class Shapes {
        static {
            loaded = true;
        }

        int twice(int x) {
            return x * 2;
        }

        int alsoTwice(int y) {
            return y * 2;
        }

        int thrice(int x) {
            return x * 3;
        }

        void mod$handler() {
        }
    }

    @Test
    void fingerprintsCodeOfAnUnloadedClass() {
        // The binary name with $ is what locates a nested class's bytes.
        ClassNode node = CodeShape.classNode(CodeShapeTest.class.getName() + "$Shapes");

        assertNotNull(node);
        String twice = CodeShape.fingerprint(CodeShape.method(node, "twice", "(I)I"));
        assertTrue(twice.matches("[0-9a-f]{16}"), twice);
        // same code under another name and local name: same fingerprint; other code: another one
        assertEquals(twice, CodeShape.fingerprint(CodeShape.method(node, "alsoTwice", null)));
        assertNotEquals(twice, CodeShape.fingerprint(CodeShape.method(node, "thrice", null)));
        assertEquals("mod$handler", CodeShape.methodStarting(node, "mod$").name);
        assertTrue(CodeShape.declares(node, "thrice"));
        assertFalse(CodeShape.declares(node, "fourTimes"));
        // Still false after all the reads above, so none of them initialised Shapes.
        assertFalse(loaded);
    }

    @Test
    void missingCodeMatchesNoFingerprint() {
        ClassNode none = CodeShape.classNode("no.such.Processor");

        assertNull(none);
        assertNull(CodeShape.method(none, "process", null));
        assertFalse(CodeShape.declares(none, "process"));
        // A null method yields a value that is not a 16-hex-digit fingerprint, so it can match no
        // recorded one.
        assertFalse(CodeShape.fingerprint(null).matches("[0-9a-f]{16}"));
    }
}
