/*
 * Round-trips EarthBoundaryPayload through its stream codec on a registry-aware buffer, and checks
 * that the constructor, forWorld and the decoder all refuse bad rectangles. An enabled payload is
 * written as a dimension id, a boolean and four ints, as the hand-built frame below shows. A
 * disabled payload made from null bounds decodes with null bounds.
 */
package garsavex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import garsavex.worldgen.boundary.GeographicBounds;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class EarthBoundaryPayloadTest {
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    private static final ResourceLocation NETHER = ResourceLocation.withDefaultNamespace("the_nether");

    private static RegistryFriendlyByteBuf buffer() {
        // A registry access with no registries is enough, because the payload writes only a
        // resource location, a boolean and ints.
        return new RegistryFriendlyByteBuf(new RegistryAccess.ImmutableRegistryAccess(List.of()));
    }

    @Test
    void roundTripsThroughItsCodec() {
        EarthBoundaryPayload payload = EarthBoundaryPayload.forWorld(OVERWORLD, new GeographicBounds(-4096, 4096, -2048, 2048));
        RegistryFriendlyByteBuf buffer = buffer();
        EarthBoundaryPayload.CODEC.encode(buffer, payload);
        assertEquals(payload, EarthBoundaryPayload.CODEC.decode(buffer));
        // Decoding must consume exactly the bytes written, leaving none behind.
        assertEquals(0, buffer.readableBytes());
        // The same buffer is reused; the first payload has already been fully read, so the next
        // decode starts at the disabled one.
        EarthBoundaryPayload disabled = EarthBoundaryPayload.forWorld(NETHER, null);
        EarthBoundaryPayload.CODEC.encode(buffer, disabled);
        assertNull(EarthBoundaryPayload.CODEC.decode(buffer).bounds());
    }

    @Test
    void refusesInvalidRectangles() {
        // Refused inputs include an enabled nether payload, equal edges of 5 and 5, an edge of
        // 29,999,985, a disabled payload with nonzero edges, and fractional bounds passed to
        // forWorld.
        assertThrows(IllegalArgumentException.class, () -> new EarthBoundaryPayload(NETHER, true, -1, 1, -1, 1));
        assertThrows(IllegalArgumentException.class, () -> new EarthBoundaryPayload(OVERWORLD, true, 5, 5, -1, 1));
        assertThrows(IllegalArgumentException.class, () -> new EarthBoundaryPayload(OVERWORLD, true, -1, 29_999_985, -1, 1));
        assertThrows(IllegalArgumentException.class, () -> new EarthBoundaryPayload(OVERWORLD, false, 0, 1, 0, 0));
        assertThrows(IllegalArgumentException.class,
                () -> EarthBoundaryPayload.forWorld(OVERWORLD, new GeographicBounds(-128.5, 128, -64, 64)));
        // A received rectangle is checked as it is read.
        RegistryFriendlyByteBuf buffer = buffer();
        // The frame is written by hand in the codec's order, which bypasses the constructor's
        // checks.
        buffer.writeResourceLocation(OVERWORLD).writeBoolean(true);
        // The first pair runs from 10 down to -10, the reverse of the ordered pairs in the valid
        // cases, so decoding must throw.
        for (int edge : new int[] {10, -10, -5, 5}) buffer.writeInt(edge);
        assertThrows(IllegalArgumentException.class, () -> EarthBoundaryPayload.CODEC.decode(buffer));
    }
}
