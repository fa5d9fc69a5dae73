/*
 * Gives every ServerLevel a slot holding a WildlifeWorldState, read and written through
 * WildlifeWorldState.Access. The slot is null until set, and it is volatile so a value written on
 * one thread is visible to readers on others.
 */
package garsavex.mixin;

import garsavex.wildlife.WildlifeWorldState;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ServerLevel.class)
public abstract class WildlifeWorldStateMixin implements WildlifeWorldState.Access {
    @Unique private volatile WildlifeWorldState garsavex$wildlifePolicy;

    @Override public WildlifeWorldState garsavex$wildlifeState() {
        return garsavex$wildlifePolicy;
    }

    @Override public void garsavex$wildlifeState(WildlifeWorldState state) {
        this.garsavex$wildlifePolicy = state;
    }
}
