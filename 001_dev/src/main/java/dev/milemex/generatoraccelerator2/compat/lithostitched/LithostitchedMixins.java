package dev.milemex.generatoraccelerator2.compat.lithostitched;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;
import dev.milemex.generatoraccelerator2.platform.Names;

/**
 * Facts about Lithostitched mixins that GA2 runs beside, and the bytecode check that decides
 * whether the injector-list mixin may apply to {@code InjectorBiomeSource}.
 */
public final class LithostitchedMixins {

    private LithostitchedMixins() {}

    public static final String MOD_ID = "lithostitched";

    public static final String NETHER_FOSSIL =
            "dev.worldgen.lithostitched.mixin.common.template.NetherFossilStructureMixin";

    public static final String INJECTOR_LIST_MIXIN =
            "dev.milemex.generatoraccelerator2.compat.lithostitched.mixin.InjectorBiomeSourceMixin";
    public static final String INJECTOR_VERIFY_MIXIN =
            "dev.milemex.generatoraccelerator2.compat.lithostitched.mixin.InjectorBiomeSourceVerifyMixin";
    private static final String INJECTOR_SOURCE =
            "dev.worldgen.lithostitched.impl.worldgen.biomeinjector.internal.InjectorBiomeSource";
    private static final String NOISE_BIOME =
            "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;";
    private static final String BIOME_RESOLVER = "net/minecraft/world/level/biome/BiomeResolver";
    private static final String PARAMETER_LIST = "net/minecraft/world/level/biome/Climate$ParameterList";

    public static final String TERRABLENDER_RESOLVER =
            "dev.worldgen.lithostitched.mixin.common.compat.terrablender.NoiseBasedChunkGeneratorMixin";

    /**
     * Whether {@code InjectorBiomeSource.getNoiseBiome} has the shape the injector-list mixin
     * relies on; false when the class or method cannot be read.
     */
    public static boolean injectorListShapeOk() {
        try {
            org.objectweb.asm.tree.ClassNode node = org.spongepowered.asm.service.MixinService.getService()
                    .getBytecodeProvider()
                    .getClassNode(INJECTOR_SOURCE);
            for (org.objectweb.asm.tree.MethodNode m : node.methods) {
                // Names are mapped to Mojang names before comparing, so the check holds under
                // whatever mappings the runtime uses.
                if (Names.mojangMethodKey(m.name, m.desc).equals(NOISE_BIOME)) return biomeLocalShapeOk(m);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Requires: no try/catch blocks, exactly one {@code Holder} local, exactly one read of
     * {@code ReplacePartially.CODEC}; before that read every biome lookup is returned directly or
     * stored into the holder local, and every store into the holder local comes from a biome
     * lookup; after it there are no jumps back before the read and no switches. At least one
     * lookup must be stored.
     */
    private static boolean biomeLocalShapeOk(org.objectweb.asm.tree.MethodNode m) {
        // A try/catch block makes the control flow too open to reason about, so the shape is
        // rejected.
        if (m.localVariables == null || (m.tryCatchBlocks != null && !m.tryCatchBlocks.isEmpty())) return false;
        int slot = -1;
        for (org.objectweb.asm.tree.LocalVariableNode v : m.localVariables) {
            if (Names.mojangDesc(v.desc).equals("Lnet/minecraft/core/Holder;")) {
                // With two Holder locals it is unclear which one the mixin should watch, so the
                // check fails.
                if (slot >= 0) return false; // two holder locals: ambiguous, degrade
                slot = v.index;
            }
        }
        if (slot < 0) return false;
        org.objectweb.asm.tree.InsnList insns = m.instructions;
        int partial = -1;
        for (org.objectweb.asm.tree.AbstractInsnNode insn = insns.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof org.objectweb.asm.tree.FieldInsnNode f
                    && f.getOpcode() == org.objectweb.asm.Opcodes.GETSTATIC
                    && f.owner.equals("dev/worldgen/lithostitched/impl/worldgen/biomeinjector/ReplacePartially")
                    && f.name.equals("CODEC")) {
                // A second CODEC read makes the point the mixin targets ambiguous.
                if (partial >= 0) return false; // more than one CODEC read
                partial = insns.indexOf(insn);
            }
        }
        if (partial < 0) return false;
        int lookups = 0;
        for (org.objectweb.asm.tree.AbstractInsnNode insn = insns.getFirst(); insn != null; insn = insn.getNext()) {
            // The split is by instruction position in the list, which matches order of execution
            // only because later code may not jump back.
            int at = insns.indexOf(insn);
            if (at >= partial) {
                // After the CODEC read: no jump back before it, no switch.
                if (insn instanceof org.objectweb.asm.tree.JumpInsnNode j && insns.indexOf(j.label) < partial) return false;
                if (insn instanceof org.objectweb.asm.tree.TableSwitchInsnNode
                        || insn instanceof org.objectweb.asm.tree.LookupSwitchInsnNode) return false;
                continue;
            }
            if (insn instanceof org.objectweb.asm.tree.MethodInsnNode call && isBiomeLookup(call)) {
                org.objectweb.asm.tree.AbstractInsnNode next = real(call.getNext());
                // One cast may sit between the lookup and its use, as generics erase the return
                // type to Object.
                if (next != null && next.getOpcode() == org.objectweb.asm.Opcodes.CHECKCAST) next = real(next.getNext());
                // A lookup returned directly never reaches the CODEC read, so it does not matter
                // to the mixin.
                if (next != null && next.getOpcode() == org.objectweb.asm.Opcodes.ARETURN) continue;
                if (next instanceof org.objectweb.asm.tree.VarInsnNode st
                        && st.getOpcode() == org.objectweb.asm.Opcodes.ASTORE && st.var == slot) {
                    lookups++;
                    continue;
                }
                // A lookup result passed elsewhere means the holder local may not hold the queried
                // biome.
                return false; // lookup result used some other way
            }
            if (insn instanceof org.objectweb.asm.tree.VarInsnNode st
                    && st.getOpcode() == org.objectweb.asm.Opcodes.ASTORE && st.var == slot) {
                // Every store into the holder local must come straight from a lookup.
                org.objectweb.asm.tree.AbstractInsnNode prev = realBack(st.getPrevious());
                if (prev != null && prev.getOpcode() == org.objectweb.asm.Opcodes.CHECKCAST) {
                    prev = realBack(prev.getPrevious());
                }
                if (!(prev instanceof org.objectweb.asm.tree.MethodInsnNode prevCall)
                        || !isBiomeLookup(prevCall)) return false;
            }
        }
        // Without one stored lookup the holder local would never carry the biome, leaving the
        // mixin nothing to read.
        return lookups >= 1;
    }

    /** {@code BiomeResolver.getNoiseBiome} or {@code Climate.ParameterList.findValue}. */
    private static boolean isBiomeLookup(org.objectweb.asm.tree.MethodInsnNode call) {
        String owner = Names.mojangClass(call.owner);
        String name = Names.mojangMethod(call.name);
        return (owner.equals(BIOME_RESOLVER) && name.equals("getNoiseBiome"))
                || (owner.equals(PARAMETER_LIST) && name.equals("findValue"));
    }
    /** Skip the label / line-number / frame pseudo-insns. */
    private static org.objectweb.asm.tree.AbstractInsnNode real(org.objectweb.asm.tree.AbstractInsnNode i) {
        while (i != null && i.getOpcode() < 0) i = i.getNext();
        return i;
    }
    private static org.objectweb.asm.tree.AbstractInsnNode realBack(org.objectweb.asm.tree.AbstractInsnNode i) {
        while (i != null && i.getOpcode() < 0) i = i.getPrevious();
        return i;
    }

    public static final java.util.List<KnownMixins.Entry> ENTRIES = java.util.List.of(
            new KnownMixins.Entry(
                    MOD_ID,
                    "structures.fossilProbe",
                    NETHER_FOSSIL,
                    java.util.Set.of("useTemplateList"),
                    "Lithostitched fossils still generate as normal. GA2 only speeds up places where no fossil can appear."
            ),
            new KnownMixins.Entry(
                    MOD_ID,
                    "gpu.biomes",
                    TERRABLENDER_RESOLVER,
                    java.util.Set.of("unwrapInjector", "rewrapInjector"),
                    "Lithostitched's TerraBlender support still works. It changes nothing for the standard biome setup, the only one GA2 places on the GPU."
            )
    );
}
