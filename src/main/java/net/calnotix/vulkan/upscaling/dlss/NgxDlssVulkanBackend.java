/*
 * Drives a native temporal upscaler through NgxDlssNative in a two-step protocol each frame.
 * prepareFrame stores the unjittered view and projection, picks a Halton sub-pixel jitter and
 * writes it into the caller's projection matrix. execute then recreates the native feature when
 * sizes or quality change, evaluates one frame, and on success copies the current matrices into
 * the previous ones. framePrepared links the two calls, and any native failure or runtime
 * exception sets runtimeFailed, which no method here clears.
 */
package net.calnotix.vulkan.upscaling.dlss;

import net.calnotix.Initializer;
import net.calnotix.config.upscaling.DlssQualityPreset;
import net.calnotix.vulkan.texture.VulkanImage;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;

public final class NgxDlssVulkanBackend implements DlssBackend {
    /**
     * The same three flags are used for every feature creation.
     */
    private static final int CREATE_FLAGS =
            NgxDlssStructs.CREATE_FLAG_MV_JITTERED
                    | NgxDlssStructs.CREATE_FLAG_MV_LOW_RES
                    | NgxDlssStructs.CREATE_FLAG_AUTO_EXPOSURE;

    private final NgxDlssNative nativeBridge;

    /**
     * The current and previous matrices are stored unjittered; only
     * currentJitteredInverseViewProjection includes the jitter.
     */
    private final Matrix4f previousView = new Matrix4f();
    private final Matrix4f currentView = new Matrix4f();
    private final Matrix4f previousProjection = new Matrix4f();
    private final Matrix4f currentProjection = new Matrix4f();
    private final Matrix4f currentViewProjection = new Matrix4f();
    private final Matrix4f previousViewProjection = new Matrix4f();
    private final Matrix4f currentJitteredInverseViewProjection = new Matrix4f();

    private boolean historyValid;
    private boolean forceHistoryReset = true;
    private boolean framePrepared;
    private boolean runtimeFailed;
    private int frameIndex;
    private float jitterOffsetX;
    private float jitterOffsetY;
    /**
     * Sentinels: sizes start at -1, and no preset maps to Integer.MIN_VALUE, so the first execute
     * always creates the feature.
     */
    private int lastInputWidth = -1;
    private int lastInputHeight = -1;
    private int lastOutputWidth = -1;
    private int lastOutputHeight = -1;
    private int lastQuality = Integer.MIN_VALUE;

    public NgxDlssVulkanBackend(NgxDlssNative nativeBridge) {
        this.nativeBridge = nativeBridge;
    }

    @Override
    public boolean isOperational() {
        // Once runtimeFailed is set, every later call reports not operational, even if the bridge
        // still reports support.
        return !runtimeFailed && this.nativeBridge != null && this.nativeBridge.isDlssSupported();
    }

    @Override
    public boolean isFrameGenerationAvailable() {
        return false;
    }

    @Override
    public boolean isFrameGenerationEnabled() {
        return false;
    }

    @Override
    public DlssVulkanBackend.Resolution queryOptimalInputResolution(int outputWidth, int outputHeight, DlssQualityPreset quality) {
        // When not operational, the render size equals the output size; for example, 1920x1080
        // returns 1920x1080.
        if (!this.isOperational()) {
            return new DlssVulkanBackend.Resolution(outputWidth, outputHeight);
        }

        return this.nativeBridge.queryOptimalInputResolution(outputWidth, outputHeight, mapQualityPreset(quality));
    }

    @Override
    public void prepareFrame(Matrix4f modelViewMatrix,
                             Matrix4f projMatrix,
                             int inputWidth,
                             int inputHeight,
                             int outputWidth,
                             int outputHeight) {
        // Non-positive sizes are rejected before any of the divisions below; like an inactive
        // backend, they leave framePrepared false, so execute does nothing.
        if (!this.isOperational() || inputWidth <= 0 || inputHeight <= 0 || outputWidth <= 0 || outputHeight <= 0) {
            this.framePrepared = false;
            return;
        }

        this.currentView.set(modelViewMatrix);
        this.currentProjection.set(projMatrix);
        this.currentViewProjection.set(this.currentProjection).mul(this.currentView);

        // Example: rendering 960x540 to 1920x1080 gives a sequence of 32; frameIndex 0 uses Halton
        // index 1, giving X 0.5-0.5=0 and Y 1/3-0.5≈-0.167. The +1 skips index 0, which is 0 in
        // every base.
        int sequenceLength = computeJitterSequenceLength(inputWidth, inputHeight, outputWidth, outputHeight);
        int sequenceIndex = Math.floorMod(this.frameIndex, sequenceLength) + 1;
        this.jitterOffsetX = halton(sequenceIndex, 2) - 0.5F;
        this.jitterOffsetY = halton(sequenceIndex, 3) - 0.5F;

        // Shift the caller's projection by the sub-pixel jitter, expressed in clip space
        projMatrix.m20(projMatrix.m20() + this.jitterOffsetX * 2.0F / inputWidth);
        // Y is subtracted, so its sign is flipped. Continuing the example, -0.167*2/540 raises m21
        // by about 0.00062. The caller's matrix changes in place, while currentProjection keeps
        // the copy taken above.
        projMatrix.m21(projMatrix.m21() - this.jitterOffsetY * 2.0F / inputHeight);

        // Uses the now-jittered projection, so this inverse matches the jittered frame rather than
        // the stored matrices.
        this.currentJitteredInverseViewProjection.set(projMatrix).mul(this.currentView).invert();
        this.framePrepared = true;
    }

    @Override
    public boolean execute(VkCommandBuffer commandBuffer,
                           VulkanImage colorImage,
                           VulkanImage velocityImage,
                           VulkanImage depthImage,
                           VulkanImage outputImage,
                           int inputWidth,
                           int inputHeight,
                           int outputWidth,
                           int outputHeight,
                           long frameTokenAddress) {
        // Each execute needs its own prepareFrame; without it, the jitter and matrices would
        // belong to an earlier frame.
        if (!this.framePrepared || !this.isOperational()) {
            return false;
        }

        // Quality is read from the live config, so changing the preset triggers a recreation on
        // the next execute.
        int quality = mapQualityPreset(Initializer.CONFIG.dlssQuality);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (this.needsFeatureRefresh(inputWidth, inputHeight, outputWidth, outputHeight, quality)) {
                NgxDlssStructs.CreateInfo createInfo = NgxDlssStructs.CreateInfo.malloc(stack).set(
                        inputWidth,
                        inputHeight,
                        outputWidth,
                        outputHeight,
                        quality,
                        CREATE_FLAGS
                );

                int createResult = this.nativeBridge.createFeature(commandBuffer, createInfo);
                if (createResult != NgxDlssStructs.RESULT_SUCCESS) {
                    this.runtimeFailed = true;
                    Initializer.LOGGER.error("Failed to create NGX DLSS feature (result={})", createResult);
                    return false;
                }

                this.lastInputWidth = inputWidth;
                this.lastInputHeight = inputHeight;
                this.lastOutputWidth = outputWidth;
                this.lastOutputHeight = outputHeight;
                this.lastQuality = quality;
            }

            // The motion-vector scale is half the render size with Y negated; for 960x540 that is
            // 480 and -270.
            NgxDlssStructs.EvalInfo evalInfo = NgxDlssStructs.EvalInfo.malloc(stack).set(
                    colorImage,
                    outputImage,
                    velocityImage,
                    depthImage,
                    this.jitterOffsetX,
                    this.jitterOffsetY,
                    inputWidth * 0.5F,
                    inputHeight * -0.5F,
                    inputWidth,
                    inputHeight,
                    this.shouldResetHistory()
            );

            int evalResult = this.nativeBridge.evaluate(commandBuffer, evalInfo);
            if (evalResult != NgxDlssStructs.RESULT_SUCCESS) {
                this.runtimeFailed = true;
                Initializer.LOGGER.error("Failed to evaluate NGX DLSS (result={})", evalResult);
                return false;
            }

            // The previous matrices advance only after a successful evaluation. frameIndex moves
            // to the next Halton point, and clearing framePrepared requires a new prepareFrame.
            this.previousView.set(this.currentView);
            this.previousProjection.set(this.currentProjection);
            this.previousViewProjection.set(this.currentViewProjection);
            this.historyValid = true;
            this.forceHistoryReset = false;
            this.framePrepared = false;
            this.frameIndex++;
            return true;
        } catch (RuntimeException exception) {
            this.runtimeFailed = true;
            Initializer.LOGGER.error("Failed to execute NGX DLSS", exception);
            return false;
        }
    }

    /**
     * Empty: frame generation is reported unavailable, and these inputs are ignored.
     */
    @Override
    public void configureFrameGeneration(VkCommandBuffer commandBuffer,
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
                                         long frameTokenAddress) {
    }

    /**
     * The next execute needs a fresh prepareFrame and will request a history reset.
     */
    @Override
    public void invalidateHistory() {
        this.historyValid = false;
        this.forceHistoryReset = true;
        this.framePrepared = false;
    }

    @Override
    public void onSelectionStateChanged(boolean dlssSelected) {
        // Restoring the sentinels makes the next execute recreate the feature, even with unchanged
        // sizes; selecting DLSS again does nothing here.
        if (!dlssSelected && this.nativeBridge != null) {
            this.nativeBridge.releaseFeature();
            this.lastInputWidth = -1;
            this.lastInputHeight = -1;
            this.lastOutputWidth = -1;
            this.lastOutputHeight = -1;
            this.lastQuality = Integer.MIN_VALUE;
        }
    }

    /**
     * Copies into dest and returns it, so callers never hold the internal matrix.
     */
    @Override
    public Matrix4f getPreviousViewProjection(Matrix4f dest) {
        return dest.set(this.previousViewProjection);
    }

    @Override
    public Matrix4f getCurrentViewProjection(Matrix4f dest) {
        return dest.set(this.currentViewProjection);
    }

    @Override
    public Matrix4f getPreviousProjection(Matrix4f dest) {
        return dest.set(this.previousProjection);
    }

    @Override
    public Matrix4f getCurrentProjection(Matrix4f dest) {
        return dest.set(this.currentProjection);
    }

    @Override
    public Matrix4f getCurrentJitteredInverseViewProjection(Matrix4f dest) {
        return dest.set(this.currentJitteredInverseViewProjection);
    }

    private boolean shouldResetHistory() {
        return this.forceHistoryReset || !this.historyValid;
    }

    private boolean needsFeatureRefresh(int inputWidth, int inputHeight, int outputWidth, int outputHeight, int quality) {
        return inputWidth != this.lastInputWidth
                || inputHeight != this.lastInputHeight
                || outputWidth != this.lastOutputWidth
                || outputHeight != this.lastOutputHeight
                || quality != this.lastQuality;
    }

    private static int mapQualityPreset(DlssQualityPreset quality) {
        return switch (quality) {
            case PERFORMANCE -> NgxDlssStructs.QUALITY_MAX_PERFORMANCE;
            case BALANCED -> NgxDlssStructs.QUALITY_BALANCED;
            case QUALITY -> NgxDlssStructs.QUALITY_MAX_QUALITY;
            case ULTRA_PERFORMANCE -> NgxDlssStructs.QUALITY_ULTRA_PERFORMANCE;
            case ULTRA_QUALITY -> NgxDlssStructs.QUALITY_ULTRA_QUALITY;
            case DLAA -> NgxDlssStructs.QUALITY_DLAA;
        };
    }

    /**
     * The length is 8 times the area scale, with each axis scale at least 1, clamped to 8..128.
     * Example: 960x540 to 3840x2160 gives 8*4*4=128.
     */
    private static int computeJitterSequenceLength(int renderWidth, int renderHeight, int displayWidth, int displayHeight) {
        double scaleX = Math.max(1.0D, (double) displayWidth / renderWidth);
        double scaleY = Math.max(1.0D, (double) displayHeight / renderHeight);
        int sequenceLength = (int) Math.round(8.0D * scaleX * scaleY);
        return Math.max(8, Math.min(128, sequenceLength));
    }

    /**
     * Mirrors the base-b digits of index behind the radix point. Example: index 3 in base 2 adds
     * 0.5 and then 0.25, returning 0.75.
     */
    private static float halton(int index, int base) {
        float result = 0.0F;
        float inverseBase = 1.0F / base;
        int value = index;

        while (value > 0) {
            result += inverseBase * (value % base);
            value /= base;
            inverseBase /= base;
        }

        return result;
    }
}
