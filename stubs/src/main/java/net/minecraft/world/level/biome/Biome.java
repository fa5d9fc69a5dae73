// Stand-in for Minecraft's Biome: a biome's climate (precipitation, temperature, downfall). Biomes are
// registry entries, written by id.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public final class Biome {
    /**
     * Only these three climate fields are read and written; Minecraft's biome codec also carries
     * effects, generation and spawn settings, which a round trip here loses.
     */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
            Codec.FLOAT.fieldOf("downfall").forGetter(Biome::getDownfall)).apply(i, Biome::new));
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC);

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private MobSpawnSettings mobSettings;

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this(hasPrecipitation, temperature, downfall, MobSpawnSettings.EMPTY);
    }

    public Biome(boolean hasPrecipitation, float temperature, float downfall, MobSpawnSettings mobSettings) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.mobSettings = mobSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    /** Set as NeoForge's biome modifiers change the spawn lists when a server starts. */
    public void setMobSettings(MobSpawnSettings settings) {
        this.mobSettings = settings;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    private BiomeGenerationSettings generationSettings = BiomeGenerationSettings.EMPTY;

    /** The placed features of each decoration step (none unless set). */
    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public void setGenerationSettings(BiomeGenerationSettings settings) {
        this.generationSettings = settings;
    }
}
