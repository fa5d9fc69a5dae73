// Stand-in for Minecraft's SpawnGroupData: state shared by mobs spawned together.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
