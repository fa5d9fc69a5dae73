// Stand-in for Minecraft's LiquidSettings: whether placed blocks take up the water they replace.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum LiquidSettings implements StringRepresentable {
    /**
     * Minecraft also has ignore_waterlogging; this stub fails to decode that id.
     */
    APPLY_WATERLOGGING("apply_waterlogging");

    public static final Codec<LiquidSettings> CODEC = StringRepresentable.fromEnum(LiquidSettings::values);
    private final String id;

    LiquidSettings(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
