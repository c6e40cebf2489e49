/*
 * Decides, for each mixin of this config, whether it is applied, from its name and the render
 * options. The name is cut down to its short form and matched against three fixed groups. Each
 * group needs its RenderThreads flags set and no renderer id in RENDERERS reported by
 * Compat.isLoaded. Any mixin outside the groups is always applied. The remaining callbacks do
 * nothing, or return null where a value is asked for.
 */
package dev.milemex.generatoraccelerator2.view;

import dev.milemex.generatoraccelerator2.dfc.Compat;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Turns the view mixins off when their options are disabled or another
 * renderer is loaded.
 */
public final class ViewMixinPlugin implements IMixinConfigPlugin {

    /**
     * Prefix stripped from mixin class names so that the groups below can hold short names.
     */
    private static final String PACKAGE = "dev.milemex.generatoraccelerator2.view.mixin.";

    /**
     * If Compat.isLoaded is true for any one of these ids, every grouped mixin is skipped.
     */
    private static final Set<String> RENDERERS = Set.of("sodium", "embeddium", "rubidium", "vulkanmod", "canvas");

    private static final Set<String> RENDER_MIXINS = Set.of("LevelRendererGraphMixin", "LevelRendererMeshMixin");

    private static final Set<String> BUFFER_MIXINS = Set.of("VertexBufferMixin", "RenderSectionBuffersMixin",
            "LevelRendererBuffersMixin", "DebugVramMixin");

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // A name outside PACKAGE is matched whole, so
        // "dev.milemex.generatoraccelerator2.view.mixin.VertexBufferMixin" becomes
        // "VertexBufferMixin", while a foreign name matches no group and falls through to true.
        String name = mixinClassName.startsWith(PACKAGE) ? mixinClassName.substring(PACKAGE.length()) : mixinClassName;
        if (RENDER_MIXINS.contains(name)) {
            return RenderThreads.ENABLED && RENDERERS.stream().noneMatch(Compat::isLoaded);
        }
        // Eviction needs a positive EVICT_HIDDEN_SECONDS as well, so a value of zero or below
        // turns it off even when section buffers are freed.
        if (name.equals("LevelRendererEvictMixin")) {
            return RenderThreads.FREE_SECTION_BUFFERS
                    && RenderThreads.EVICT_HIDDEN_SECONDS > 0
                    && RENDERERS.stream().noneMatch(Compat::isLoaded);
        }
        if (BUFFER_MIXINS.contains(name)) {
            return RenderThreads.FREE_SECTION_BUFFERS && RENDERERS.stream().noneMatch(Compat::isLoaded);
        }
        // Mixins in no group are never filtered.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
                         String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
    }
}
