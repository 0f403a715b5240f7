// Stand-in for the Vulkan renderer's texture binder (host); binds nothing, no Vulkan calls.
package net.calnotix.vulkan.texture;

import net.calnotix.vulkan.shader.GraphicsPipeline;

public class VTextureSelector {
    public static void bindShaderTextures(GraphicsPipeline pipeline) {
    }
}
