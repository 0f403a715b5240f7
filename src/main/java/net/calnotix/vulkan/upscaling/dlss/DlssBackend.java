package net.calnotix.vulkan.upscaling.dlss;

import net.calnotix.config.upscaling.DlssQualityPreset;
import net.calnotix.vulkan.pass.MotionVectorMatrixSource;
import net.calnotix.vulkan.texture.VulkanImage;

import org.joml.Matrix4f;
import org.lwjgl.vulkan.VkCommandBuffer;

public interface DlssBackend extends MotionVectorMatrixSource {

    boolean isOperational();

    boolean isFrameGenerationAvailable();

    boolean isFrameGenerationEnabled();

    DlssVulkanBackend.Resolution queryOptimalInputResolution(int displayWidth, int displayHeight, DlssQualityPreset preset);

    void prepareFrame(Matrix4f viewMatrix, Matrix4f projectionMatrix, int jitterPixelX, int jitterPixelY, int renderWidth, int renderHeight);

    boolean execute(VkCommandBuffer commandBuffer,
                    VulkanImage colorInput,
                    VulkanImage depthInput,
                    VulkanImage motionVectors,
                    VulkanImage output,
                    int inputWidth,
                    int inputHeight,
                    int outputWidth,
                    int outputHeight,
                    long resourceVersion);

    void configureFrameGeneration(VkCommandBuffer commandBuffer,
                                  VulkanImage hudlessColor,
                                  VulkanImage uiColorAndAlpha,
                                  VulkanImage outputBuffer,
                                  VulkanImage depthInput,
                                  VulkanImage motionVectors,
                                  VulkanImage backBuffer,
                                  VulkanImage hybridReflexCheckBuffer,
                                  int displayWidth,
                                  int displayHeight,
                                  int renderWidth,
                                  int renderHeight,
                                  int presentId,
                                  long resourceVersion);

    void invalidateHistory();

    void onSelectionStateChanged(boolean selectedBackend);
}
