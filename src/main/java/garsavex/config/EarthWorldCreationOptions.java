/*
 * Holds the choices made when creating an Earth world as an immutable record: a supported scale,
 * three village toggles, whether structures generate, and geographic structure options. Each
 * with-method returns a changed copy through the validating constructor. fromSaved rebuilds these
 * choices from a saved GarsaVexConfig, and applyTo writes them back into a base config's village
 * settings after checking that the scale matches and that any requested village data exists. The
 * effective-village methods report a toggle as on only when generateStructures is also on.
 */
package garsavex.config;

import java.util.Objects;
import java.util.Optional;

public record EarthWorldCreationOptions(int scale,boolean capitalVillages,
        boolean ordinaryVillages,boolean generateStructures,boolean regionalVillages,
        GeographicStructureConfig geographicStructures){
    /**
     * Uses the middle supported scale with structures on and every village toggle off.
     */
    public static final EarthWorldCreationOptions RECOMMENDED=
            new EarthWorldCreationOptions(326,false,false,true,false,
            GeographicStructureConfig.RECOMMENDED);
    /**
     * Fills geographicStructures with GeographicStructureConfig.LEGACY; the four-argument form
     * below chains here with regionalVillages set to false.
     */
    public EarthWorldCreationOptions(int scale,boolean capitalVillages,
            boolean ordinaryVillages,boolean generateStructures,boolean regionalVillages){
        this(scale,capitalVillages,ordinaryVillages,generateStructures,regionalVillages,
                GeographicStructureConfig.LEGACY);
    }
    public EarthWorldCreationOptions(int scale,boolean capitalVillages,
            boolean ordinaryVillages,boolean generateStructures){
        this(scale,capitalVillages,ordinaryVillages,generateStructures,false);
    }
    /**
     * Runs on every construction path, including each with-method. An unsupported scale throws
     * IllegalArgumentException, and a null geographicStructures throws NullPointerException.
     */
    public EarthWorldCreationOptions{
        if(!supportedScale(scale)){throw new IllegalArgumentException(
                "Choose a supported Vanilla Earth scale: 543, 326 or 217");}
        Objects.requireNonNull(geographicStructures,"geographic structure options");}
    /**
     * Only these three exact values pass; 300, for example, returns false.
     */
    public static boolean supportedScale(int scale){
        return scale==543||scale==326||scale==217;
    }
    /**
     * For example, scale 326 gives "garsavex:earth_326".
     */
    public String presetId(){return "garsavex:earth_" + scale;}
    /**
     * Because the copy goes through the validating constructor, withScale(300) throws instead of
     * returning a copy.
     */
    public EarthWorldCreationOptions withScale(int value){
        return new EarthWorldCreationOptions(value,capitalVillages,ordinaryVillages,
                generateStructures,regionalVillages,geographicStructures);}
    public EarthWorldCreationOptions withCapitalVillages(boolean value){
        return new EarthWorldCreationOptions(scale,value,ordinaryVillages,
                generateStructures,regionalVillages,geographicStructures);}
    public EarthWorldCreationOptions withOrdinaryVillages(boolean value){
        return new EarthWorldCreationOptions(scale,capitalVillages,value,
                generateStructures,regionalVillages,geographicStructures);}
    public EarthWorldCreationOptions withGenerateStructures(boolean value){
        return new EarthWorldCreationOptions(scale,capitalVillages,ordinaryVillages,value,
                regionalVillages,geographicStructures);}
    public EarthWorldCreationOptions withRegionalVillages(boolean value){
        return new EarthWorldCreationOptions(scale,capitalVillages,ordinaryVillages,
                generateStructures,value,geographicStructures);}
    public EarthWorldCreationOptions withGeographicStructures(
            GeographicStructureConfig value){
        return new EarthWorldCreationOptions(scale,capitalVillages,ordinaryVillages,
                generateStructures,regionalVillages,value);}
    /**
     * The stored village toggles are kept when structures are off, but the effective methods below
     * then report false. For example, capitalVillages=true with generateStructures=false gives
     * effectiveCapitalVillages()==false.
     */
    public boolean villageControlsActive(){return generateStructures;}
    public boolean effectiveCapitalVillages(){return generateStructures&&capitalVillages;}
    public boolean effectiveOrdinaryVillages(){return generateStructures&&ordinaryVillages;}
    public boolean effectiveRegionalVillages(){return generateStructures&&regionalVillages;}
    /**
     * Capital data counts as available when the villages' dataset id is non-empty; a null selected
     * throws NullPointerException with the message "selected".
     */
    public static boolean capitalDataAvailable(GarsaVexConfig selected){
        return !Objects.requireNonNull(selected,"selected").villages().datasetId().isEmpty();
    }
    /**
     * Regional data counts as available only when the regional policy version is above zero.
     */
    public static boolean regionalDataAvailable(GarsaVexConfig selected){
        return selected.villages().regional().policyVersion()>0;
    }
    /**
     * generateStructures is taken from the nativeGenerateStructures argument, not from the saved
     * config.
     */
    public static Optional<EarthWorldCreationOptions> fromSaved(GarsaVexConfig saved,
            boolean nativeGenerateStructures){
        Objects.requireNonNull(saved,"saved");
        // The cast truncates, and the comparison on the next line rejects fractional scales. For
        // example, 326.5 casts to 326 but 326.5 != 326, so the result is empty, while 326.0
        // passes.
        int scale=(int)saved.scale();
        if(saved.scale()!=scale||!supportedScale(scale))return Optional.empty();
        CapitalVillageConfig villages=saved.villages();
        return Optional.of(new EarthWorldCreationOptions(scale,villages.enabled(),
                villages.ordinaryVillages(),nativeGenerateStructures,
                villages.regional().enabled(),villages.geographicStructures()));
    }
    /** Applies these creation choices to the village settings of the selected base config. */
    public GarsaVexConfig applyTo(GarsaVexConfig selectedBase){
        Objects.requireNonNull(selectedBase,"selectedBase");
        // This is an exact double comparison. A base scale of 326.0 with options scale 326 passes,
        // while a base at 543.0 throws.
        if(selectedBase.scale()!=scale)throw new IllegalArgumentException(
                "Earth scale and selected world preset disagree; choose the matching registered preset");
        CapitalVillageConfig prior=selectedBase.villages();
        // Only requesting capital villages can fail here; turning them off never hits this check.
        if(capitalVillages&&!capitalDataAvailable(selectedBase))throw new IllegalArgumentException(
                "This saved profile has no capital-village dataset; retain its settings or explicitly choose a supported current Earth preset");
        boolean regionalProfile=regionalDataAvailable(selectedBase);
        if(regionalVillages&&!regionalProfile)throw new IllegalArgumentException(
                "Choose a current Earth preset to use regional capital villages");
        // The argument order is capital, regional, ordinary, which differs from the record's
        // component order. The settlement setting is always CapitalSettlementConfig.LEGACY.
        CapitalVillageConfig villages=prior.withCreationChoices(capitalVillages,
                regionalVillages,ordinaryVillages,geographicStructures,
                CapitalSettlementConfig.LEGACY);
        return selectedBase.withVillages(villages);
    }
}
