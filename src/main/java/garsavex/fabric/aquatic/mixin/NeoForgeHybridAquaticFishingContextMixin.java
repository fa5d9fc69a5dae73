/*
 * Rolls the aquatic mod's nested fishing tables with fishing loot parameters on Earth overworlds.
 * Inside HAGlobalLootModifier.doApply, the call that rolls a table is wrapped. The swap happens
 * for the three ha_*_fish tables when the outer context is in the overworld, the generator uses an
 * EarthBiomeSource with its hybridAquatic integration on, and the context carries a FishingHook,
 * an origin and a tool. In that case the table is rolled with a newly built FISHING parameter set
 * instead of the params doApply passed.
 */
package garsavex.fabric.aquatic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import garsavex.worldgen.EarthBiomeSource;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.hybridlabs.aquatic.loot.HAGlobalLootModifier", remap = false)
public abstract class NeoForgeHybridAquaticFishingContextMixin {
    @WrapOperation(method = "doApply", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/storage/loot/LootTable;getRandomItems(Lnet/minecraft/world/level/storage/loot/LootParams;)Lit/unimi/dsi/fastutil/objects/ObjectArrayList;"
    ))
    private ObjectArrayList<ItemStack> garsavex$transferFishingContext(
            LootTable table,
            LootParams params,
            Operation<ObjectArrayList<ItemStack>> operation,
            ObjectArrayList<ItemStack> list,
            LootContext context
    ) {
        ResourceLocation tableId = table.getLootTableId();
        // Tables without an id, or with an id in another namespace, roll with the params doApply
        // built.
        if (tableId == null || !"hybrid_aquatic".equals(tableId.getNamespace())) {
            return operation.call(table, params);
        }

        String path = tableId.getPath();
        if (!path.equals("gameplay/fishing/ha_small_fish")
                && !path.equals("gameplay/fishing/ha_medium_fish")
                && !path.equals("gameplay/fishing/ha_large_fish")) {
            return operation.call(table, params);
        }

        ServerLevel level = context.getLevel();
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        ItemStack tool = context.getParamOrNull(LootContextParams.TOOL);
        // Any missing piece keeps the original params: a roll outside the overworld, another biome
        // source, an Earth source with the integration off, a THIS_ENTITY that is not a hook, or a
        // null origin or tool. The last two are checked because the FISHING parameter set requires
        // ORIGIN and TOOL when the params are created.
        if (!level.dimension().equals(Level.OVERWORLD)
                || !(level.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource biomeSource)
                || !biomeSource.integrations().hybridAquatic()
                || !(context.getParamOrNull(LootContextParams.THIS_ENTITY) instanceof FishingHook hook)
                || origin == null
                || tool == null) {
            return operation.call(table, params);
        }

        // Roll the nested table with the fishing hook carried over as THIS_ENTITY
        LootParams fishingParams = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, origin)
                .withParameter(LootContextParams.TOOL, tool)
                .withParameter(LootContextParams.THIS_ENTITY, hook)
                .withLuck(context.getLuck())
                .create(LootContextParamSets.FISHING);
        // Only the origin, the tool, the hook and the outer context's luck are carried over. Loot
        // code that reads THIS_ENTITY during this roll, such as the hook check in
        // HybridAquaticFishingMixin, therefore sees the bobber.
        return operation.call(table, fishingParams);
    }
}
