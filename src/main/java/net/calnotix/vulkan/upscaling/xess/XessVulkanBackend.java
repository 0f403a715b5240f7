/*
 * Drives a native XeSS upscaler through the bridge. The native context is created lazily, then
 * initialized again whenever the output size or quality changes. Each frame derives Halton
 * sub-pixel jitter and camera matrices, then records the upscale into a command buffer. Callers
 * run ensureInitialized, then prepareFrame, then execute; execute refuses to run unless
 * prepareFrame succeeded since the last successful execute. The MotionVectorMatrixSource getters
 * expose the matrices captured here. Any native failure sets a sticky flag that disables the
 * backend until XeSS is deselected.
 */
package net.calnotix.vulkan.upscaling.xess;

import net.calnotix.Initializer;
import net.calnotix.config.upscaling.XessQualityPreset;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.pass.MotionVectorMatrixSource;
import net.calnotix.vulkan.texture.VulkanImage;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;

public final class XessVulkanBackend implements MotionVectorMatrixSource, AutoCloseable {
    /**
     * Passed unchanged to every initContext call, including re-initialization after a size or
     * preset change.
     */
    private static final int INIT_FLAGS = XessStructs.INIT_FLAG_USE_NDC_VELOCITY | XessStructs.INIT_FLAG_LDR_INPUT_COLOR
            | XessStructs.INIT_FLAG_ENABLE_AUTOEXPOSURE;

    private final XessNative nativeBridge;
    private final Matrix4f previousView = new Matrix4f();
    private final Matrix4f currentView = new Matrix4f();
    private final Matrix4f previousProjection = new Matrix4f();
    private final Matrix4f currentProjection = new Matrix4f();
    private final Matrix4f currentViewProjection = new Matrix4f();
    private final Matrix4f previousViewProjection = new Matrix4f();
    /**
     * Inverse of (jittered projection × view), built in prepareFrame after the jitter has been
     * written into the caller's projection.
     */
    private final Matrix4f currentJitteredInverseViewProjection = new Matrix4f();

    private long contextHandle;
    private boolean initialized;
    private boolean historyValid;
    /**
     * Starts true so the first execute resets history; it is set again whenever a context is
     * created or re-initialized.
     */
    private boolean forceHistoryReset = true;
    private boolean framePrepared;
    /**
     * Sticky: once set, isOperational reports false and ensureContext refuses to create a context.
     * Only resetSelectionState clears it.
     */
    private boolean runtimeFailed;

    /**
     * Advances only after a successful execute, so the jitter sequence does not skip samples on
     * failed frames.
     */
    private int frameIndex;
    private float jitterOffsetX;
    private float jitterOffsetY;

    /**
     * -1 and a null lastQuality guarantee the first ensureInitialized never matches a cached
     * configuration.
     */
    private int lastOutputWidth = -1;
    private int lastOutputHeight = -1;
    private XessQualityPreset lastQuality;

    public XessVulkanBackend(XessNative nativeBridge) {
        this.nativeBridge = nativeBridge;
    }

    public boolean isOperational() {
        return !runtimeFailed
            && nativeBridge != null
            && nativeBridge.isBootstrapConfigured()
            && !nativeBridge.isUnsupportedDevice()
            && contextHandle != 0L
            && initialized;
    }

    /**
     * With no usable context this returns the output size itself, meaning no upscaling. The call
     * may create the context as a side effect.
     */
    public XessNative.Resolution queryOptimalInputResolution(int outputWidth, int outputHeight, XessQualityPreset preset) {
        if (!ensureContext()) {
            return new XessNative.Resolution(outputWidth, outputHeight);
        }

        return nativeBridge.queryOptimalInputResolution(contextHandle, outputWidth, outputHeight, mapQualityPreset(preset));
    }

    public boolean ensureInitialized(int outputWidth, int outputHeight, XessQualityPreset preset) {
        if (outputWidth <= 0 || outputHeight <= 0 || preset == null) {
            return false;
        }

        if (!ensureContext()) {
            return false;
        }

        // An unchanged size and preset keep the existing initialization, so this is cheap to call
        // every frame.
        if (initialized
            && lastOutputWidth == outputWidth
            && lastOutputHeight == outputHeight
            && lastQuality == preset) {
            return true;
        }

        // Waits for the device to go idle, so no submitted work still uses the context while it is
        // initialized again.
        if (initialized) {
            Vulkan.waitIdle();
        }

        boolean initSuccess = nativeBridge.initContext(
            contextHandle,
            outputWidth,
            outputHeight,
            mapQualityPreset(preset),
            INIT_FLAGS
        );

        // A failed init disables the backend until resetSelectionState runs.
        if (!initSuccess) {
            runtimeFailed = true;
            return false;
        }

        initialized = true;
        lastOutputWidth = outputWidth;
        lastOutputHeight = outputHeight;
        lastQuality = preset;
        forceHistoryReset = true;
        framePrepared = false;
        historyValid = false;
        nativeBridge.reportInitialized();
        return true;
    }

    /**
     * The projection argument is modified in place: jitter is added to its m20 and m21.
     * currentProjection keeps the unjittered copy taken before that change.
     */
    public void prepareFrame(Matrix4f modelView, Matrix4f projection, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        if (!isOperational() || inputWidth <= 0 || inputHeight <= 0 || outputWidth <= 0 || outputHeight <= 0) {
            framePrepared = false;
            return;
        }

        this.currentView.set(modelView);
        this.currentProjection.set(projection);
        // Unjittered projection × view, later rolled into previousViewProjection by execute.
        this.currentViewProjection.set(this.currentProjection).mul(this.currentView);

        int sequenceLength = computeJitterSequenceLength(inputWidth, inputHeight, outputWidth, outputHeight);
        // +1 because halton(0, b) is 0 for every base, so samples run from 1 to sequenceLength.
        // For example, frameIndex 0 gives sample 1, which gives jitter (0.5 − 0.5, 1/3 − 0.5) =
        // (0, −0.1667).
        int sampleIndex = Math.floorMod(this.frameIndex, sequenceLength) + 1;

        this.jitterOffsetX = halton(sampleIndex, 2) - 0.5f;
        this.jitterOffsetY = halton(sampleIndex, 3) - 0.5f;

        // Turns pixel jitter into NDC units at 2/inputWidth per pixel, with Y subtracted. For
        // example, jitter 0.25 at width 1280 adds 0.000390625 to m20.
        projection.m20(projection.m20() + (this.jitterOffsetX * 2.0f / inputWidth));
        projection.m21(projection.m21() - (this.jitterOffsetY * 2.0f / inputHeight));
        this.currentJitteredInverseViewProjection.set(projection).mul(this.currentView).invert();

        this.framePrepared = true;
    }

    public boolean execute(
        VkCommandBuffer commandBuffer,
        VulkanImage colorImage,
        VulkanImage velocityImage,
        VulkanImage depthImage,
        VulkanImage outputImage,
        int inputWidth,
        int inputHeight
    ) {
        // Requires a prepareFrame since the last success, so stale jitter and matrices are never
        // submitted.
        if (!framePrepared || !isOperational()) {
            return false;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The velocity scale is set before every execute; any negative native result counts as
            // failure.
            int velocityScaleResult = this.nativeBridge.setVelocityScale(this.contextHandle, 1.0f, 1.0f);
            if (velocityScaleResult < 0) {
                runtimeFailed = true;
                nativeBridge.reportRuntimeFailure("Failed to configure XeSS velocity scale (result=%d)".formatted(velocityScaleResult));
                return false;
            }

            XessStructs.ExecuteParams params = XessStructs.ExecuteParams.malloc(stack)
                .set(
                    colorImage,
                    velocityImage,
                    depthImage,
                    outputImage,
                    jitterOffsetX,
                    jitterOffsetY,
                    1.0f,
                    shouldResetHistory(),
                    inputWidth,
                    inputHeight
                );

            int result = this.nativeBridge.execute(this.contextHandle, commandBuffer, params.address());
            if (result < 0) {
                runtimeFailed = true;
                nativeBridge.reportRuntimeFailure("Failed to execute XeSS (result=%d)".formatted(result));
                return false;
            }

            // Only after success does this frame become "previous", so the next frame's motion
            // vectors are measured against it; frameIndex moves the jitter to the next sample.
            previousView.set(currentView);
            previousProjection.set(currentProjection);
            previousViewProjection.set(currentViewProjection);
            historyValid = true;
            forceHistoryReset = false;
            framePrepared = false;
            frameIndex++;
            return true;
        } catch (RuntimeException exception) {
            runtimeFailed = true;
            nativeBridge.reportRuntimeFailure("Failed to execute XeSS: " + exception.getMessage());
            Initializer.LOGGER.error("Failed to execute XeSS", exception);
            return false;
        }
    }

    /**
     * The next execute will request a history reset, and prepareFrame must run again first.
     */
    public void invalidateHistory() {
        historyValid = false;
        forceHistoryReset = true;
        framePrepared = false;
    }

    /**
     * Only deselection acts here; selecting again leaves context creation to the next
     * ensureContext.
     */
    public void onSelectionStateChanged(boolean xessSelected) {
        if (!xessSelected) {
            resetSelectionState();
        }
    }

    @Override
    public Matrix4f getPreviousViewProjection(Matrix4f dest) {
        // These getters copy into dest and return it; the values come from the latest prepareFrame
        // and execute.
        return dest.set(previousViewProjection);
    }

    @Override
    public Matrix4f getCurrentViewProjection(Matrix4f dest) {
        return dest.set(currentViewProjection);
    }

    @Override
    public Matrix4f getPreviousProjection(Matrix4f dest) {
        return dest.set(previousProjection);
    }

    @Override
    public Matrix4f getCurrentProjection(Matrix4f dest) {
        return dest.set(currentProjection);
    }

    @Override
    public Matrix4f getCurrentJitteredInverseViewProjection(Matrix4f dest) {
        return dest.set(currentJitteredInverseViewProjection);
    }

    @Override
    public void close() {
        // Waits idle before destroying the context. Zeroing the handle lets ensureContext create a
        // fresh one later, and since initialized is cleared, the next ensureInitialized always
        // runs init.
        if (contextHandle != 0L && nativeBridge != null) {
            Vulkan.waitIdle();
            nativeBridge.destroyContext(contextHandle);
            contextHandle = 0L;
            initialized = false;
            framePrepared = false;
            historyValid = false;
            return;
        }

        initialized = false;
        framePrepared = false;
        historyValid = false;
    }

    /**
     * Clears the sticky failure flag and the cached configuration, so re-selecting XeSS retries
     * from scratch; close then releases the context.
     */
    private void resetSelectionState() {
        invalidateHistory();
        frameIndex = 0;
        jitterOffsetX = 0.0f;
        jitterOffsetY = 0.0f;
        lastOutputWidth = -1;
        lastOutputHeight = -1;
        lastQuality = null;
        runtimeFailed = false;
        close();
    }

    /**
     * An existing handle is returned as usable without rechecking the bridge or the failure flag.
     */
    private boolean ensureContext() {
        if (contextHandle != 0L) {
            return true;
        }

        if (runtimeFailed || nativeBridge == null || !nativeBridge.isBootstrapConfigured() || nativeBridge.isUnsupportedDevice()) {
            return false;
        }

        long createdContextHandle = nativeBridge.createContext(
            Vulkan.getVkInstance(),
            DeviceManager.physicalDevice,
            Vulkan.getVkDevice()
        );

        // A zero handle caches nothing and does not set runtimeFailed, so later calls try creation
        // again. Unsupported-device status is reported only when the bridge flags it.
        if (createdContextHandle == 0L) {
            if (nativeBridge.isUnsupportedDevice()) {
                nativeBridge.reportUnsupportedDevice(nativeBridge.getUnavailableReason());
            }
            return false;
        }

        contextHandle = createdContextHandle;
        forceHistoryReset = true;
        return true;
    }

    private boolean shouldResetHistory() {
        return forceHistoryReset || !historyValid;
    }

    /**
     * The switch covers every preset; a null preset throws NullPointerException, which
     * ensureInitialized avoids by checking for null first.
     */
    private static int mapQualityPreset(XessQualityPreset preset) {
        return switch (preset) {
            case ULTRA_PERFORMANCE -> XessStructs.QUALITY_ULTRA_PERFORMANCE;
            case PERFORMANCE -> XessStructs.QUALITY_PERFORMANCE;
            case BALANCED -> XessStructs.QUALITY_BALANCED;
            case QUALITY -> XessStructs.QUALITY_QUALITY;
            case ULTRA_QUALITY -> XessStructs.QUALITY_ULTRA_QUALITY;
            case ULTRA_QUALITY_PLUS -> XessStructs.QUALITY_ULTRA_QUALITY_PLUS;
            case NATIVE_AA -> XessStructs.QUALITY_AA;
        };
    }

    /**
     * The length is 8 × the area upscale factor, clamped to 8..128. Examples: 1280×720 to
     * 2560×1440 gives 8×2×2 = 32; 1.5× per axis gives round(18) = 18; input at or above output
     * clamps each factor to 1, giving 8.
     */
    private static int computeJitterSequenceLength(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        double scaleX = Math.max(1.0d, (double) outputWidth / (double) inputWidth);
        double scaleY = Math.max(1.0d, (double) outputHeight / (double) inputHeight);
        int sequenceLength = (int) Math.round(8.0d * scaleX * scaleY);
        return Math.max(8, Math.min(128, sequenceLength));
    }

    /**
     * Radical inverse: it mirrors the base-b digits of index after the point, so the result lies
     * in [0, 1) and the jitter in [−0.5, 0.5). For example, index 3 in base 2 gives 0.5 + 0.25 =
     * 0.75.
     */
    private static float halton(int index, int base) {
        float result = 0.0f;
        float divisor = 1.0f / base;
        int current = index;
        while (current > 0) {
            result += divisor * (current % base);
            current /= base;
            divisor /= base;
        }
        return result;
    }
}
