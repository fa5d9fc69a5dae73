package garsavex.network;

import net.minecraft.resources.ResourceLocation;

/** Applies a boundary update only once the client is in the dimension it names. */
public final class EarthBoundarySyncState {
    /**
     * Holds a payload for a dimension the client has not reached yet. It holds at most one, and
     * the newest wins.
     */
    private EarthBoundaryPayload pending;
    private EarthBoundaryPayload applied;

    public EarthBoundaryPayload receive(
            ResourceLocation currentWorld, EarthBoundaryPayload payload) {
        // A payload for the current world applies at once and discards any pending one.
        if (payload.world().equals(currentWorld)) {
            applied = payload;
            pending = null;
            return payload;
        }
        pending = payload;
        return null;
    }

    /** Destination is authoritative; the previously applied payload is cleared first. */
    public EarthBoundaryPayload worldChanged(ResourceLocation newWorld) {
        applied = null;
        EarthBoundaryPayload next = pending;
        pending = null;
        // A pending payload naming a different dimension is dropped, not kept.
        if (next != null && next.world().equals(newWorld)) applied = next;
        return applied;
    }

    public EarthBoundaryPayload applied(ResourceLocation currentWorld) {
        // Yields null when the applied payload names another world.
        return applied != null && applied.world().equals(currentWorld) ? applied : null;
    }

    public void disconnect() {
        pending = null;
        applied = null;
    }
}
