// Stand-in for Minecraft's BuiltInRegistries: the registries filled in code (blocks, fluids, codec types).
// Mods add their types here during registration; data-driven registries live in the RegistryAccess.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    /**
     * These are plain registries, so an unknown id gets null; Minecraft's block, fluid and
     * entity-type registries are defaulted to air, empty and pig.
     */
    public static final Registry<Block> BLOCK = registry(Registries.BLOCK);
    public static final Registry<Fluid> FLUID = registry(Registries.FLUID);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final DefaultedRegistry<Item> ITEM = new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM);
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = registry(Registries.DENSITY_FUNCTION_TYPE);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = registry(Registries.BIOME_SOURCE);
    public static final Registry<MapCodec<? extends SurfaceRules.RuleSource>> MATERIAL_RULE = registry(Registries.MATERIAL_RULE);
    public static final Registry<MapCodec<? extends SurfaceRules.ConditionSource>> MATERIAL_CONDITION = registry(Registries.MATERIAL_CONDITION);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = registry(Registries.CHUNK_GENERATOR);
    public static final Registry<StructurePlacementType<?>> STRUCTURE_PLACEMENT = registry(Registries.STRUCTURE_PLACEMENT);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = registry(Registries.STRUCTURE_TYPE);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = registry(Registries.STRUCTURE_PIECE);

    private static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // Each registry starts empty, where Minecraft fills its built-in registries with the
        // game's own entries at bootstrap.
        return new MappedRegistry<>(key);
    }
}
