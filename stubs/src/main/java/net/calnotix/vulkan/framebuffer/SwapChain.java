// Stand-in for the Vulkan renderer's swap chain (host); fixed size and formats, no Vulkan calls.
package net.calnotix.vulkan.framebuffer;

import net.calnotix.vulkan.texture.VulkanImage;

import java.util.List;

public class SwapChain {
    /**
     * The size is fixed at 1280 by 720 here, while a real swap chain takes its size from the
     * window surface.
     */
    private final int width = 1280;
    private final int height = 720;
    private final VulkanImage colorAttachment = VulkanImage.builder(width, height)
            .setName("Swap chain colour").setFormat(44).setUsage(16).createVulkanImage(); // B8G8R8A8_UNORM, colour attachment
    private final VulkanImage depthAttachment = VulkanImage.builder(width, height)
            .setName("Swap chain depth").setFormat(126).setUsage(32).createVulkanImage(); // D32_SFLOAT, depth attachment
    private final List<VulkanImage> images = List.of(colorAttachment, colorAttachment, colorAttachment);

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<VulkanImage> getImages() {
        return images;
    }

    public VulkanImage getColorAttachment() {
        return colorAttachment;
    }

    public VulkanImage getDepthAttachment() {
        return depthAttachment;
    }
}
