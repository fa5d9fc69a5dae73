/*
 * Client side of boundary syncing. Received payloads and world changes both pass through one
 * shared EarthBoundarySyncState, which hands back a payload only when it is ready for the current
 * world. apply then attaches that payload's bounds to the world border. Invalid bounds clear the
 * border and drop the connection. The two native-border hooks detach the bounds before the border
 * is initialized and reapply the held payload afterwards.
 */
package garsavex.client;

import garsavex.network.EarthBoundaryPayload;
import garsavex.network.EarthBoundarySyncState;
import garsavex.worldgen.boundary.EarthBoundaries;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class EarthBoundaryClient {
	private static final EarthBoundarySyncState STATE = new EarthBoundarySyncState();

	private EarthBoundaryClient() {
	}

	public static void receive(Minecraft client, EarthBoundaryPayload payload) {
		EarthBoundaryPayload ready = STATE.receive(worldId(client), payload);
		if (ready != null) {
			apply(client, ready);
		}
	}

	public static void worldChanged(Minecraft client, ClientLevel world) {
		// The new world's border starts with no geographic bounds until a payload for its
		// dimension is applied.
		if (world != null) {
			EarthBoundaries.attach(world.getWorldBorder(), null);
		}
		EarthBoundaryPayload ready = STATE.worldChanged(world == null ? null : world.dimension().location());
		if (ready != null) {
			apply(client, ready);
		}
	}

	private static ResourceLocation worldId(Minecraft client) {
		return client.level == null ? null : client.level.dimension().location();
	}

	private static void apply(Minecraft client, EarthBoundaryPayload payload) {
		try {
			// A payload for another dimension is skipped, so bounds are never put on the border of
			// a world the player has since left.
			if (client.level != null && payload.world().equals(worldId(client))) {
				EarthBoundaries.attach(client.level.getWorldBorder(), payload.bounds());
			}
		} catch (IllegalArgumentException | IllegalStateException invalid) {
			// attach rejects unusable bounds with these exceptions. The border is cleared and the
			// server connection closed with the reason instead of running with bad bounds.
			clear(client);
			if (client.getConnection() != null) {
				client.getConnection().getConnection().disconnect(Component.literal(
					"Invalid Vanilla Earth geographic boundary: " + invalid.getMessage()));
			}
		}
	}

	public static void clear(Minecraft client) {
		if (client.level != null) {
			EarthBoundaries.attach(client.level.getWorldBorder(), null);
		}
		STATE.disconnect();
	}

	/**
	 * Detaches the geographic bounds from the current border before the native
	 * border is initialized.
	 */
	public static void beforeNativeBorderInitialization(Minecraft client) {
		if (client.level != null) {
			EarthBoundaries.attach(client.level.getWorldBorder(), null);
		}
	}

	/**
	 * Reapplies any already-received boundary for the current world once the
	 * native border has been initialized.
	 */
	public static void afterNativeBorderInitialization(Minecraft client) {
		// Only a payload the sync state still holds for the current dimension is reapplied.
		EarthBoundaryPayload ready = STATE.applied(worldId(client));
		if (ready != null) {
			apply(client, ready);
		}
	}
}
