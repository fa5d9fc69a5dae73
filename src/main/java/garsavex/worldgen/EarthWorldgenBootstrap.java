/*
 * Registers the worldgen codecs and types under the "garsavex" namespace in the built-in
 * registries, through a caller-supplied Registrar, so the caller controls how registration
 * happens. It covers one structure placement, one structure type and one structure piece, seven
 * density function types, a biome source and three material rules. Each entry pairs a fixed id
 * with a static TYPE or CODEC.
 */
package garsavex.worldgen;

import garsavex.worldgen.structures.CapitalPreparationPiece;
import garsavex.worldgen.structures.GeographicVillagePlacement;
import garsavex.worldgen.structures.GeographicVillageStructure;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Registers GarsaVex's worldgen types. */
public final class EarthWorldgenBootstrap {
    private EarthWorldgenBootstrap() {}

    /**
     * Every call must happen during the platform's registration phase, before any data refers to
     * these ids.
     */
    public static void register(Registrar registrar) {
        // The placement and the structure type share the id "capital_village"; this is allowed
        // because they sit in different registries.
        registrar.register(BuiltInRegistries.STRUCTURE_PLACEMENT,
                ResourceLocation.fromNamespaceAndPath("garsavex", "capital_village"),
                GeographicVillagePlacement.TYPE);
        registrar.register(BuiltInRegistries.STRUCTURE_TYPE,
                ResourceLocation.fromNamespaceAndPath("garsavex", "capital_village"),
                GeographicVillageStructure.TYPE);
        registrar.register(BuiltInRegistries.STRUCTURE_PIECE,
                ResourceLocation.fromNamespaceAndPath("garsavex",
                        "capital_preparation_v1"),
                CapitalPreparationPiece.TYPE);
        // Density function codecs are looked up by these ids when noise settings name a function
        // type.
        registrar.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                ResourceLocation.fromNamespaceAndPath("garsavex", "terrain"),
                EarthDensityFunction.CODEC);
        registrar.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                ResourceLocation.fromNamespaceAndPath("garsavex", "mountains"),
                EarthMountainDensity.CODEC);
        // The three ocean constraint versions each keep their own id and codec, so data written
        // for an older version still resolves alongside newer ones.
        registrar.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                ResourceLocation.fromNamespaceAndPath("garsavex",
                        "ocean_constraint_v1"),
                EarthOceanConstraint.CODEC);
        registrar.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                ResourceLocation.fromNamespaceAndPath("garsavex",
                        "ocean_constraint_v2"),
                EarthOceanConstraint.CODEC_V2);
        registrar.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                ResourceLocation.fromNamespaceAndPath("garsavex",
                        "ocean_constraint_v3"),
                EarthOceanConstraint.CODEC_V3);
        registrar.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                ResourceLocation.fromNamespaceAndPath("garsavex", "hydrology_v1"),
                EarthHydrologyDensity.CODEC);
        registrar.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                ResourceLocation.fromNamespaceAndPath("garsavex",
                        "surface_caves_v1"),
                EarthSurfaceCaveDensity.CODEC);
        registrar.register(BuiltInRegistries.BIOME_SOURCE,
                ResourceLocation.fromNamespaceAndPath("garsavex", "geographic"),
                EarthBiomeSource.CODEC);
        // Material rules register the inner codec taken from each rule's CODEC wrapper, not the
        // wrapper itself.
        registrar.register(BuiltInRegistries.MATERIAL_RULE,
                ResourceLocation.fromNamespaceAndPath("garsavex", "shore"),
                EarthShoreRule.CODEC.codec());
        registrar.register(BuiltInRegistries.MATERIAL_RULE,
                ResourceLocation.fromNamespaceAndPath("garsavex",
                        "freshwater_shore_v1"),
                EarthFreshwaterShoreRule.CODEC.codec());
        registrar.register(BuiltInRegistries.MATERIAL_RULE,
                ResourceLocation.fromNamespaceAndPath("garsavex",
                        "australian_red_sand_v1"),
                AustralianRedSandRule.CODEC.codec());
    }

    /**
     * The type parameter ties each value to its registry's element type, so a mismatched pairing
     * does not compile.
     */
    public interface Registrar {
        <T> void register(Registry<T> registry, ResourceLocation id, T value);
    }
}
