/*
 * Stops Nether portal trips that would put a traveller outside the mapped Earth area. It applies
 * only when the overworld generator uses EarthBiomeSource and its survival version is enabled. Two
 * injections on getPortalDestination share this gate, earth(). The HEAD check projects the
 * entity's Nether position into the overworld before vanilla searches for an exit. The RETURN
 * check inspects the transition vanilla actually produced. Either check refuses the trip by
 * setting a null result, after telling a player why.
 */
package garsavex.mixin;

import garsavex.config.SurvivalPolicies;
import garsavex.debug.GeographicTeleport;
import garsavex.geo.EarthGeoData;
import garsavex.worldgen.EarthBiomeSource;
import garsavex.worldgen.boundary.GeographicBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NetherPortalBlock.class)
public abstract class SurvivalPortalBoundaryMixin {
    /**
     * Returns geographic data only for a non-null overworld level that meets both conditions.
     * Every other case gives null, which callers treat as "no restriction".
     */
    private static EarthGeoData earth(ServerLevel world) {
        return world != null && world.dimension() == Level.OVERWORLD
            && world.getChunkSource().getGenerator().getBiomeSource() instanceof EarthBiomeSource source
            && SurvivalPolicies.enabled(source.config().survivalVersion())
            ? EarthGeoData.require(source.config()) : null;
    }

    /**
     * Only players get the explanation, shown in chat because the overlay flag is false. Other
     * entities are refused silently.
     */
    private static void explain(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(
                "This portal would exit outside this Earth's supported map. Travel closer to the mapped area in the Nether before returning."), false);
        }
    }

    @Inject(method = "getPortalDestination(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/portal/DimensionTransition;", at = @At("HEAD"), cancellable = true)
    private void garsavex$checkProjectedEarthTarget(ServerLevel world, Entity entity, BlockPos portal, CallbackInfoReturnable<DimensionTransition> result) {
        // Only trips leaving the Nether are projected here. Trips from any other dimension skip
        // this check.
        if (world.dimension() != Level.NETHER) {
            return;
        }
        ServerLevel target = world.getServer().getLevel(Level.OVERWORLD);
        EarthGeoData data = earth(target);
        if (data == null) {
            return;
        }
        // Vanilla uses a scale of 8 from the Nether to the overworld, so a Nether x of 100
        // projects to an overworld x of 800.
        double factor = DimensionType.getTeleportationScale(world.dimensionType(), target.dimensionType());
        GeographicBounds geographic = GeographicTeleport.geographicBounds(target);
        // With geographic bounds attached, the unclamped projected point must lie inside them and
        // be fully covered (coverage 1.0). The return then skips the border-clamp path below.
        if (geographic != null) {
            double projectedX = entity.getX() * factor;
            double projectedZ = entity.getZ() * factor;
            if (!geographic.containsPoint(projectedX, projectedZ) || data.coverage(projectedX, projectedZ) < 1.0) {
                explain(entity);
                result.setReturnValue(null);
            }
            return;
        }
        // Without geographic bounds, this mirrors vanilla's clamp to the world border. Coverage is
        // then sampled at the centre of the clamped block, hence the +0.5.
        BlockPos projected = target.getWorldBorder().clampToBounds(
            entity.getX() * factor, entity.getY(), entity.getZ() * factor);
        if (data.coverage(projected.getX() + 0.5, projected.getZ() + 0.5) < 1.0) {
            explain(entity);
            result.setReturnValue(null);
        }
    }

    @Inject(method = "getPortalDestination(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/portal/DimensionTransition;", at = @At("RETURN"), cancellable = true)
    private void garsavex$checkActualEarthTarget(ServerLevel world, Entity entity, BlockPos portal, CallbackInfoReturnable<DimensionTransition> result) {
        // This runs after vanilla has chosen or built the exit, and a null destination is already
        // a refusal.
        DimensionTransition target = result.getReturnValue();
        if (target == null) {
            return;
        }
        // The gate is applied to the destination level, so this check covers any trip into a
        // qualifying overworld, whatever the source dimension.
        EarthGeoData data = earth(target.newLevel());
        if (data == null) {
            return;
        }
        if (data.coverage(target.pos().x, target.pos().z) < 1.0) {
            explain(entity);
            result.setReturnValue(null);
            return;
        }
        GeographicBounds geographic = GeographicTeleport.geographicBounds(target.newLevel());
        if (geographic != null) {
            // Shifts the entity's current box by the offset from its position to the exit, giving
            // its body at the destination. That body must fit the geographic footprint and overlap
            // no block collisions.
            AABB body = entity.getBoundingBox().move(target.pos().subtract(entity.position()));
            if (!GeographicTeleport.fitsGeographicFootprint(target.newLevel(), data, body)
                || target.newLevel().getBlockCollisions(entity, body).iterator().hasNext()) {
                explain(entity);
                result.setReturnValue(null);
            }
        }
    }
}
