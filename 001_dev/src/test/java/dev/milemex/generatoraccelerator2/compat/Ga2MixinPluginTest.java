/*
 * Puts hand-built ASM class nodes through the plugin in the order Mixin calls it:
 * shouldApplyMixin, then preApply on the class before merging, then postApply on the merged node.
 * It then checks which hooks HookTargets and MixinTargets allow. The helpers build methods that
 * call named handlers, and merged handlers whose MixinMerged annotation names the mixin they came
 * from. The results are read from static state on HookTargets and MixinTargets, so a hook's answer
 * depends on what earlier inspections in the same run recorded.
 */
package dev.milemex.generatoraccelerator2.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** The main config's plugin, called in the order Mixin calls it, on merged target class nodes. */
class Ga2MixinPluginTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }

    /**
     * Package prefix of the mod's own mixins; the tests append a relative class name such as
     * "storage.IOWorkerMixin".
     */
    private static final String MIXINS = "dev.milemex.generatoraccelerator2.mixin.";

    /** A method whose body calls {@code callees} (own methods of {@code owner}) in order. */
    private static MethodNode method(String owner, String name, String desc, String... callees) {
        // Public method with no signature and no exceptions, so its body consists only of the
        // instructions added below.
        MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC, name, desc, null, null);
        for (String callee : callees) {
            // Each callee becomes ALOAD 0 followed by INVOKEVIRTUAL owner.callee()V, which is
            // this.callee(). For callees "a", "b" the body is ALOAD 0, INVOKEVIRTUAL a, ALOAD 0,
            // INVOKEVIRTUAL b, RETURN.
            m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            m.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner, callee, "()V", false));
        }
        // The closing RETURN completes the void body, even when no callees are given.
        m.instructions.add(new InsnNode(Opcodes.RETURN));
        return m;
    }

    /** A handler merged into the target by {@code mixin}, as Mixin marks it. */
    private static MethodNode merged(String name, String mixin) {
        MethodNode m = new MethodNode(Opcodes.ACC_PRIVATE, name, "()V", null, null);
        m.instructions.add(new InsnNode(Opcodes.RETURN));
        // ASM keeps annotation values as a flat list of alternating names and values, so this
        // reads as mixin = the given class and priority = 1000.
        AnnotationNode a = new AnnotationNode("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;");
        a.values = List.of("mixin", mixin, "priority", 1000);
        m.visibleAnnotations = List.of(a);
        return m;
    }

    /**
     * Only the name and methods are set; the plugin is given nothing else about the class.
     */
    private static ClassNode target(String internalName, MethodNode... methods) {
        ClassNode c = new ClassNode();
        c.name = internalName;
        c.methods.addAll(List.of(methods));
        return c;
    }

    /** The class as the loader hands it to Mixin before any mixin is merged: its bytes on the class path. */
    private static ClassNode unmerged(String internalName) throws IOException {
        ClassNode c = new ClassNode();
        // The class file is found by its internal name, for example
        // "net/minecraft/world/level/chunk/PalettedContainer.class".
        try (InputStream in = Ga2MixinPluginTest.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            // If the class is not on the test class path, an empty node carrying just the name is
            // handed to preApply instead.
            if (in == null) {
                c.name = internalName;
            } else {
                // Flags 0 read everything, including method code.
                new ClassReader(in.readAllBytes()).accept(c, 0);
            }
        }
        return c;
    }

    private static void apply(Ga2MixinPlugin plugin, ClassNode target, String mixin) throws IOException {
        // Mixin names target classes with dots, so the internal name is converted:
        // "net/minecraft/x/Y" becomes "net.minecraft.x.Y".
        String name = target.name.replace('/', '.');
        assertTrue(plugin.shouldApplyMixin(name, mixin));
        // preApply sees the class as loaded, and postApply sees the hand-merged node; null is
        // passed for the mixin info argument.
        plugin.preApply(name, unmerged(target.name), mixin, null);
        plugin.postApply(name, target, mixin, null);
    }

    @Test
    void foreignHandlerTurnsItsHookOffAndLeavesTheOthersOn() throws IOException {
        Ga2MixinPlugin plugin = new Ga2MixinPlugin();
        // onLoad receives the mod's mixin package, and acceptTargets receives IOWorker among the
        // other configs' targets with an empty own set.
        plugin.onLoad("dev.milemex.generatoraccelerator2.mixin");
        plugin.acceptTargets(Set.of(), Set.of("net.minecraft.world.level.chunk.storage.IOWorker"));

        String owner = "net/minecraft/world/level/chunk/storage/IOWorker";
        // Only loadAsync calls a foreign handler; createOldDataForRegion calls nothing.
        ClassNode worker = target(owner,
                method(owner, "loadAsync", "()V", "handler$zzb000$othermod$read"),
                method(owner, "createOldDataForRegion", "()V"),
                merged("handler$zzb000$othermod$read", "com.other.mixin.IOWorkerReadMixin"));
        apply(plugin, worker, MIXINS + "storage.IOWorkerMixin");

        // Only the hook tied to the method with the foreign call goes off, and foreign lists the
        // mixin named in the handler's annotation.
        assertFalse(HookTargets.allowed(HookTargets.STORAGE_PARALLEL_READ));
        assertEquals(List.of("com.other.mixin.IOWorkerReadMixin"), HookTargets.foreign(HookTargets.STORAGE_PARALLEL_READ));
        assertTrue(HookTargets.allowed(HookTargets.STORAGE_OLD_CHUNK_SCAN));
        // a hook whose target was never inspected stays off
        assertFalse(HookTargets.allowed(HookTargets.LIGHT_TASKS));
    }

    @Test
    void mixinsOwnInjectorsNameTheInspectedMethods() throws IOException {
        // PalettedContainerPackMixin injects into pack: a foreign call there counts, one elsewhere not
        Ga2MixinPlugin plugin = new Ga2MixinPlugin();
        // pack is left clean, while copy calls a foreign handler.
        String owner = "net/minecraft/world/level/chunk/PalettedContainer";
        ClassNode clean = target(owner,
                method(owner, "pack", "()V"),
                method(owner, "copy", "()V", "handler$zzc000$othermod$copy"),
                merged("handler$zzc000$othermod$copy", "com.other.mixin.CopyMixin"));
        apply(plugin, clean, MIXINS + "storage.PalettedContainerPackMixin");
        // copy is not among the methods the pack mixin's injectors name, so its foreign call does
        // not count here.
        assertTrue(HookTargets.allowed(HookTargets.STORAGE_PACK));

        ClassNode changed = target(owner,
                method(owner, "pack", "()V", "handler$zzd000$othermod$pack"),
                merged("handler$zzd000$othermod$pack", "com.other.mixin.PackMixin"));
        // The same plugin inspects the class again with a foreign call inside pack, and the hook
        // that was allowed a moment ago is now off.
        apply(plugin, changed, MIXINS + "storage.PalettedContainerPackMixin");
        assertFalse(HookTargets.allowed(HookTargets.STORAGE_PACK));
    }

    @Test
    void aquiferAndBeardifierAreDecidedFromTheirTargets() throws IOException {
        Ga2MixinPlugin plugin = new Ga2MixinPlugin();
        assertFalse(MixinTargets.aquiferAllowed(), "not inspected yet");

        String aquifer = "net/minecraft/world/level/levelgen/Aquifer$NoiseBasedAquifer";
        apply(plugin, target(aquifer,
                method(aquifer, "computeSubstance", "()V", "handler$zze000$othermod$substance"),
                merged("handler$zze000$othermod$substance", "com.other.mixin.AquiferMixin")),
                MIXINS + "aquifer.NoiseBasedAquiferMixin");
        // The foreign handler inside computeSubstance turns the aquifer off and is reported as its
        // foreign mixin.
        assertFalse(MixinTargets.aquiferAllowed());
        assertEquals(List.of("com.other.mixin.AquiferMixin"), MixinTargets.aquiferForeign());

        String beardifier = "net/minecraft/world/level/levelgen/Beardifier";
        String desc = "(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)D";
        // compute is built with the real descriptor, which takes a FunctionContext and returns a
        // double. DCONST_0 and DRETURN give it a valid double return.
        MethodNode compute = new MethodNode(Opcodes.ACC_PUBLIC, "compute", desc, null, null);
        compute.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        compute.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, beardifier, "handler$zzf000$ga2$compute", "()V", false));
        compute.instructions.add(new InsnNode(Opcodes.DCONST_0));
        compute.instructions.add(new InsnNode(Opcodes.DRETURN));
        // The only handler compute calls is merged from the mod's own BeardifierMixin, so no
        // foreign mixin is found and both beardifier flags are allowed.
        apply(plugin, target(beardifier, compute,
                merged("handler$zzf000$ga2$compute", MIXINS + "beardifier.BeardifierMixin")),
                MIXINS + "beardifier.BeardifierMixin");
        assertTrue(MixinTargets.beardifierAllowed());
        assertTrue(MixinTargets.beardCullingAllowed());
    }
}
