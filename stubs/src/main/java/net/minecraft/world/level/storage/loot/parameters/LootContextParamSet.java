// Stand-in for Minecraft's LootContextParamSet: the parameters a kind of loot roll requires and
// allows.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public record LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> allowed) {
    public boolean isAllowed(LootContextParam<?> param) {
        return required.contains(param) || allowed.contains(param);
    }
}
