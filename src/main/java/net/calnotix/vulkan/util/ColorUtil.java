/*
 * Packs float colour components into a single ARGB int.
 */
package net.calnotix.vulkan.util;

public final class ColorUtil {
    private ColorUtil() {
    }

    public static final class ARGB {
        private ARGB() {
        }

        /**
         * Packs components from 0 to 1 into 0xAARRGGBB.
         */
        public static int pack(float r, float g, float b, float a) {
            return toByte(a) << 24 | toByte(r) << 16 | toByte(g) << 8 | toByte(b);
        }

        private static int toByte(float component) {
            // Out-of-range input is clamped and then rounded: 0.5 gives 127.5, which rounds to
            // 128, and 1.5 clamps to 1 and gives 255.
            return Math.round(Math.clamp(component, 0.0f, 1.0f) * 255.0f);
        }
    }
}
