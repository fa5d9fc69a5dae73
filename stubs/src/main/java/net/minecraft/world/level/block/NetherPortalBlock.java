// Stand-in for Minecraft's NetherPortalBlock: the portal between the overworld and the Nether. The exit is
// the entity's position scaled between the dimensions, kept inside the target border, on the target's surface.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public class NetherPortalBlock extends Block {
    public NetherPortalBlock() {
        super(false, false, false, null, Set.of());
    }

    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos portal) {
        ServerLevel target = level.getServer().getLevel(level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        if (target == null) return null;
        double factor = DimensionType.getTeleportationScale(level.dimensionType(), target.dimensionType());
        // No portal is searched for or built at the exit, unlike the game, which links the entity
        // to a portal.
        BlockPos exit = target.getWorldBorder().clampToBounds(entity.getX() * factor, entity.getY(), entity.getZ() * factor);
        int y = target.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, exit.getX(), exit.getZ());
        return new DimensionTransition(target, new Vec3(exit.getX() + 0.5, y, exit.getZ() + 0.5), Vec3.ZERO,
                entity.getYRot(), entity.getXRot());
    }
}
