// Stand-in for Minecraft's DifficultyInstance: the local difficulty at a place and time, which nothing
// here reads.
package net.minecraft.world;

/**
 * Empty in this stub, unlike Minecraft's, which holds the effective difficulty.
 */
public class DifficultyInstance {
}
