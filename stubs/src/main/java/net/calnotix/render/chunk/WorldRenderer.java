// Stand-in for the Vulkan renderer's world renderer (host); no world is rendered, so there is no instance or camera.
// The matrix source is the mod's own type (in the mod, built after this jar), so it is taken as Object here.
package net.calnotix.render.chunk;

import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.class_243;

public class WorldRenderer {
    public static WorldRenderer getInstance() {
        return null;
    }

    public static class_243 getCameraPos() {
        return null;
    }

    public void renderTerrainMotionVectors(Object matrixSource) {
    }

    public void renderEntityMotionVectors(Object matrixSource, GpuTextureView velocityView, GpuTextureView depthView) {
    }

    public void invalidateEntityMotionHistory() {
    }
}
