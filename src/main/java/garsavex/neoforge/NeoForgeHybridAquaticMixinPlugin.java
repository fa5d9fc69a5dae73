/*
 * Gates the Hybrid Aquatic mixin set on exact loaded mod versions, which it looks up through
 * NeoForgeMods. Every other plugin callback does nothing.
 */
package garsavex.neoforge;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the Hybrid Aquatic mixins only for Hybrid Aquatic 1.7.4; the surface mixin additionally
 * requires Lithostitched 1.8.0 or 1.8.1.
 */
public final class NeoForgeHybridAquaticMixinPlugin implements IMixinConfigPlugin {
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // An absent mod and any version string other than exactly "1.7.4" both leave the Optional
        // empty, which rejects every mixin in the set.
        if (!NeoForgeMods.version("hybrid_aquatic").filter("1.7.4"::equals).isPresent()) return false;
        // The surface mixin is recognized by its class name suffix. Every other mixin needs only
        // the first check.
        if (!mixinClassName.endsWith(".HybridAquaticSurfaceMixin")) return true;
        return NeoForgeMods.version("lithostitched").filter(version ->
                version.equals("1.8.0") || version.equals("1.8.1")).isPresent();
    }

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no mixins beyond those the config lists.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
}
