/*
 * Holds saved geographic climate options: a dataset id, a reference month and two feature flags,
 * with a codec and a validating constructor. LEGACY has an empty dataset, month 7 and both flags
 * off. The codec's defaults for absent fields are month 7 but both flags on, so decoded data that
 * lacks the flags differs from LEGACY.
 */
package garsavex.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record GeographicClimateConfig(String datasetId,int referenceMonth,
        boolean geographicTemperature,boolean seasonalSnowReference){
    public static final GeographicClimateConfig LEGACY=
        new GeographicClimateConfig("",7,false,false);
    public static final Codec<GeographicClimateConfig> CODEC=
            RecordCodecBuilder.create(i->i.group(Codec.STRING.fieldOf("dataset_id")
            .forGetter(GeographicClimateConfig::datasetId),
            Codec.intRange(1,12).optionalFieldOf("reference_month",7).forGetter(GeographicClimateConfig::referenceMonth),
            Codec.BOOL.optionalFieldOf("geographic_temperature",true).forGetter(GeographicClimateConfig::geographicTemperature),
            Codec.BOOL.optionalFieldOf("seasonal_snow_reference",true).forGetter(GeographicClimateConfig::seasonalSnowReference)).apply(i,
            GeographicClimateConfig::new));
    /**
     * datasetId must be non-null and either empty or 64 lowercase hex characters, and the month
     * must be 1 through 12. The boolean flags are not checked, and the codec still requires
     * dataset_id even though an empty value is accepted.
     */
    public GeographicClimateConfig{if(datasetId==null||(!datasetId.isEmpty()&&!datasetId.matches(
            "[a-f0-9]{64}"))||referenceMonth<1||referenceMonth>12)throw
            new IllegalArgumentException("Invalid saved geographic climate");}
}
