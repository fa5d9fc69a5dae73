/*
 * Describes the per-world generation settings as an immutable record with a serialization codec.
 * The codec checks each field's range and gives most later fields defaults when they are absent.
 * The telescoping constructors add trailing defaults (empty ids, zero versions, LEGACY climate,
 * DISABLED villages) until they reach the canonical constructor, whose compact body rejects any
 * out-of-range or inconsistent combination. withVillages and withWrapPolicy return this when the
 * value is unchanged; otherwise they return a full copy that is validated again.
 */
package garsavex.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
        double coastalBlend,double detailStrength,int biomeVersion,
        int coastVersion,String environmentId,String mountainId,
        GeographicClimateConfig climate,CapitalVillageConfig villages,String ecosystemId,
        String hydrologyId,int survivalVersion,int hydrologyVersion,int wrapPolicy){
    // Later fields are grouped in a nested map codec because the main group is already 16 fields wide.
    private record Extensions(int hydrology,int wrapping){private static final MapCodec<Extensions> CODEC=
            RecordCodecBuilder.mapCodec(i->i.group(
            Codec.intRange(0,2).optionalFieldOf("hydrology_version",0).forGetter(Extensions::hydrology),
            Codec.intRange(0,1).optionalFieldOf("wrap_policy",0).forGetter(Extensions::wrapping)).apply(i,Extensions::new));}
    /**
     * Extensions is a map codec, so its hydrology_version and wrap_policy keys sit at the top
     * level of the same object, and the apply lambda unpacks it into the last two components. The
     * codec checks only per-field ranges. Cross-field rules, such as requiring environment_id once
     * biome_version is 3 or more, are enforced by the compact constructor when the decoded values
     * are built.
     */
    public static final Codec<GarsaVexConfig> CODEC=
            RecordCodecBuilder.create(i->i.group(
            Codec.STRING.fieldOf("dataset_id").forGetter(GarsaVexConfig::datasetId),
            Codec.doubleRange(1.0,100000.0).fieldOf("scale").forGetter(GarsaVexConfig::scale),
            Codec.intRange(-32,256).fieldOf("sea_level").forGetter(GarsaVexConfig::seaLevel),
            Codec.doubleRange(0.0,1.0).fieldOf("geographic_influence")
                    .forGetter(GarsaVexConfig::influence),
            Codec.doubleRange(4.0,32.0).fieldOf("coastal_blend_blocks")
                    .forGetter(GarsaVexConfig::coastalBlend),
            Codec.doubleRange(0.0,2.0).fieldOf("vanilla_detail_strength")
                    .forGetter(GarsaVexConfig::detailStrength),
            Codec.intRange(0,14).optionalFieldOf("biome_version",0)
                    .forGetter(GarsaVexConfig::biomeVersion),
            Codec.intRange(0,3).optionalFieldOf("coast_version",0)
                    .forGetter(GarsaVexConfig::coastVersion),
            Codec.STRING.optionalFieldOf("environment_id","")
                    .forGetter(GarsaVexConfig::environmentId),
            Codec.STRING.optionalFieldOf("mountain_id","")
                    .forGetter(GarsaVexConfig::mountainId),
            GeographicClimateConfig.CODEC.optionalFieldOf("climate",GeographicClimateConfig.LEGACY)
                    .forGetter(GarsaVexConfig::climate),
            CapitalVillageConfig.CODEC.optionalFieldOf("capital_villages",
                    CapitalVillageConfig.DISABLED).forGetter(GarsaVexConfig::villages),
            Codec.STRING.optionalFieldOf("ecosystem_id","")
                    .forGetter(GarsaVexConfig::ecosystemId),
            Codec.STRING.optionalFieldOf("hydrology_id","")
                    .forGetter(GarsaVexConfig::hydrologyId),
            Codec.intRange(0,2).optionalFieldOf("survival_version",0)
                    .forGetter(GarsaVexConfig::survivalVersion),
            Extensions.CODEC.forGetter(c->new Extensions(c.hydrologyVersion(),
                    c.wrapPolicy()))).apply(i,(dataset,scaleValue,sea,influenceValue,blend,detail,biome,coast,
                    environment,mountain,climateValue,villageValue,ecosystems,hydrology,survival,extensions)->new GarsaVexConfig(
                    dataset,scaleValue,sea,influenceValue,blend,detail,biome,coast,environment,mountain,climateValue,
                    villageValue,ecosystems,hydrology,survival,extensions.hydrology(),extensions.wrapping())));
    /**
     * Each shorter constructor appends one more default down the chain. This one sets wrapPolicy
     * 0, and the ones below set hydrologyVersion 0, survivalVersion 0, hydrologyId "", ecosystemId
     * "", villages DISABLED, climate LEGACY, mountainId "" and environmentId "".
     */
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,
            int coastVersion,String environmentId,String mountainId,GeographicClimateConfig climate,
            CapitalVillageConfig villages,String ecosystemId,String hydrologyId,int survivalVersion,
            int hydrologyVersion){this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,
            biomeVersion,coastVersion,environmentId,mountainId,climate,villages,ecosystemId,
            hydrologyId,survivalVersion,hydrologyVersion,0);}
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,
            int coastVersion,String environmentId,String mountainId,GeographicClimateConfig climate,
            CapitalVillageConfig villages,String ecosystemId,String hydrologyId,int survivalVersion){
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,biomeVersion,
            coastVersion,environmentId,mountainId,climate,villages,ecosystemId,hydrologyId,
            survivalVersion,0);}
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,
            int coastVersion,String environmentId,String mountainId,GeographicClimateConfig climate,
            CapitalVillageConfig villages,String ecosystemId,String hydrologyId){
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,biomeVersion,
            coastVersion,environmentId,mountainId,climate,villages,ecosystemId,hydrologyId,0);}
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,
            int coastVersion,String environmentId,String mountainId,GeographicClimateConfig climate,
            CapitalVillageConfig villages,String ecosystemId){
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,biomeVersion,
            coastVersion,environmentId,mountainId,climate,villages,ecosystemId,"");}
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,
            int coastVersion,String environmentId,String mountainId,GeographicClimateConfig climate,
            CapitalVillageConfig villages){
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,biomeVersion,
            coastVersion,environmentId,mountainId,climate,villages,"");}
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,
            int coastVersion,String environmentId,String mountainId,GeographicClimateConfig climate){
        // An empty or DISABLED village setting never fails validation, because the constructor
        // only checks villages for null.
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,biomeVersion,
            coastVersion,environmentId,mountainId,climate,CapitalVillageConfig.DISABLED);}
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,
            int coastVersion,String environmentId,String mountainId){
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,biomeVersion,
            coastVersion,environmentId,mountainId,GeographicClimateConfig.LEGACY);}
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,
            int coastVersion,String environmentId){
        // Because mountainId defaults to empty here, any biomeVersion of 5 or more through this
        // constructor throws.
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,biomeVersion,
            coastVersion,environmentId,"");}
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength){
        // Sets biomeVersion and coastVersion to 0 with an empty environment id, which is the only
        // combination that passes when no environment id is supplied.
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,0,0,"");}
    /**
     * Passes an empty environment id, so biomeVersion 3 or coastVersion 1 through this constructor
     * throws. For example, biome 3 with coast 0 fails the environment rule.
     */
    public GarsaVexConfig(String datasetId,double scale,int seaLevel,double influence,
            double coastalBlend,double detailStrength,int biomeVersion,int coastVersion){
        this(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,biomeVersion,
            coastVersion,"");}
    /**
     * All checks are folded into one condition with a single generic message, so a failure does
     * not say which rule broke. Each null check comes before the matching isEmpty, matches or
     * datasetId call, and short-circuit || keeps those calls from running on null.
     */
    public GarsaVexConfig{
        // Every id must be empty or exactly 64 lowercase hex characters, and datasetId cannot be
        // empty. Version thresholds require ids: biome>=3 or coast>=1 needs environmentId,
        // biome>=5 needs mountainId, biome>=7 needs a climate dataset, biome>=10 needs
        // ecosystemId, and biome>=11 needs hydrologyId. hydrologyVersion above 0 needs biome>=11.
        // hydrologyVersion 2 and wrapPolicy 1 both need a scale of exactly 543, 326 or 217. The &&
        // terms bind before ||, so each threshold pair is tested as a unit.
        if(datasetId==null||!datasetId.matches("[a-f0-9]{64}")||!Double.isFinite(scale)
                ||scale<1.0||scale>100000.0||
                seaLevel<-32||seaLevel>256||!Double.isFinite(influence)||influence<0.0
                ||influence>1.0 ||!Double.isFinite(coastalBlend)||coastalBlend<4.0
                ||coastalBlend>32.0 ||!Double.isFinite(detailStrength)
                ||detailStrength<0.0||detailStrength>2.0||biomeVersion<0||biomeVersion>14
                ||coastVersion<0||coastVersion>3||environmentId==null
                ||(!environmentId.isEmpty()&&!environmentId.matches("[a-f0-9]{64}"))
                ||(biomeVersion>=3||coastVersion>=1)&&environmentId.isEmpty()
                ||mountainId==null||(!mountainId.isEmpty()&&!mountainId.matches("[a-f0-9]{64}"))
                ||biomeVersion>=5&&mountainId.isEmpty()
                ||climate==null||(biomeVersion>=7&&climate.datasetId().isEmpty())
                ||villages==null||ecosystemId==null||
                (!ecosystemId.isEmpty()&&!ecosystemId.matches("[a-f0-9]{64}"))||
                (biomeVersion>=10&&ecosystemId.isEmpty())||hydrologyId==null||
                (!hydrologyId.isEmpty()&&!hydrologyId.matches("[a-f0-9]{64}"))||
                (biomeVersion>=11&&hydrologyId.isEmpty())||
                survivalVersion<0||survivalVersion>2||hydrologyVersion<0||hydrologyVersion>2
                ||(hydrologyVersion>0&&biomeVersion<11)
                ||(hydrologyVersion==2&&scale!=543
                &&scale!=326&&scale!=217)||wrapPolicy<0||wrapPolicy>1
                ||(wrapPolicy==1&&scale!=543&&scale!=326&&scale!=217))throw
            new IllegalArgumentException("Invalid GarsaVex worldgen settings");}public
            GarsaVexConfig withVillages(CapitalVillageConfig value){if(villages.equals(value))return
            this;return new GarsaVexConfig(datasetId,scale,seaLevel,influence,coastalBlend,
            detailStrength,biomeVersion,coastVersion,environmentId,mountainId,climate,value,
            ecosystemId,hydrologyId,survivalVersion,hydrologyVersion,wrapPolicy);}
    /**
     * A new value is checked by the compact constructor, so withWrapPolicy(1) on a config with
     * scale 100 throws.
     */
    public GarsaVexConfig withWrapPolicy(int version){if(version==wrapPolicy)return this;
        return new GarsaVexConfig(datasetId,scale,seaLevel,influence,coastalBlend,detailStrength,
            biomeVersion,coastVersion,environmentId,mountainId,climate,villages,ecosystemId,
            hydrologyId,survivalVersion,hydrologyVersion,version);}}
