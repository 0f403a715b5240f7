/*
 * Declares what a DLSS backend must provide: checks for whether it and frame generation are
 * usable, a query for the input resolution to render at for a given output size and quality
 * preset, per-frame setup from camera matrices, recording of the upscale and of frame-generation
 * setup into a Vulkan command buffer, and calls for resetting history and for selection changes.
 */
package net.calnotix.vulkan.upscaling.dlss;

import net.calnotix.config.upscaling.DlssQualityPreset;
import net.calnotix.vulkan.pass.MotionVectorMatrixSource;
import net.calnotix.vulkan.texture.VulkanImage;

import org.joml.Matrix4f;
import org.lwjgl.vulkan.VkCommandBuffer;

/**
 * Extends MotionVectorMatrixSource, so any backend can be passed wherever that source is expected.
 */
public interface DlssBackend extends MotionVectorMatrixSource {

    boolean isOperational();

    boolean isFrameGenerationAvailable();

    boolean isFrameGenerationEnabled();

    DlssVulkanBackend.Resolution queryOptimalInputResolution(int outputWidth, int outputHeight, DlssQualityPreset preset);

    void prepareFrame(Matrix4f modelView, Matrix4f projection, int inputWidth, int inputHeight, int outputWidth, int outputHeight);

    boolean execute(VkCommandBuffer commandBuffer,
                    VulkanImage colorImage,
                    VulkanImage velocityImage,
                    VulkanImage depthImage,
                    VulkanImage outputImage,
                    int inputWidth,
                    int inputHeight,
                    int outputWidth,
                    int outputHeight,
                    long frameTokenAddress);

    /**
     * Takes the same velocity image, depth image, sizes and frame token address as execute, and
     * adds hudless, UI and mask images plus a back buffer count.
     */
    void configureFrameGeneration(VkCommandBuffer commandBuffer,
                                  VulkanImage velocityImage,
                                  VulkanImage depthImage,
                                  VulkanImage hudlessImage,
                                  VulkanImage uiImage,
                                  VulkanImage invalidDepthMotionHintImage,
                                  VulkanImage noWarpMaskImage,
                                  VulkanImage distortionFieldImage,
                                  int inputWidth,
                                  int inputHeight,
                                  int outputWidth,
                                  int outputHeight,
                                  int backBufferCount,
                                  long frameTokenAddress);

    void invalidateHistory();

    void onSelectionStateChanged(boolean selectedBackend);
}
