/*
 * Gives a world creation UI state its EarthCreationContext, which EarthCreationContext.of reads by
 * casting.
 */
package garsavex.client.creation;

public interface EarthCreationOwner {
	EarthCreationContext garsavex$creationContext();
}
