// Stand-in for the Vulkan renderer's GL-style state facade (host); state changes do nothing, no Vulkan calls.
package net.calnotix.vulkan;

import net.calnotix.vulkan.util.MappedBuffer;

public class VRenderSystem {
    public static float skyRainStrength;
    public static float skyCloudTime;

    private static final MappedBuffer SCREEN_SIZE = new MappedBuffer(8);

    /**
     * These state setters do nothing here; the renderer keeps such state for its pipelines.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean writeDepth) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void setPrimitiveTopologyGL(int glMode) {
    }

    public static void setPolygonModeGL(int glPolygonMode) {
    }

    public static MappedBuffer getScreenSize() {
        return SCREEN_SIZE;
    }
}
