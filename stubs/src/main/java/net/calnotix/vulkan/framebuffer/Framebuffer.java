// Stand-in for the Vulkan renderer's framebuffer (host): keeps its attachments' size; no Vulkan calls.
package net.calnotix.vulkan.framebuffer;

import net.calnotix.vulkan.texture.VulkanImage;

public class Framebuffer {
    private final int width;
    private final int height;

    private Framebuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Builder builder(VulkanImage colorAttachment, VulkanImage depthAttachment) {
        return new Builder(colorAttachment, depthAttachment);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void cleanUp(boolean flag) {
    }

    public static class Builder {
        private final VulkanImage colorAttachment;
        private final VulkanImage depthAttachment;

        private Builder(VulkanImage colorAttachment, VulkanImage depthAttachment) {
            this.colorAttachment = colorAttachment;
            this.depthAttachment = depthAttachment;
        }

        public Framebuffer build() {
            VulkanImage sized = colorAttachment != null ? colorAttachment : depthAttachment;
            // No Vulkan framebuffer is made; only a size is kept: the colour attachment's, else
            // the depth one's, else 0 by 0.
            return sized != null ? new Framebuffer(sized.width, sized.height) : new Framebuffer(0, 0);
        }
    }
}
