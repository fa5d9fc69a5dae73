// Stand-in for Minecraft's LayeredRegistryAccess: a game's registries in named layers, seen together.
package net.minecraft.core;

import java.util.List;

public class LayeredRegistryAccess<T> {
    private final RegistryAccess.Frozen composite;

    /**
     * The layer keys are ignored and the composite is taken as given, where Minecraft builds it
     * from each layer's registries.
     */
    public LayeredRegistryAccess(List<T> keys, RegistryAccess.Frozen composite) {
        this.composite = composite;
    }

    public RegistryAccess.Frozen compositeAccess() {
        return composite;
    }
}
