// Stand-in for the Vulkan renderer's GPU texture (host): wraps one image; nothing to release.
package net.calnotix.render.engine;

import com.mojang.blaze3d.textures.GpuTexture;
import net.calnotix.vulkan.texture.VulkanImage;

public class VkGpuTexture extends GpuTexture {
    private final VulkanImage image;

    public VkGpuTexture(VulkanImage image) {
        this.image = image;
    }
}
