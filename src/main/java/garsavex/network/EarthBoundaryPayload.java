/*
 * Carries one geographic boundary rectangle for a named dimension between server and client,
 * encoded as a resource location, an enabled flag and four ints. The compact constructor enforces
 * the rules on every path, decoding included, so a malformed packet throws instead of producing a
 * payload. forWorld builds the payload from GeographicBounds, and bounds() turns it back, giving
 * null when disabled.
 */
package garsavex.network;

import garsavex.worldgen.boundary.GeographicBounds;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EarthBoundaryPayload(
        ResourceLocation world, boolean enabled, int west, int east, int north, int south)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<EarthBoundaryPayload> ID =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("garsavex", "geographic_boundary_v1"));
    private static final ResourceLocation OVERWORLD =
            ResourceLocation.withDefaultNamespace("overworld");
    /**
     * Limit in blocks, applied symmetrically: west and north may go down to -LIMIT, east and south
     * up to LIMIT.
     */
    private static final int LIMIT = 29_999_984;
    public static final StreamCodec<RegistryFriendlyByteBuf, EarthBoundaryPayload> CODEC =
            StreamCodec.ofMember(EarthBoundaryPayload::write, EarthBoundaryPayload::read);

    public EarthBoundaryPayload {
        Objects.requireNonNull(world, "world");
        if (enabled) {
            if (!OVERWORLD.equals(world)) {
                throw new IllegalArgumentException("Geographic boundaries apply only to the Overworld");
            }
            // The rectangle must be non-empty: west=-100 with east=-100 fails because west >=
            // east.
            if (west < -LIMIT || east > LIMIT || north < -LIMIT || south > LIMIT
                    || west >= east || north >= south) {
                throw new IllegalArgumentException("Invalid integral geographic boundary rectangle");
            }
        } else if (west != 0 || east != 0 || north != 0 || south != 0) {
            throw new IllegalArgumentException("Disabled geographic boundary must use four zero bounds");
        }
    }

    public static EarthBoundaryPayload forWorld(ResourceLocation world, GeographicBounds bounds) {
        if (bounds == null) return new EarthBoundaryPayload(world, false, 0, 0, 0, 0);
        return new EarthBoundaryPayload(
                world, true, integral(bounds.west()), integral(bounds.east()),
                integral(bounds.north()), integral(bounds.south()));
    }

    /**
     * Rejects NaN, infinities and fractions: 12.0 becomes 12, while 12.5 fails because Math.rint
     * gives 12.0. The range check runs before the cast, so the int cast never saturates.
     */
    private static int integral(double value) {
        if (!Double.isFinite(value) || value != Math.rint(value)
                || value < -LIMIT || value > LIMIT) {
            throw new IllegalArgumentException(
                    "Geographic payload requires finite integral block faces within native range");
        }
        return (int) value;
    }

    public GeographicBounds bounds() {
        return enabled ? new GeographicBounds(west, east, north, south) : null;
    }

    /**
     * Field order here must match the argument order in read.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeResourceLocation(world);
        buf.writeBoolean(enabled);
        buf.writeInt(west);
        buf.writeInt(east);
        buf.writeInt(north);
        buf.writeInt(south);
    }

    /**
     * Decoding goes through the constructor, so out-of-range or inconsistent network data throws
     * here.
     */
    private static EarthBoundaryPayload read(RegistryFriendlyByteBuf buf) {
        return new EarthBoundaryPayload(buf.readResourceLocation(), buf.readBoolean(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
