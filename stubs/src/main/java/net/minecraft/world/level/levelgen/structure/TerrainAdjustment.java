// Stand-in for Minecraft's TerrainAdjustment: the structure terrain adaptation mode the shipped
// structures name (none), and its codec.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum TerrainAdjustment implements StringRepresentable {
    /**
     * Only none exists here; Minecraft also decodes bury, beard_thin, beard_box and encapsulate.
     */
    NONE("none");

    public static final Codec<TerrainAdjustment> CODEC = StringRepresentable.fromEnum(TerrainAdjustment::values);
    private final String id;

    TerrainAdjustment(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
