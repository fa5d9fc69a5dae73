/*
 * Lets a WorldBorder carry optional GeographicBounds that narrow the vanilla square. While bounds
 * are attached, the edge getters, whole-box test, block clamp and collision shape all use the
 * effective bounds: the geographic bounds intersected with the vanilla square. Changes to centre,
 * size, lerp or maximum size are first validated by GeographicBorderPolicy, which throws to reject
 * a change so the intersection stays usable. applySettings validates the saved values as a whole,
 * then applies them through the ordinary setters with a flag that skips their individual checks.
 * Without that flag, each setter would be checked against the others' old values. With no bounds
 * attached, every hook returns early and vanilla behaviour is unchanged.
 */
package garsavex.mixin;

import garsavex.worldgen.boundary.BoundaryViolationException;
import garsavex.worldgen.boundary.GeographicBorderAccess;
import garsavex.worldgen.boundary.GeographicBorderPolicy;
import garsavex.worldgen.boundary.GeographicBounds;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldBorder.class)
public abstract class WorldBorderMixin implements GeographicBorderAccess {
    /**
     * Null means the border behaves as vanilla. The field is volatile so that attaching or
     * removing bounds is seen by readers on other threads.
     */
    @Unique @Nullable private volatile GeographicBounds garsavex$geographic;
    /** Collision shape for the last effective bounds, rebuilt only when they change. */
    @Unique @Nullable private volatile GeographicBorderPolicy.CollisionCache garsavex$collisionCache;
    /**
     * True only while applySettings is pushing already-validated values through the setters. It is
     * saved and restored rather than cleared, so a nested call keeps the outer value.
     */
    @Unique private boolean garsavex$applyingValidatedProperties;

    @Shadow public abstract double getCenterX();
    @Shadow public abstract double getCenterZ();
    @Shadow public abstract double getSize();
    @Shadow public abstract double getLerpTarget();
    @Shadow public abstract long getLerpRemainingTime();
    @Shadow public abstract int getAbsoluteMaxSize();
    @Shadow public abstract void setCenter(double x, double z);
    @Shadow public abstract void setSize(double size);
    @Shadow public abstract void lerpSizeBetween(double from, double to, long time);
    @Shadow public abstract void setDamagePerBlock(double damagePerBlock);
    @Shadow public abstract void setDamageSafeZone(double distance);
    @Shadow public abstract void setWarningBlocks(int distance);
    @Shadow public abstract void setWarningTime(int time);

    @Override @Nullable public GeographicBounds garsavex$getGeographicBounds() {
        return garsavex$geographic;
    }

    /**
     * Validation runs before anything is stored, so a rejected bounds throws and leaves the old
     * bounds and cache in place. The cache is dropped because the effective bounds may have
     * changed.
     */
    @Override public void garsavex$setGeographicBounds(@Nullable GeographicBounds bounds) {
        if (bounds != null) {
            GeographicBorderPolicy.validateAttachment(bounds);
            garsavex$validateCurrentAndTarget(bounds, getCenterX(), getCenterZ(), getAbsoluteMaxSize());
        }
        this.garsavex$geographic = bounds;
        this.garsavex$collisionCache = null;
    }

    @Override public GeographicBounds garsavex$getRawBounds() {
        return GeographicBorderPolicy.rawBounds(getCenterX(), getCenterZ(), getSize(), getAbsoluteMaxSize());
    }

    @Override public GeographicBounds garsavex$getEffectiveBounds() {
        GeographicBounds geographic = this.garsavex$geographic;
        GeographicBounds raw = garsavex$getRawBounds();
        // Validation keeps this intersection non-empty. An empty result therefore signals a broken
        // state and throws rather than returning something unusable.
        return geographic == null ? raw : geographic.intersection(raw).orElseThrow(
            () -> new IllegalStateException("Previously validated Earth border became empty"));
    }

    /**
     * Each edge getter keeps the tighter of the vanilla and geographic edges: max for west and
     * north, min for east and south. For example, a vanilla minX of -1000 with a west edge of -500
     * returns -500.
     */
    @Inject(method = "getMinX()D", at = @At("RETURN"), cancellable = true)
    private void garsavex$west(CallbackInfoReturnable<Double> cir) {
        GeographicBounds bounds = this.garsavex$geographic;
        if (bounds != null) cir.setReturnValue(Math.max(cir.getReturnValueD(), bounds.west()));
    }

    @Inject(method = "getMaxX()D", at = @At("RETURN"), cancellable = true)
    private void garsavex$east(CallbackInfoReturnable<Double> cir) {
        GeographicBounds bounds = this.garsavex$geographic;
        if (bounds != null) cir.setReturnValue(Math.min(cir.getReturnValueD(), bounds.east()));
    }

    @Inject(method = "getMinZ()D", at = @At("RETURN"), cancellable = true)
    private void garsavex$north(CallbackInfoReturnable<Double> cir) {
        GeographicBounds bounds = this.garsavex$geographic;
        if (bounds != null) cir.setReturnValue(Math.max(cir.getReturnValueD(), bounds.north()));
    }

    @Inject(method = "getMaxZ()D", at = @At("RETURN"), cancellable = true)
    private void garsavex$south(CallbackInfoReturnable<Double> cir) {
        GeographicBounds bounds = this.garsavex$geographic;
        if (bounds != null) cir.setReturnValue(Math.min(cir.getReturnValueD(), bounds.south()));
    }

    @Inject(method = "isWithinBounds(Lnet/minecraft/world/phys/AABB;)Z", at = @At("HEAD"), cancellable = true)
    private void garsavex$wholeBody(AABB box, CallbackInfoReturnable<Boolean> cir) {
        // The whole box must lie inside the effective bounds, and vanilla's own test is skipped.
        if (this.garsavex$geographic != null) cir.setReturnValue(garsavex$getEffectiveBounds().containsBox(box));
    }

    @Inject(method = "clampToBounds(DDD)Lnet/minecraft/core/BlockPos;", at = @At("HEAD"), cancellable = true)
    private void garsavex$wholeBlockClamp(double x, double y, double z, CallbackInfoReturnable<BlockPos> cir) {
        if (this.garsavex$geographic != null) {
            // The clamp receives both the attached geographic bounds and the current effective
            // bounds.
            cir.setReturnValue(GeographicBorderPolicy.clampBlock(this.garsavex$geographic, garsavex$getEffectiveBounds(), x, y, z));
        }
    }

    @Inject(method = "getCollisionShape()Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("HEAD"), cancellable = true)
    private void garsavex$outsideShape(CallbackInfoReturnable<VoxelShape> cir) {
        if (this.garsavex$geographic == null) return;
        GeographicBounds effective = garsavex$getEffectiveBounds();
        GeographicBorderPolicy.CollisionCache cached = this.garsavex$collisionCache;
        // Raw bounds follow getSize, so the shape is rebuilt whenever the size changes, including
        // every change during an interpolation. It is reused while the effective bounds stay
        // equal.
        if (cached == null || !cached.bounds().equals(effective)) {
            VoxelShape shape = GeographicBorderPolicy.outsideShape(effective);
            cached = new GeographicBorderPolicy.CollisionCache(effective, shape);
            this.garsavex$collisionCache = cached;
        }
        cir.setReturnValue(cached.shape());
    }

    @Inject(method = "setCenter(DD)V", at = @At("HEAD"))
    private void garsavex$validateCenter(double x, double z, CallbackInfo ci) {
        GeographicBounds geographic = this.garsavex$geographic;
        if (geographic != null && !this.garsavex$applyingValidatedProperties) {
            // The proposed centre is checked against the current size, and against the lerp target
            // if an interpolation is running.
            garsavex$validateCurrentAndTarget(geographic, x, z, getAbsoluteMaxSize());
        }
    }

    @Inject(method = "setSize(D)V", at = @At("HEAD"))
    private void garsavex$validateSize(double size, CallbackInfo ci) {
        GeographicBounds geographic = this.garsavex$geographic;
        if (geographic != null && !this.garsavex$applyingValidatedProperties) {
            // Only the new size is checked, at the current centre. No interpolation target is
            // examined here.
            GeographicBorderPolicy.requireUsable(
                geographic, getCenterX(), getCenterZ(), size, getAbsoluteMaxSize());
        }
    }

    @Inject(method = "lerpSizeBetween(DDJ)V", at = @At("HEAD"))
    private void garsavex$validateLerp(double from, double to, long time, CallbackInfo ci) {
        GeographicBounds geographic = this.garsavex$geographic;
        if (geographic != null && !this.garsavex$applyingValidatedProperties) {
            // The duration is checked first, then the whole size path from `from` to `to` at the
            // current centre.
            garsavex$validateLerpDuration(time);
            GeographicBorderPolicy.validateSizePath(
                geographic, getCenterX(), getCenterZ(), from, to, time, getAbsoluteMaxSize());
        }
    }

    @Inject(method = "setAbsoluteMaxSize(I)V", at = @At("HEAD"))
    private void garsavex$validateMaxRadius(int maximum, CallbackInfo ci) {
        GeographicBounds geographic = this.garsavex$geographic;
        if (geographic != null && !this.garsavex$applyingValidatedProperties) {
            // The proposed maximum is checked with the current centre, size and any lerp target.
            garsavex$validateCurrentAndTarget(geographic, getCenterX(), getCenterZ(), maximum);
        }
    }

    @Inject(method = "applySettings(Lnet/minecraft/world/level/border/WorldBorder$Settings;)V", at = @At("HEAD"), cancellable = true)
    private void garsavex$validateSavedProperties(WorldBorder.Settings settings, CallbackInfo ci) {
        GeographicBounds geographic = this.garsavex$geographic;
        if (geographic == null) return;
        // Saved settings are checked against their own centre and size, with the border's current
        // absolute maximum size. A positive lerp time means the whole interpolation path is
        // validated.
        if (settings.getSizeLerpTime() > 0L) {
            garsavex$validateLerpDuration(settings.getSizeLerpTime());
            GeographicBorderPolicy.validateSizePath(geographic, settings.getCenterX(), settings.getCenterZ(),
                settings.getSize(), settings.getSizeLerpTarget(), settings.getSizeLerpTime(),
                getAbsoluteMaxSize());
        } else {
            GeographicBorderPolicy.requireUsable(geographic, settings.getCenterX(), settings.getCenterZ(),
                settings.getSize(), getAbsoluteMaxSize());
        }
        // If validation above throws, nothing has been applied yet, and the exception propagates
        // out of applySettings.
        boolean previous = this.garsavex$applyingValidatedProperties;
        this.garsavex$applyingValidatedProperties = true;
        try {
            // While the flag is set, the hooked setters skip their checks, so the centre can move
            // before the size changes without tripping a check on the old size.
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
        } finally {
            this.garsavex$applyingValidatedProperties = previous;
        }
        // Vanilla applySettings is cancelled because every setting has already been applied above.
        ci.cancel();
    }

    @Unique
    private void garsavex$validateCurrentAndTarget(
            GeographicBounds geographic, double x, double z, int maximum) {
        // Checks the current size, and also the lerp target while an interpolation is still
        // running, for the given centre and maximum.
        GeographicBorderPolicy.requireUsable(geographic, x, z, getSize(), maximum);
        if (getLerpRemainingTime() > 0L) {
            GeographicBorderPolicy.requireUsable(geographic, x, z, getLerpTarget(), maximum);
        }
    }

    @Unique
    private static void garsavex$validateLerpDuration(long time) {
        // Rejects a negative duration and any duration that would exceed Long.MAX_VALUE when added
        // to Util.getMillis(). For example, Long.MAX_VALUE fails whenever the clock reads above
        // zero.
        if (time < 0L || time > Long.MAX_VALUE - Util.getMillis()) {
            throw new BoundaryViolationException(
                "the interpolation duration is negative or overflows the native clock");
        }
    }
}
