// Stand-in for Minecraft's WorldBorder: a square border given by centre and size (with a timed size change),
// the checks and clamps that read it, and its saved settings.
package net.minecraft.world.level.border;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;

    private double centerX;
    private double centerZ;
    private double lerpFrom = MAX_SIZE;
    private double lerpTo = MAX_SIZE;
    private long lerpStart;
    private long lerpEnd;
    private int absoluteMaxSize = 29999984;
    private double damagePerBlock = 0.2;
    private double damageSafeZone = 5.0;
    private int warningBlocks = 5;
    private int warningTime = 15;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        long now = Util.getMillis();
        if (now >= lerpEnd || lerpEnd <= lerpStart) return lerpTo;
        double t = (double) (now - lerpStart) / (lerpEnd - lerpStart);
        return lerpFrom + (lerpTo - lerpFrom) * t;
    }

    public double getLerpTarget() {
        return lerpTo;
    }

    public long getLerpRemainingTime() {
        return Math.max(0L, lerpEnd - Util.getMillis());
    }

    public int getAbsoluteMaxSize() {
        return absoluteMaxSize;
    }

    public double getMinX() {
        return Math.max(-absoluteMaxSize, centerX - getSize() / 2.0);
    }

    public double getMaxX() {
        return Math.min(absoluteMaxSize, centerX + getSize() / 2.0);
    }

    public double getMinZ() {
        return Math.max(-absoluteMaxSize, centerZ - getSize() / 2.0);
    }

    public double getMaxZ() {
        return Math.min(absoluteMaxSize, centerZ + getSize() / 2.0);
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(double x, double z) {
        return x + 1 > getMinX() && x < getMaxX() && z + 1 > getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Math.max(getMinX(), Math.min(getMaxX() - 1.0, x)), y,
                Math.max(getMinZ(), Math.min(getMaxZ() - 1.0, z)));
    }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
    }

    public double getDistanceToBorder(net.minecraft.world.entity.Entity entity) {
        return getDistanceToBorder(entity.getX(), entity.getZ());
    }

    /** Everything outside the border square, over all heights. */
    public VoxelShape getCollisionShape() {
        VoxelShape inside = Shapes.box(Math.floor(getMinX()), Double.NEGATIVE_INFINITY, Math.floor(getMinZ()),
                Math.ceil(getMaxX()), Double.POSITIVE_INFINITY, Math.ceil(getMaxZ()));
        return Shapes.join(Shapes.INFINITY, inside, BooleanOp.ONLY_FIRST);
    }

    /**
     * No setter here notifies listeners, unlike the game's border, which tells its listeners of
     * each change.
     */
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double value) {
        lerpFrom = lerpTo = value;
        lerpStart = lerpEnd = Util.getMillis();
    }

    public void lerpSizeBetween(double from, double to, long time) {
        lerpFrom = from;
        lerpTo = to;
        lerpStart = Util.getMillis();
        lerpEnd = lerpStart + time;
    }

    public void setAbsoluteMaxSize(int value) {
        absoluteMaxSize = value;
    }

    public void setDamagePerBlock(double value) {
        damagePerBlock = value;
    }

    public void setDamageSafeZone(double value) {
        damageSafeZone = value;
    }

    public int getWarningBlocks() {
        return warningBlocks;
    }

    public void setWarningBlocks(int value) {
        warningBlocks = value;
    }

    public int getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(int value) {
        warningTime = value;
    }

    public void applySettings(Settings settings) {
        setCenter(settings.getCenterX(), settings.getCenterZ());
        setDamagePerBlock(settings.getDamagePerBlock());
        setDamageSafeZone(settings.getSafeZone());
        setWarningBlocks(settings.getWarningBlocks());
        setWarningTime(settings.getWarningTime());
        if (settings.getSizeLerpTime() > 0L) {
            lerpSizeBetween(settings.getSize(), settings.getSizeLerpTarget(), settings.getSizeLerpTime());
        } else {
            setSize(settings.getSize());
        }
    }

    /** A saved border: centre, size and its pending change, damage and warnings. */
    public static class Settings {
        private final double centerX;
        private final double centerZ;
        private final double damagePerBlock;
        private final double safeZone;
        private final int warningBlocks;
        private final int warningTime;
        private final double size;
        private final long sizeLerpTime;
        private final double sizeLerpTarget;

        public Settings(double centerX, double centerZ, double damagePerBlock, double safeZone, int warningBlocks,
                int warningTime, double size, long sizeLerpTime, double sizeLerpTarget) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.damagePerBlock = damagePerBlock;
            this.safeZone = safeZone;
            this.warningBlocks = warningBlocks;
            this.warningTime = warningTime;
            this.size = size;
            this.sizeLerpTime = sizeLerpTime;
            this.sizeLerpTarget = sizeLerpTarget;
        }

        public double getCenterX() {
            return centerX;
        }

        public double getCenterZ() {
            return centerZ;
        }

        public double getDamagePerBlock() {
            return damagePerBlock;
        }

        public double getSafeZone() {
            return safeZone;
        }

        public int getWarningBlocks() {
            return warningBlocks;
        }

        public int getWarningTime() {
            return warningTime;
        }

        public double getSize() {
            return size;
        }

        public long getSizeLerpTime() {
            return sizeLerpTime;
        }

        public double getSizeLerpTarget() {
            return sizeLerpTarget;
        }
    }
}
