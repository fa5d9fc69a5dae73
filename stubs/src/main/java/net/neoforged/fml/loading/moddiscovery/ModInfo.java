// Stand-in for FML's ModInfo: a declared mod's id and version.
package net.neoforged.fml.loading.moddiscovery;

public record ModInfo(String getModId, String getVersion) {
}
