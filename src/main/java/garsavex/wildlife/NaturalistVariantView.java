package garsavex.wildlife;

/** View of the species variant selected by a Naturalist entity. */
public interface NaturalistVariantView {
    /**
     * May return null; permitsVariant rejects a mob whose id is null or does not parse.
     */
    String garsavex$getWildlifeVariant();
}
