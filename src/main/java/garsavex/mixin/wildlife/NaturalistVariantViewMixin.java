/*
 * Adds the project's variant-view interface to the target variant animal type and answers it with
 * the target's own getVariantString. Shared code can then read a variant without depending on the
 * target class.
 */
package garsavex.mixin.wildlife;

import garsavex.wildlife.NaturalistVariantView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/** Read-only view of the variant string of Naturalist's data-driven variant animals. */
@Pseudo
@Mixin(targets = "com/crispytwig/naturalist/world/entity/variant/DataDrivenVariantAnimal", remap = false)
public interface NaturalistVariantViewMixin extends NaturalistVariantView {
    /**
     * Shadowed from the target type, so the call binds to the target's implementation.
     */
    @Shadow
    String getVariantString();

    @Override
    default String garsavex$getWildlifeVariant() {
        return getVariantString();
    }
}
