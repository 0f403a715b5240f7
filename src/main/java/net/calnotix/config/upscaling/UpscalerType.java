/*
 * Lists the selectable upscalers with their translation keys; OFF uses a shared options key, and
 * UpscalerSupport.getRuntimeUpscaler must handle every constant.
 */
package net.calnotix.config.upscaling;

public enum UpscalerType {
    OFF("options.off"),
    FSR("calnotix.options.upscaler.fsr"),
    XESS("calnotix.options.upscaler.xess"),
    DLSS("calnotix.options.upscaler.dlss");

    private final String translationKey;

    UpscalerType(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return this.translationKey;
    }
}
