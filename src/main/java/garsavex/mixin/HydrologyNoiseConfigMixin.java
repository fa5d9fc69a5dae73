/*
 * Finishes each seeded RandomState after its constructor runs. Mountain densities get summit
 * contexts. When the settings' router ends in a hydrology marker, the seeded copy of that marker,
 * and of any surface-cave marker inside it, is bound to a context built from the settings, noise
 * lookup, seed and the unseeded template. For inland policy versions above zero it also wires
 * pre-hydrology terrain queries and wetlands. A seeded marker missing from the router raises
 * IllegalStateException.
 */
package garsavex.mixin;

import garsavex.worldgen.ApprovedTerrainQuery;
import garsavex.worldgen.EarthHydrologyDensity;
import garsavex.worldgen.EarthMountainDensity;
import garsavex.worldgen.EarthSurfaceCaveDensity;
import garsavex.worldgen.HydrologyTerrainContext;
import garsavex.worldgen.MountainSummitContext;
import garsavex.worldgen.SurfaceCaveContext;

import java.util.function.Supplier;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RandomState.class)
public abstract class HydrologyNoiseConfigMixin {
    /**
     * Made mutable so the rebuilt router can replace the field the constructor set.
     */
    @Shadow @Final @Mutable private NoiseRouter router;

    @Inject(
            method = "<init>(Lnet/minecraft/world/level/levelgen/NoiseGeneratorSettings;Lnet/minecraft/core/HolderGetter;J)V",
            at = @At("TAIL")
    )
    private void garsavex$bindFreshwater(NoiseGeneratorSettings settings,
                                         HolderGetter<NormalNoise.NoiseParameters> lookup,
                                         long seed, CallbackInfo ci) {
        // Summit policy 2 needs a world context on its seeded mountain instance. The record is
        // immutable, so the seeded router is rebuilt with each mountain bound, before the markers
        // below are looked up in it.
        router = router.mapAll(function -> function instanceof EarthMountainDensity mountain
                ? EarthMountainDensity.bindSummitContext(mountain, new MountainSummitContext(mountain)) : function);
        // The unseeded settings router decides whether hydrology applies; the seeded router is
        // then read back through router(), after the summit rebinding above.
        if (EarthHydrologyDensity.unwrap(settings.noiseRouter().finalDensity())
                instanceof EarthHydrologyDensity source) {
            DensityFunction actual = EarthHydrologyDensity.unwrap(
                    ((RandomState) (Object) this).router().finalDensity());
            if (!(actual instanceof EarthHydrologyDensity seeded)) {
                throw new IllegalStateException("Freshwater marker lost during native noise initialization");
            }
            // The unseeded source serves as the template, while the context is attached to the
            // seeded instance.
            seeded.bind(new HydrologyTerrainContext(settings, lookup, seed, source));
            EarthSurfaceCaveDensity surface = EarthSurfaceCaveDensity.find(source.input());
            if (surface != null) {
                // A surface marker in the template must survive seeding, and its seeded
                // counterpart's context also references the seeded hydrology marker.
                EarthSurfaceCaveDensity actualSurface = EarthSurfaceCaveDensity.find(seeded.input());
                if (actualSurface == null) {
                    throw new IllegalStateException(
                            "Surface-cave marker lost during native noise initialization");
                }
                actualSurface.bind(new SurfaceCaveContext(
                        settings, lookup, seed, surface, seeded));
            }
            if (seeded.inlandPolicyVersion() > 0) {
                // Resolve the guard lazily from the bound router on each query instead of
                // capturing it here.
                Supplier<DensityFunction> approvedInput = () -> {
                    DensityFunction input = seeded.input();
                    EarthSurfaceCaveDensity guard = EarthSurfaceCaveDensity.find(input);
                    if (guard == null) {
                        throw new IllegalStateException(
                                "New pre-hydrology query requires the saved surface-cave guard");
                    }
                    // The returned context is discarded; the call runs on every query before the
                    // input is handed back.
                    guard.context();
                    return input;
                };
                // Built on approvedInput, so it has the same guard requirement and fails the same
                // way when the guard is absent.
                Supplier<DensityFunction> intendedInput = () ->
                        EarthSurfaceCaveDensity.intendedInput(approvedInput.get());
                // The two query views share settings, lookup and seed and differ only in their
                // input supplier; the bed floor comes from the seeded marker.
                seeded.terrain().bindPreHydrologyTerrain(
                        new ApprovedTerrainQuery(settings, lookup, seed, approvedInput),
                        new ApprovedTerrainQuery(settings, lookup, seed, intendedInput),
                        seeded::bedFloor);
                seeded.bindWetlands(seed);
            }
        }
    }
}
