/*
 * Enumerates the six DLSS quality presets, each tied to a fixed translation key; ULTRA_PERFORMANCE
 * and ULTRA_QUALITY are declared after QUALITY, so moving or inserting constants shifts every
 * later ordinal.
 */
package net.calnotix.config.upscaling;

public enum DlssQualityPreset {
    PERFORMANCE("calnotix.options.dlssQuality.performance"),
    BALANCED("calnotix.options.dlssQuality.balanced"),
    QUALITY("calnotix.options.dlssQuality.quality"),
    ULTRA_PERFORMANCE("calnotix.options.dlssQuality.ultraPerformance"),
    ULTRA_QUALITY("calnotix.options.dlssQuality.ultraQuality"),
    DLAA("calnotix.options.dlssQuality.dlaa");

    private final String translationKey;

    DlssQualityPreset(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return this.translationKey;
    }
}
