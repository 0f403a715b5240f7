// Stand-in for the Vulkan renderer's GPU device (host); wraps images in plain textures and views, no Vulkan calls.
package net.calnotix.render.engine;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTextureView;
import net.calnotix.vulkan.texture.VulkanImage;

public class VkGpuDevice implements GpuDevice {
    public VkGpuTexture gpuTextureFromVulkanImage(VulkanImage image) {
        return new VkGpuTexture(image);
    }

    public GpuTextureView createTextureView(VkGpuTexture texture) {
        return new GpuTextureView();
    }
}
