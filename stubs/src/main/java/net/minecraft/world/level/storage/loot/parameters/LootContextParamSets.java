// Stand-in for Minecraft's LootContextParamSets: the fishing roll.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet FISHING = new LootContextParamSet(
            Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL),
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ATTACKING_ENTITY));

    private LootContextParamSets() {
    }
}
