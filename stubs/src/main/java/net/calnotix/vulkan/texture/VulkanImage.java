// Stand-in for the Vulkan renderer's image (host): keeps its description and tracked layout; no Vulkan calls, handles are 0.
package net.calnotix.vulkan.texture;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanImage {
    public final int width;
    public final int height;
    public final int format;
    public final int usage;
    public final int mipLevels;
    public final int arrayLayers;

    private final String name;
    private final boolean linearFiltering;
    private final boolean clamp;
    private int currentLayout;

    private VulkanImage(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.format = builder.format;
        this.usage = builder.usage;
        this.mipLevels = 1;
        this.arrayLayers = 1;
        this.name = builder.name;
        this.linearFiltering = builder.linearFiltering;
        this.clamp = builder.clamp;
    }

    public static Builder builder(int width, int height) {
        return new Builder(width, height);
    }

    /**
     * All three handles are always 0 here, while the renderer returns its Vulkan image and view
     * handles.
     */
    public long getId() {
        return 0L;
    }

    public long getImageView() {
        return 0L;
    }

    public long getSampledImageView() {
        return 0L;
    }

    public int getCurrentLayout() {
        return currentLayout;
    }

    /**
     * Only the tracked layout changes here, while the renderer also records a layout barrier into
     * the command buffer.
     */
    public void transitionImageLayout(MemoryStack stack, VkCommandBuffer commandBuffer, int newLayout) {
        this.currentLayout = newLayout;
    }

    public void free() {
    }

    public static class Builder {
        private final int width;
        private final int height;
        private String name = "";
        private int format = 37; // VK_FORMAT_R8G8B8A8_UNORM
        private int usage = 4;   // VK_IMAGE_USAGE_SAMPLED_BIT
        private boolean linearFiltering;
        private boolean clamp;

        private Builder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setFormat(int vkFormat) {
            this.format = vkFormat;
            return this;
        }

        public Builder setUsage(int vkImageUsageFlags) {
            this.usage = vkImageUsageFlags;
            return this;
        }

        public Builder setLinearFiltering(boolean linear) {
            this.linearFiltering = linear;
            return this;
        }

        public Builder setClamp(boolean clamp) {
            this.clamp = clamp;
            return this;
        }

        public VulkanImage createVulkanImage() {
            return new VulkanImage(this);
        }
    }
}
