package dev.milemex.generatoraccelerator2.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The view config's plugin stands its render mixins down while another renderer mod is loaded. */
class ViewMixinPluginTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run: sodium renders.
        System.setProperty("ga2.mods", "biolith,sodium");
    }

    /**
     * Full mixin class names are this prefix plus the simple name, as shouldApplyMixin receives
     * them.
     */
    private static final String VIEW = "dev.milemex.generatoraccelerator2.view.mixin.";

    @Test
    void renderMixinsStandDownBesideAnotherRenderer() {
        ViewMixinPlugin plugin = new ViewMixinPlugin();
        // onLoad is called first, as Mixin does with the config's package, before any
        // shouldApplyMixin query.
        plugin.onLoad("dev.milemex.generatoraccelerator2.view.mixin");
        String renderer = "net.minecraft.client.renderer.LevelRenderer";

        // ga2.mods names sodium, so each renderer mixin here is expected to be refused.
        assertFalse(plugin.shouldApplyMixin(renderer, VIEW + "LevelRendererMeshMixin"));
        assertFalse(plugin.shouldApplyMixin(renderer, VIEW + "LevelRendererEvictMixin"));
        assertFalse(plugin.shouldApplyMixin("net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection",
                VIEW + "RenderSectionBuffersMixin"));
        // the occlusion graph mixin does not depend on the renderer
        assertTrue(plugin.shouldApplyMixin("net.minecraft.client.renderer.SectionOcclusionGraph",
                VIEW + "SectionOcclusionGraphMixin"));
    }
}
