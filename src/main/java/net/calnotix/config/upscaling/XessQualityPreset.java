/*
 * Enumerates seven XeSS quality presets, each bound to a fixed translation key via
 * getTranslationKey. Unlike DlssQualityPreset, constants run from ULTRA_PERFORMANCE through
 * NATIVE_AA, so the two enums' ordinals do not correspond.
 */
package net.calnotix.config.upscaling;

public enum XessQualityPreset {
    ULTRA_PERFORMANCE("calnotix.options.xessQuality.ultraPerformance"),
    PERFORMANCE("calnotix.options.xessQuality.performance"),
    BALANCED("calnotix.options.xessQuality.balanced"),
    QUALITY("calnotix.options.xessQuality.quality"),
    ULTRA_QUALITY("calnotix.options.xessQuality.ultraQuality"),
    ULTRA_QUALITY_PLUS("calnotix.options.xessQuality.ultraQualityPlus"),
    NATIVE_AA("calnotix.options.xessQuality.nativeAa");

    private final String translationKey;

    XessQualityPreset(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return this.translationKey;
    }
}
