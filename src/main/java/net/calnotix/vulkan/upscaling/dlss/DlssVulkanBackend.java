/*
 * Drives an upscaler and its frame-generation feature for a Vulkan renderer through a native
 * bridge. Each frame, prepareFrame stores the unjittered view and projection, adds a Halton
 * sub-pixel jitter to the caller's projection matrix and pushes per-frame constants. execute then
 * sets options, tags the color, motion, depth and output images and records the evaluation into a
 * command buffer, after which the current matrices become the previous ones.
 * configureFrameGeneration decides per call whether frame generation may run, resends its options
 * only when they change, and tags or clears its inputs. Any native error or runtime exception
 * latches runtimeFailed, which nothing in this class clears, and a static stats object tracks
 * native and effective frame rates for display.
 */
package net.calnotix.vulkan.upscaling.dlss;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_742;
import net.calnotix.Initializer;
import net.calnotix.config.upscaling.DlssQualityPreset;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.texture.VulkanImage;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;

import static org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_R16G16_SFLOAT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_COLOR_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_DEPTH_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_GENERAL;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_UNDEFINED;
import static org.lwjgl.vulkan.VK10.VK_REMAINING_ARRAY_LAYERS;
import static org.lwjgl.vulkan.VK10.VK_REMAINING_MIP_LEVELS;

/**
 * Keeps per-frame state for a single viewport. execute only proceeds after a successful
 * prepareFrame, because framePrepared gates it and both success and the missing-input path clear
 * it again.
 */
public final class DlssVulkanBackend implements DlssBackend {
    /**
     * Every native call here builds its viewport handle from this one id, so all options, tags,
     * constants and evaluations address the same viewport.
     */
    private static final int VIEWPORT_ID = 0;
    /**
     * Number of counted calls that frame generation stays off after a camera effect was last seen.
     * The counter is reset to 8 on every call where an effect is present, and the next 8 calls
     * without one still return true, so the 9th call is the first that can enable.
     */
    private static final int FRAME_GENERATION_EFFECT_COOLDOWN_FRAMES = 8;
    /**
     * Hold-off after a non-OK status or a failed tag, counted in the same way as the effect
     * cooldown but only on calls that reach the failure check.
     */
    private static final int FRAME_GENERATION_FAILURE_COOLDOWN_FRAMES = 60;
    /**
     * Fifteen seconds in nanoseconds: an unchanged non-OK status is logged again at most this
     * often.
     */
    private static final long FRAME_GENERATION_STATUS_LOG_INTERVAL_NANOS = 15_000_000_000L;
    /**
     * Static, so every backend instance writes into the same stats. Its methods are synchronized,
     * so a reader on another thread sees values from one consistent update.
     */
    private static final FrameGenerationDebugStats FRAME_GENERATION_DEBUG_STATS = new FrameGenerationDebugStats();

    /**
     * Returns an immutable copy of the shared stats, taken under the stats object's lock.
     */
    public static FrameGenerationDebugSnapshot getFrameGenerationDebugSnapshot() {
        return FRAME_GENERATION_DEBUG_STATS.snapshot();
    }

    /**
     * When null, isOperational and isFrameGenerationAvailable both report false, which keeps most
     * paths from reaching the bridge.
     */
    private final StreamlineNative nativeBridge;

    /**
     * The previous matrices are copied from the current ones only after a successful evaluation,
     * so they describe the last frame the upscaler actually processed.
     */
    private final Matrix4f previousView = new Matrix4f();
    /**
     * Current view and projection are stored before jitter is added, so they stay unjittered.
     */
    private final Matrix4f currentView = new Matrix4f();
    private final Matrix4f previousProjection = new Matrix4f();
    private final Matrix4f currentProjection = new Matrix4f();
    /**
     * Projection times view, both unjittered; set in prepareFrame and promoted to
     * previousViewProjection after evaluation.
     */
    private final Matrix4f currentViewProjection = new Matrix4f();
    private final Matrix4f previousViewProjection = new Matrix4f();
    /**
     * Inverse of the jittered projection times view, for callers that need to unproject positions
     * of the jittered frame.
     */
    private final Matrix4f currentJitteredInverseViewProjection = new Matrix4f();

    /**
     * historyValid and forceHistoryReset combine in shouldResetHistory. forceHistoryReset starts
     * true, so the constants of the first frame request a history reset.
     */
    private boolean historyValid;
    private boolean forceHistoryReset = true;
    /**
     * Set by prepareFrame and consumed by execute; cleared after a successful evaluation, on a
     * missing input and on invalidateHistory.
     */
    private boolean framePrepared;
    /**
     * Latches on any native error or runtime exception and turns off both the upscaler and frame
     * generation, since every availability check tests it first.
     */
    private boolean runtimeFailed;
    /**
     * Advances only after a successful evaluation, so a dropped frame reuses the same jitter phase
     * next time.
     */
    private int frameIndex;

    /**
     * Sub-pixel jitter in input pixels, each in [-0.5, 0.5) because Halton values lie in [0, 1).
     */
    private float jitterOffsetX;
    private float jitterOffsetY;

    /**
     * The starting values (-1 for sizes and counts, Integer.MIN_VALUE for modes, formats and
     * flags) differ from anything a real frame produces, so the first
     * needsFrameGenerationOptionsRefresh call returns true.
     */
    private int lastDlssMode = Integer.MIN_VALUE;
    private int lastOutputWidth = -1;
    private int lastOutputHeight = -1;
    /**
     * Status from the last frame-generation state query that reached the status check.
     */
    private int lastFrameGenerationStatus = Integer.MIN_VALUE;
    /**
     * Status and time of the last status warning, used together to rate-limit logging in
     * logFrameGenerationStatusIfNeeded.
     */
    private int lastLoggedFrameGenerationStatus = Integer.MIN_VALUE;
    private int lastGeneratedFramesRequested = -1;
    private int lastGeneratedFramesSupported = -1;
    private int lastUiBufferFormat = Integer.MIN_VALUE;
    private int lastFrameGenerationFlags = Integer.MIN_VALUE;
    private int lastBackBufferCount = -1;
    /**
     * Whether the options last applied had frame generation enabled; it also decides whether
     * Reflex must be switched off when frame generation becomes unavailable or deselected.
     */
    private boolean lastFrameGenerationState;
    /**
     * One-shot latches so the capability line and the resource ABI dump are logged once per
     * instance.
     */
    private boolean loggedGeneratedFramesCapability;
    private boolean loggedDlssTagAbi;
    /**
     * Frame token for which constants were last pushed; zero means none, which forces the next
     * push.
     */
    private long lastConstantsFrameToken;
    private long lastFrameGenerationStatusLogNanos;
    /**
     * Cooldown counters read by shouldDisableFrameGenerationForCameraEffects and
     * shouldDisableFrameGenerationForIntegrationFailures; invalidateHistory and deselection zero
     * both.
     */
    private int frameGenerationDisableCooldownFrames;
    private int frameGenerationFailureCooldownFrames;

    public DlssVulkanBackend(StreamlineNative nativeBridge) {
        this.nativeBridge = nativeBridge;
    }

    @Override
    public boolean isOperational() {
        // Checks runtimeFailed first, so once the latch is set the bridge is no longer queried.
        return !this.runtimeFailed && this.nativeBridge != null && this.nativeBridge.isDlssSupported();
    }

    @Override
    public boolean isFrameGenerationAvailable() {
        return !this.runtimeFailed && this.nativeBridge != null && this.nativeBridge.isDlssFrameGenerationSupported();
    }

    @Override
    public boolean isFrameGenerationEnabled() {
        // Combines the user setting with runtime availability; a failed runtime reports disabled
        // even when the setting is on.
        return Initializer.CONFIG.dlssFrameGeneration && this.isFrameGenerationAvailable();
    }

    @Override
    public Resolution queryOptimalInputResolution(int outputWidth, int outputHeight, DlssQualityPreset preset) {
        // Without a working runtime the input size equals the output size, so rendering proceeds
        // without upscaling.
        if (!this.isOperational()) {
            return new Resolution(outputWidth, outputHeight);
        }

        // The option and result structs live on the LWJGL stack and are released when the try
        // block ends, so their addresses are valid only during the native call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            StreamlineStructs.DlssOptions dlssOptions = StreamlineStructs.DlssOptions.malloc(stack)
                    .set(mapQualityPreset(preset), outputWidth, outputHeight);

            StreamlineStructs.DlssOptimalSettings optimalSettings = StreamlineStructs.DlssOptimalSettings.malloc(stack).init();
            int result = this.nativeBridge.getOptimalSettings(dlssOptions.address(), optimalSettings.address());
            // A non-zero result falls back to full resolution without latching runtimeFailed; only
            // a thrown exception turns the backend off here.
            if (result != 0) {
                return new Resolution(outputWidth, outputHeight);
            }

            // Clamped to at least 1 so a zero reported by the runtime never produces an empty
            // render target.
            int width = Math.max(1, optimalSettings.optimalRenderWidth());
            int height = Math.max(1, optimalSettings.optimalRenderHeight());
            return new Resolution(width, height);
        } catch (RuntimeException exception) {
            this.runtimeFailed = true;
            Initializer.LOGGER.error("Failed to query DLSS optimal input resolution", exception);
            return new Resolution(outputWidth, outputHeight);
        }
    }

    @Override
    public void prepareFrame(Matrix4f modelView, Matrix4f projection, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        // Not operational or any non-positive size: the frame is marked unprepared, so the
        // following execute returns false without touching the runtime.
        if (!this.isOperational() || inputWidth <= 0 || inputHeight <= 0 || outputWidth <= 0 || outputHeight <= 0) {
            this.framePrepared = false;
            return;
        }

        // The matrices are copied before the jitter is written into the caller's projection,
        // keeping the stored current matrices unjittered.
        this.currentView.set(modelView);
        this.currentProjection.set(projection);
        this.currentViewProjection.set(this.currentProjection).mul(this.currentView);

        // For example, a 1280x720 input upscaled to 2560x1440 gives ratios 2 and 2, so 8 * 2 * 2 =
        // 32 jitter phases.
        int jitterSequenceLength = computeJitterSequenceLength(inputWidth, inputHeight, outputWidth, outputHeight);
        // The index runs from 1 to the sequence length, skipping index 0, where both Halton bases
        // give 0. For frameIndex 0, index 1 gives halton 0.5 and 1/3, so the offsets are 0.0 and
        // about -0.1667.
        int jitterIndex = Math.floorMod(this.frameIndex, jitterSequenceLength) + 1;
        this.jitterOffsetX = halton(jitterIndex, 2) - 0.5f;
        this.jitterOffsetY = halton(jitterIndex, 3) - 0.5f;

        // Writes the jitter into the caller's projection matrix in place. NDC spans two units
        // across the input width, so the added term is the pixel offset times 2 / inputWidth; an
        // offset of -0.25 at width 1280 adds -0.000390625. The Y term is subtracted, flipping its
        // sign relative to X.
        projection.m20(projection.m20() + (this.jitterOffsetX * 2.0f / inputWidth));
        projection.m21(projection.m21() - (this.jitterOffsetY * 2.0f / inputHeight));
        // Uses the now jittered projection argument, unlike currentViewProjection.
        this.currentJitteredInverseViewProjection.set(projection).mul(this.currentView).invert();
        this.framePrepared = true;
        // Pushes constants with the renderer's frame token; when execute or
        // configureFrameGeneration later pass the same token, their push is skipped.
        this.pushCommonConstantsEarly(inputWidth, inputHeight, outputWidth, outputHeight);
    }

    @Override
    public boolean execute(VkCommandBuffer commandBuffer, VulkanImage colorImage, VulkanImage velocityImage,
                           VulkanImage depthImage, VulkanImage outputImage, int inputWidth, int inputHeight,
                           int outputWidth, int outputHeight, long frameTokenAddress) {
        // Requires a prepared frame, a working runtime and a non-zero frame token; a false return
        // leaves framePrepared unchanged.
        if (!this.framePrepared || !this.isOperational() || frameTokenAddress == 0L) {
            return false;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Usually a no-op because prepareFrame already pushed constants for this token; if it
            // does push and fails, runtimeFailed is set, which the next line checks.
            this.pushCommonConstantsForFrame(frameTokenAddress, inputWidth, inputHeight, outputWidth, outputHeight);
            if (this.runtimeFailed) {
                return false;
            }

            StreamlineStructs.ViewportHandle viewport = StreamlineStructs.ViewportHandle.malloc(stack).set(VIEWPORT_ID);
            // The quality mode is read from the config on every call, so a preset change takes
            // effect on the next evaluated frame.
            StreamlineStructs.DlssOptions dlssOptions = StreamlineStructs.DlssOptions.malloc(stack)
                    .set(mapQualityPreset(Initializer.CONFIG.dlssQuality), outputWidth, outputHeight);
            int result = this.nativeBridge.setDlssOptions(viewport.address(), dlssOptions.address());
            if (result != 0) {
                this.runtimeFailed = true;
                Initializer.LOGGER.error("Failed to set DLSS options (result={})", result);
                return false;
            }

            // The tag structs are allocated on the same stack frame, so their addresses stay valid
            // through the evaluateDlss call below.
            TaggedDlssResources taggedDlssResources = this.tagDlssResources(stack, colorImage, velocityImage, depthImage, outputImage);
            // Records the evaluation into the given command buffer for this frame token and
            // viewport, with the four tag addresses from tagDlssResources.
            result = this.nativeBridge.evaluateDlss(frameTokenAddress,
                    viewport.address(),
                    commandBuffer.address(),
                    taggedDlssResources.localInputAddresses());
            if (result != 0) {
                // A missing input parameter is treated as recoverable: the frame is dropped, but
                // runtimeFailed stays false, so the next prepared frame tries again. Any other
                // non-zero result turns the backend off.
                if (result == StreamlineStructs.RESULT_ERROR_MISSING_INPUT_PARAMETER) {
                    Initializer.LOGGER.warn(
                            "DLSS evaluate missing input; will retry next frame. color[id=0x{},view=0x{},layout={},{}x{}] mvec[id=0x{},view=0x{},layout={},{}x{}] depth[id=0x{},view=0x{},layout={},{}x{}] out[id=0x{},view=0x{},layout={},{}x{}]",
                            Long.toHexString(colorImage.getId()), Long.toHexString(colorImage.getImageView()), colorImage.getCurrentLayout(), colorImage.width, colorImage.height,
                            Long.toHexString(velocityImage.getId()), Long.toHexString(velocityImage.getImageView()), velocityImage.getCurrentLayout(), velocityImage.width, velocityImage.height,
                            Long.toHexString(depthImage.getId()), Long.toHexString(depthImage.getSampledImageView()), depthImage.getCurrentLayout(), depthImage.width, depthImage.height,
                            Long.toHexString(outputImage.getId()), Long.toHexString(outputImage.getImageView()), outputImage.getCurrentLayout(), outputImage.width, outputImage.height);
                    this.framePrepared = false;
                    return false;
                }

                this.runtimeFailed = true;
                Initializer.LOGGER.error("Failed to evaluate DLSS (result={})", result);
                return false;
            }

            // On success the current matrices become the previous ones, which the next
            // fillConstants uses to build clip-to-previous-clip, and the jitter phase advances.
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
            Initializer.LOGGER.error("Failed to execute DLSS", exception);
            return false;
        }
    }

    @Override
    public void configureFrameGeneration(VkCommandBuffer commandBuffer,
                                         VulkanImage velocityImage,
                                         VulkanImage depthImage,
                                         VulkanImage hudlessImage,
                                         VulkanImage uiImage,
                                         VulkanImage invalidDepthMotionHintImage,
                                         VulkanImage noWarpMaskImage,
                                         VulkanImage distortionFieldImage,
                                         int inputWidth, int inputHeight,
                                         int outputWidth, int outputHeight,
                                         int backBufferCount,
                                         long frameTokenAddress) {
        // Unavailable also covers runtimeFailed, so a latched failure marks the stats unavailable
        // on every call.
        if (!this.isFrameGenerationAvailable()) {
            FRAME_GENERATION_DEBUG_STATS.setUnavailable();
            if (this.lastFrameGenerationState) {
                // Frame generation was active before, so switch Reflex off again.
                this.nativeBridge.setReflexOptions(false);
                this.lastFrameGenerationState = false;
            }
            return;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            StreamlineStructs.ViewportHandle viewport = StreamlineStructs.ViewportHandle.malloc(stack).set(VIEWPORT_ID);
            // The user's request, before gameplay, camera-effect, cooldown and input checks narrow
            // it down to the actual enable decision.
            boolean enableRequested = Initializer.CONFIG.dlssFrameGeneration;
            StreamlineStructs.DlssgState dlssgState = StreamlineStructs.DlssgState.malloc(stack).init();
            // First state query passes no options (address 0) and is used only to read how many
            // frames the runtime can generate.
            int stateResult = this.nativeBridge.getDlssFrameGenerationState(viewport.address(), dlssgState.address(), 0L);
            if (stateResult != 0) {
                this.runtimeFailed = true;
                FRAME_GENERATION_DEBUG_STATS.setUnavailable();
                Initializer.LOGGER.error("Failed to get DLSS frame generation state (result={})", stateResult);
                return;
            }

            // For example, a reported maximum of 3 with a configured value of 4 requests 3; when
            // frame generation is not requested, 1 is used.
            int supportedFramesToGenerate = Math.max(1, dlssgState.numFramesToGenerateMax());
            int desiredFramesToGenerate = enableRequested
                    ? determineGeneratedFramesToRequest(supportedFramesToGenerate)
                    : 1;
            // The capability line is logged once per instance, on the first call that gets this
            // far.
            if (!this.loggedGeneratedFramesCapability) {
                Initializer.LOGGER.info(
                        "DLSS frame generation runtime reports up to {} generated frame(s); requesting {}",
                        supportedFramesToGenerate,
                        desiredFramesToGenerate);
                this.loggedGeneratedFramesCapability = true;
            }
            this.lastGeneratedFramesSupported = supportedFramesToGenerate;
            // Each input image must exist, have a non-zero id and view, and match the expected
            // size; see hasValidFrameGenerationInputs.
            boolean isGameplayFrame = isGameplayFrame();
            boolean hasFrameGenerationInputs = hasValidFrameGenerationInputs(
                    velocityImage,
                    depthImage,
                    hudlessImage,
                    uiImage,
                    inputWidth,
                    inputHeight,
                    outputWidth,
                    outputHeight);
            // Because && short-circuits, the cooldown counters only tick on calls where the
            // earlier conditions pass; while the camera-effect cooldown is active, for example,
            // the failure cooldown is not decremented.
            boolean enable = enableRequested
                    && isGameplayFrame
                    && !shouldDisableFrameGenerationForCameraEffects()
                    && !shouldDisableFrameGenerationForIntegrationFailures()
                    && hasFrameGenerationInputs
                    && frameTokenAddress != 0L;
            // A disabled frame still sends a count of 1, so the options and the change check never
            // carry a zero.
            int generatedFramesToRequest = enable
                    ? desiredFramesToGenerate
                    : 1;
            // Flags depend on whether a UI buffer is supplied and whether frame generation is
            // requested but held off with a world loaded; see buildFrameGenerationFlags.
            int flags = buildFrameGenerationFlags(enableRequested, enable, uiImage != null);
            // The hudless image's format stands for the back buffer; without one, the swap chain
            // color format is used. The same value fills both back-buffer format slots of the
            // options.
            int backbufferFormat = hudlessImage != null ? hudlessImage.format : colorFormat();
            int uiBufferFormat = uiImage != null ? uiImage.format : VK_FORMAT_UNDEFINED;
            FRAME_GENERATION_DEBUG_STATS.updateCapability(enable, supportedFramesToGenerate, desiredFramesToGenerate);
            // The options struct is built on every call but sent to the runtime only when
            // needsFrameGenerationOptionsRefresh reports a change; sizes are clamped to at least
            // 1.
            StreamlineStructs.DlssgOptions dlssgOptions = StreamlineStructs.DlssgOptions.malloc(stack).set(
                    enable,
                    generatedFramesToRequest,
                    flags,
                    0,
                    0,
                    backBufferCount,
                    Math.max(1, inputWidth),
                    Math.max(1, inputHeight),
                    Math.max(1, outputWidth),
                    Math.max(1, outputHeight),
                    backbufferFormat,
                    velocityFormat(),
                    depthFormat(),
                    backbufferFormat,
                    uiBufferFormat);

            boolean needsOptionsRefresh = this.needsFrameGenerationOptionsRefresh(
                    enable,
                    outputWidth,
                    outputHeight,
                    generatedFramesToRequest,
                    uiBufferFormat,
                    flags,
                    backBufferCount);
            // A failed apply has already latched runtimeFailed and marked the stats unavailable,
            // so the call simply returns.
            if (needsOptionsRefresh) {
                if (!this.applyFrameGenerationOptions(
                        viewport,
                        dlssgOptions,
                        enable,
                        outputWidth,
                        outputHeight,
                        generatedFramesToRequest,
                        uiBufferFormat,
                        flags,
                        backBufferCount)) {
                    return;
                }
            }

            // When disabled, every frame-generation tag is set to null for this token and the
            // stats record a 1x frame.
            if (!enable) {
                this.clearFrameGenerationTags(stack, commandBuffer, frameTokenAddress);
                FRAME_GENERATION_DEBUG_STATS.recordFrame(false, 1, supportedFramesToGenerate, desiredFramesToGenerate);
                return;
            }

            // Makes sure constants exist for this token before the status query; skipped when they
            // were already pushed for the same token.
            this.pushCommonConstantsForFrame(frameTokenAddress, inputWidth, inputHeight, outputWidth, outputHeight);
            if (this.runtimeFailed) {
                return;
            }

            // Second query passes the options just built and returns the status for this frame.
            dlssgState = StreamlineStructs.DlssgState.malloc(stack).init();
            stateResult = this.nativeBridge.getDlssFrameGenerationState(viewport.address(), dlssgState.address(), dlssgOptions.address());
            if (stateResult != 0) {
                this.runtimeFailed = true;
                FRAME_GENERATION_DEBUG_STATS.setUnavailable();
                Initializer.LOGGER.error("Failed to get DLSS frame generation state (result={})", stateResult);
                return;
            }

            // A non-OK status counts as a 1x frame, is logged with rate limiting, clears all tags
            // and starts the 60-call failure cooldown.
            if (dlssgState.status() != StreamlineStructs.DLSS_G_STATUS_OK) {
                FRAME_GENERATION_DEBUG_STATS.recordFrame(false, 1, supportedFramesToGenerate, desiredFramesToGenerate);
                this.logFrameGenerationStatusIfNeeded(dlssgState.status());
                this.lastFrameGenerationStatus = dlssgState.status();
                this.clearFrameGenerationTags(stack, commandBuffer, frameTokenAddress);
                this.scheduleFrameGenerationFailureCooldown();
                return;
            }

            this.lastFrameGenerationStatus = StreamlineStructs.DLSS_G_STATUS_OK;
            // The runtime reports generated frames presented, and the real frame is added; for
            // example, 1 generated frame gives a multiplier of 2.
            int actualPresentedFrames = Math.max(1, dlssgState.numFramesActuallyPresented() + 1);

            // The enable decision required hasValidFrameGenerationInputs, so velocity, depth and
            // hudless images are non-null here, as tagFrameGenerationInputs needs.
            int tagResult = this.tagFrameGenerationInputs(stack, commandBuffer, velocityImage, depthImage, hudlessImage, uiImage, invalidDepthMotionHintImage, noWarpMaskImage, distortionFieldImage, frameTokenAddress);
            // A tagging failure drops frame generation for this frame, clears any tags already set
            // and starts the failure cooldown, but does not latch runtimeFailed.
            if (tagResult != 0) {
                FRAME_GENERATION_DEBUG_STATS.recordFrame(false, 1, supportedFramesToGenerate, desiredFramesToGenerate);
                Initializer.LOGGER.warn("Failed to tag DLSS frame generation inputs (result={}); disabling FG for this frame", tagResult);
                this.clearFrameGenerationTags(stack, commandBuffer, frameTokenAddress);
                this.scheduleFrameGenerationFailureCooldown();
                return;
            }
            // Only this path records an enabled frame with a multiplier above 1.
            FRAME_GENERATION_DEBUG_STATS.recordFrame(true, actualPresentedFrames, supportedFramesToGenerate, desiredFramesToGenerate);
        } catch (RuntimeException exception) {
            this.runtimeFailed = true;
            FRAME_GENERATION_DEBUG_STATS.setUnavailable();
            Initializer.LOGGER.error("Failed to configure DLSS frame generation", exception);
        }
    }

    @Override
    public void invalidateHistory() {
        // Zeroing the constants token forces the next push even for an unchanged token, so the
        // reset flag reaches the runtime. Both cooldowns are cleared, so frame generation can
        // resume at once.
        this.historyValid = false;
        this.forceHistoryReset = true;
        this.framePrepared = false;
        this.lastConstantsFrameToken = 0L;
        this.frameGenerationDisableCooldownFrames = 0;
        this.frameGenerationFailureCooldownFrames = 0;
    }

    @Override
    public void onSelectionStateChanged(boolean dlssSelected) {
        // Only deselection does anything; selecting again leaves state untouched until the next
        // frame's calls.
        if (!dlssSelected) {
            // Must run before lastFrameGenerationState is cleared, because it returns early when
            // that flag is false.
            this.disableFrameGenerationSelectionState();
            this.nativeBridge.setReflexOptions(false);
            this.lastFrameGenerationState = false;
            // Resetting these cached values forces fresh options, a fresh constants push and an
            // immediate status log the next time frame generation is configured.
            this.lastFrameGenerationStatus = Integer.MIN_VALUE;
            this.lastLoggedFrameGenerationStatus = Integer.MIN_VALUE;
            this.lastGeneratedFramesRequested = -1;
            this.lastConstantsFrameToken = 0L;
            this.lastFrameGenerationStatusLogNanos = 0L;
            this.lastUiBufferFormat = Integer.MIN_VALUE;
            this.lastFrameGenerationFlags = Integer.MIN_VALUE;
            this.lastBackBufferCount = -1;
            this.frameGenerationDisableCooldownFrames = 0;
            this.frameGenerationFailureCooldownFrames = 0;
            FRAME_GENERATION_DEBUG_STATS.setUnavailable();
        }
    }

    @Override
    public Matrix4f getPreviousViewProjection(Matrix4f dest) {
        // Each getter copies into the caller's matrix and returns it, so callers never hold a
        // reference to the internal matrices.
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

    private TaggedDlssResources tagDlssResources(MemoryStack stack,
                                                 VulkanImage colorImage,
                                                 VulkanImage velocityImage,
                                                 VulkanImage depthImage,
                                                 VulkanImage outputImage) {
        // Each range covers all mip levels and array layers; only depth uses the depth aspect.
        StreamlineStructs.SubresourceRange colorRange = StreamlineStructs.SubresourceRange.malloc(stack).set(VK_IMAGE_ASPECT_COLOR_BIT, 0, VK_REMAINING_MIP_LEVELS, 0, VK_REMAINING_ARRAY_LAYERS);
        StreamlineStructs.SubresourceRange velocityRange = StreamlineStructs.SubresourceRange.malloc(stack).set(VK_IMAGE_ASPECT_COLOR_BIT, 0, VK_REMAINING_MIP_LEVELS, 0, VK_REMAINING_ARRAY_LAYERS);
        StreamlineStructs.SubresourceRange depthRange = StreamlineStructs.SubresourceRange.malloc(stack).set(VK_IMAGE_ASPECT_DEPTH_BIT, 0, VK_REMAINING_MIP_LEVELS, 0, VK_REMAINING_ARRAY_LAYERS);
        StreamlineStructs.SubresourceRange outputRange = StreamlineStructs.SubresourceRange.malloc(stack).set(VK_IMAGE_ASPECT_COLOR_BIT, 0, VK_REMAINING_MIP_LEVELS, 0, VK_REMAINING_ARRAY_LAYERS);

        // Color, velocity and depth are reported with GENERAL layout regardless of the image's
        // tracked layout.
        StreamlineStructs.Resource colorResource = StreamlineStructs.Resource.malloc(stack).set(
                        colorImage.getId(),
                        colorImage.getImageView(),
                        VK_IMAGE_LAYOUT_GENERAL,
                        colorImage.width,
                        colorImage.height,
                        colorImage.format,
                        colorImage.usage,
                        colorImage.mipLevels,
                        colorImage.arrayLayers)
                .chain(colorRange.address());

        StreamlineStructs.Resource velocityResource = StreamlineStructs.Resource.malloc(stack).set(
                        velocityImage.getId(),
                        velocityImage.getImageView(),
                        VK_IMAGE_LAYOUT_GENERAL,
                        velocityImage.width,
                        velocityImage.height,
                        velocityImage.format,
                        velocityImage.usage,
                        velocityImage.mipLevels,
                        velocityImage.arrayLayers)
                .chain(velocityRange.address());

        // Depth is tagged through its sampled image view rather than its regular view.
        StreamlineStructs.Resource depthResource = StreamlineStructs.Resource.malloc(stack).set(
                        depthImage.getId(),
                        depthImage.getSampledImageView(),
                        VK_IMAGE_LAYOUT_GENERAL,
                        depthImage.width,
                        depthImage.height,
                        depthImage.format,
                        depthImage.usage,
                        depthImage.mipLevels,
                        depthImage.arrayLayers)
                .chain(depthRange.address());

        // The output uses its tracked layout, with GENERAL substituted when the layout is still
        // UNDEFINED.
        StreamlineStructs.Resource outputResource = StreamlineStructs.Resource.malloc(stack).set(
                        outputImage.getId(),
                        outputImage.getImageView(),
                        outputImage.getCurrentLayout() == VK_IMAGE_LAYOUT_UNDEFINED ? VK_IMAGE_LAYOUT_GENERAL : outputImage.getCurrentLayout(),
                        outputImage.width,
                        outputImage.height,
                        outputImage.format,
                        outputImage.usage,
                        outputImage.mipLevels,
                        outputImage.arrayLayers)
                .chain(outputRange.address());

        // All four tags live only until the evaluation and use each image's own size as the tagged
        // extent.
        StreamlineStructs.ResourceTag colorTag = StreamlineStructs.ResourceTag.malloc(stack).set(colorResource.address(), StreamlineStructs.BUFFER_TYPE_SCALING_INPUT_COLOR, StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_EVALUATE, colorImage.width, colorImage.height);
        StreamlineStructs.ResourceTag outputTag = StreamlineStructs.ResourceTag.malloc(stack).set(outputResource.address(), StreamlineStructs.BUFFER_TYPE_SCALING_OUTPUT_COLOR, StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_EVALUATE, outputImage.width, outputImage.height);
        StreamlineStructs.ResourceTag depthTag = StreamlineStructs.ResourceTag.malloc(stack).set(depthResource.address(), StreamlineStructs.BUFFER_TYPE_DEPTH, StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_EVALUATE, depthImage.width, depthImage.height);
        StreamlineStructs.ResourceTag motionTag = StreamlineStructs.ResourceTag.malloc(stack).set(velocityResource.address(), StreamlineStructs.BUFFER_TYPE_MOTION_VECTORS, StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_EVALUATE, velocityImage.width, velocityImage.height);
        // Dumps the layout of the first tag set built by this instance, once.
        this.logDlssTagAbiOnce(
                colorResource.address(),
                outputResource.address(),
                depthResource.address(),
                velocityResource.address(),
                colorTag.address(),
                outputTag.address(),
                depthTag.address(),
                motionTag.address());
        // evaluateDlss receives the four tag addresses in the order color, output, depth, motion.
        return new TaggedDlssResources(0L, 0, new long[]{
                colorTag.address(),
                outputTag.address(),
                depthTag.address(),
                motionTag.address()
        });
    }

    /**
     * Logs the struct contents through StreamlineStructs describe helpers the first time tags are
     * built; later calls return at once.
     */
    private void logDlssTagAbiOnce(long colorResourceAddress, long outputResourceAddress,
                                   long depthResourceAddress, long velocityResourceAddress,
                                   long colorTagAddress, long outputTagAddress,
                                   long depthTagAddress, long motionTagAddress) {
        if (this.loggedDlssTagAbi) {
            return;
        }

        this.loggedDlssTagAbi = true;
        Initializer.LOGGER.info("DLSS ABI color {}", StreamlineStructs.describeResource(colorResourceAddress));
        Initializer.LOGGER.info("DLSS ABI output {}", StreamlineStructs.describeResource(outputResourceAddress));
        Initializer.LOGGER.info("DLSS ABI depth {}", StreamlineStructs.describeResource(depthResourceAddress));
        Initializer.LOGGER.info("DLSS ABI motion {}", StreamlineStructs.describeResource(velocityResourceAddress));
        Initializer.LOGGER.info("DLSS ABI colorTag {}", StreamlineStructs.describeResourceTag(colorTagAddress));
        Initializer.LOGGER.info("DLSS ABI outputTag {}", StreamlineStructs.describeResourceTag(outputTagAddress));
        Initializer.LOGGER.info("DLSS ABI depthTag {}", StreamlineStructs.describeResourceTag(depthTagAddress));
        Initializer.LOGGER.info("DLSS ABI motionTag {}", StreamlineStructs.describeResourceTag(motionTagAddress));
    }

    /**
     * Carries the tag addresses built on the caller's stack; they stay valid only while that stack
     * frame is open.
     */
    private record TaggedDlssResources(long batchAddress, int count, long[] localInputAddresses) {
    }

    /**
     * Tags inputs in a fixed order and stops at the first non-zero result, returning it, so later
     * tags are left unset; the caller then clears all tags.
     */
    private int tagFrameGenerationInputs(MemoryStack stack, VkCommandBuffer commandBuffer,
                                         VulkanImage velocityImage, VulkanImage depthImage,
                                         VulkanImage hudlessImage, VulkanImage uiImage,
                                         VulkanImage invalidDepthMotionHintImage,
                                         VulkanImage noWarpMaskImage,
                                         VulkanImage distortionFieldImage,
                                         long frameTokenAddress) {
        StreamlineStructs.ViewportHandle viewport = StreamlineStructs.ViewportHandle.malloc(stack).set(VIEWPORT_ID);

        // Depth and motion vectors are moved to GENERAL layout, depth through its sampled view;
        // the hudless, UI and hint images below are moved to SHADER_READ_ONLY_OPTIMAL.
        int result = this.tagFrameGenerationInput(stack, frameTokenAddress, viewport.address(), commandBuffer, depthImage, StreamlineStructs.BUFFER_TYPE_DEPTH, StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_PRESENT, depthImage.width, depthImage.height, true, VK_IMAGE_LAYOUT_GENERAL, true);
        if (result != 0) {
            return result;
        }

        result = this.tagFrameGenerationInput(stack, frameTokenAddress, viewport.address(), commandBuffer, velocityImage, StreamlineStructs.BUFFER_TYPE_MOTION_VECTORS, StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_PRESENT, velocityImage.width, velocityImage.height, false, VK_IMAGE_LAYOUT_GENERAL, true);
        if (result != 0) {
            return result;
        }

        result = this.tagFrameGenerationInput(stack, frameTokenAddress, viewport.address(), commandBuffer, hudlessImage, StreamlineStructs.BUFFER_TYPE_HUDLESS_COLOR, StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_PRESENT, hudlessImage.width, hudlessImage.height, false, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL, true);
        if (result != 0) {
            return result;
        }

        // The UI, invalid-depth-motion hint, no-warp mask and distortion field images are
        // optional; a null image is skipped.
        if (uiImage != null) {
            result = this.tagFrameGenerationInput(stack, frameTokenAddress, viewport.address(), commandBuffer, uiImage, StreamlineStructs.BUFFER_TYPE_UI_COLOR_AND_ALPHA, StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_PRESENT, uiImage.width, uiImage.height, false, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL, true);
            if (result != 0) {
                return result;
            }
        }

        if (invalidDepthMotionHintImage != null) {
            result = this.tagFrameGenerationInput(
                    stack,
                    frameTokenAddress,
                    viewport.address(),
                    commandBuffer,
                    invalidDepthMotionHintImage,
                    StreamlineStructs.BUFFER_TYPE_INVALID_DEPTH_MOTION_HINT,
                    StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_PRESENT,
                    invalidDepthMotionHintImage.width,
                    invalidDepthMotionHintImage.height,
                    false,
                    VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
                    true);
            if (result != 0) {
                return result;
            }
        }

        if (noWarpMaskImage != null) {
            result = this.tagFrameGenerationInput(
                    stack,
                    frameTokenAddress,
                    viewport.address(),
                    commandBuffer,
                    noWarpMaskImage,
                    StreamlineStructs.BUFFER_TYPE_NO_WARP_MASK,
                    StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_PRESENT,
                    noWarpMaskImage.width,
                    noWarpMaskImage.height,
                    false,
                    VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
                    true);
            if (result != 0) {
                return result;
            }
        }

        if (distortionFieldImage != null) {
            // Last tag, so its result is returned directly; 0 means every supplied input was
            // tagged.
            return this.tagFrameGenerationInput(
                    stack,
                    frameTokenAddress,
                    viewport.address(),
                    commandBuffer,
                    distortionFieldImage,
                    StreamlineStructs.BUFFER_TYPE_BIDIRECTIONAL_DISTORTION_FIELD,
                    StreamlineStructs.RESOURCE_LIFECYCLE_VALID_UNTIL_PRESENT,
                    distortionFieldImage.width,
                    distortionFieldImage.height,
                    false,
                    VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
                    true);
        }

        return 0;
    }

    /**
     * Tags one image for the frame token, first recording a layout transition into the command
     * buffer when the tracked layout differs from fallbackLayout.
     */
    private int tagFrameGenerationInput(MemoryStack stack,
                                        long frameTokenAddress,
                                        long viewportAddress,
                                        VkCommandBuffer commandBuffer,
                                        VulkanImage image,
                                        int bufferType,
                                        int lifecycle,
                                        int tagWidth,
                                        int tagHeight,
                                        boolean useSampledView,
                                        int fallbackLayout,
                                        boolean requireFallbackLayoutTransition) {
        // A null image or zero token counts as success with nothing tagged.
        if (image == null || frameTokenAddress == 0L) {
            return 0;
        }

        if (requireFallbackLayoutTransition && image.getCurrentLayout() != fallbackLayout) {
            image.transitionImageLayout(stack, commandBuffer, fallbackLayout);
        }

        // useSampledView selects the sampled view, which only the depth tag uses.
        long imageView = useSampledView ? image.getSampledImageView() : image.getImageView();
        // The tracked layout is reported, with fallbackLayout substituted when it is UNDEFINED.
        StreamlineStructs.Resource resource = StreamlineStructs.Resource.malloc(stack).set(
                image.getId(),
                imageView,
                image.getCurrentLayout() == VK_IMAGE_LAYOUT_UNDEFINED ? fallbackLayout : image.getCurrentLayout(),
                image.width,
                image.height,
                image.format,
                image.usage,
                image.mipLevels,
                image.arrayLayers);
        // Extent comes from tagWidth and tagHeight, which all callers here set to the image's own
        // size.
        StreamlineStructs.ResourceTag tag = StreamlineStructs.ResourceTag.malloc(stack).set(resource.address(), bufferType, lifecycle, tagWidth, tagHeight);
        return this.setFrameGenerationTag(frameTokenAddress, viewportAddress, commandBuffer, tag.address());
    }

    /**
     * Sets a null tag for each buffer type listed, including the back buffer. Clear failures are
     * logged at debug level only and never stop the frame.
     */
    private void clearFrameGenerationTags(MemoryStack stack, VkCommandBuffer commandBuffer, long frameTokenAddress) {
        // Without a frame token there is nothing to clear.
        if (frameTokenAddress == 0L) {
            return;
        }

        StreamlineStructs.ViewportHandle viewport = StreamlineStructs.ViewportHandle.malloc(stack).set(VIEWPORT_ID);
        this.clearFrameGenerationTag(stack, commandBuffer, frameTokenAddress, viewport.address(), StreamlineStructs.BUFFER_TYPE_DEPTH);
        this.clearFrameGenerationTag(stack, commandBuffer, frameTokenAddress, viewport.address(), StreamlineStructs.BUFFER_TYPE_MOTION_VECTORS);
        this.clearFrameGenerationTag(stack, commandBuffer, frameTokenAddress, viewport.address(), StreamlineStructs.BUFFER_TYPE_HUDLESS_COLOR);
        this.clearFrameGenerationTag(stack, commandBuffer, frameTokenAddress, viewport.address(), StreamlineStructs.BUFFER_TYPE_UI_COLOR_AND_ALPHA);
        this.clearFrameGenerationTag(stack, commandBuffer, frameTokenAddress, viewport.address(), StreamlineStructs.BUFFER_TYPE_INVALID_DEPTH_MOTION_HINT);
        this.clearFrameGenerationTag(stack, commandBuffer, frameTokenAddress, viewport.address(), StreamlineStructs.BUFFER_TYPE_NO_WARP_MASK);
        this.clearFrameGenerationTag(stack, commandBuffer, frameTokenAddress, viewport.address(), StreamlineStructs.BUFFER_TYPE_BIDIRECTIONAL_DISTORTION_FIELD);
        this.clearFrameGenerationTag(stack, commandBuffer, frameTokenAddress, viewport.address(), StreamlineStructs.BUFFER_TYPE_BACKBUFFER);
    }

    private void clearFrameGenerationTag(MemoryStack stack,
                                         VkCommandBuffer commandBuffer,
                                         long frameTokenAddress,
                                         long viewportAddress,
                                         int bufferType) {
        // A null tag of the given type; sending it unsets that buffer type for the frame.
        StreamlineStructs.ResourceTag tag = StreamlineStructs.ResourceTag.malloc(stack).setNull(bufferType);
        int result = this.setFrameGenerationTag(frameTokenAddress, viewportAddress, commandBuffer, tag.address());
        if (result != 0) {
            Initializer.LOGGER.debug("Failed to clear DLSS frame generation tag type {} (result={})", bufferType, result);
        }
    }

    /**
     * Sends exactly one tag per call, recorded against the given command buffer.
     */
    private int setFrameGenerationTag(long frameTokenAddress,
                                             long viewportAddress,
                                             VkCommandBuffer commandBuffer,
                                             long tagAddress) {
        return this.nativeBridge.setTagForFrame(
                frameTokenAddress,
                viewportAddress,
                tagAddress,
                1,
                commandBuffer.address());
    }

    /**
     * Uses the renderer's current frame token; with no renderer the token is 0 and the push is
     * skipped.
     */
    private void pushCommonConstantsEarly(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        Renderer renderer = Renderer.getInstance();
        long frameTokenAddress = renderer != null ? renderer.getStreamlineFrameToken() : 0L;
        this.pushCommonConstantsForFrame(frameTokenAddress, inputWidth, inputHeight, outputWidth, outputHeight);
    }

    private void pushCommonConstantsForFrame(long frameTokenAddress, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        // Constants are pushed at most once per frame token, so the three callers per frame cause
        // at most one native call.
        if (frameTokenAddress == 0L || frameTokenAddress == this.lastConstantsFrameToken) {
            return;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            StreamlineStructs.ViewportHandle viewport = StreamlineStructs.ViewportHandle.malloc(stack).set(VIEWPORT_ID);
            StreamlineStructs.Constants constants = StreamlineStructs.Constants.malloc(stack).init();
            this.fillConstants(constants, inputWidth, inputHeight, outputWidth, outputHeight);
            int result = this.nativeBridge.setConstants(constants.address(), frameTokenAddress, viewport.address());
            if (result != 0) {
                this.runtimeFailed = true;
                Initializer.LOGGER.error("Failed to set DLSS constants early in frame (result={})", result);
                return;
            }
            // The token is recorded only on success; a failure has latched runtimeFailed instead.
            this.lastConstantsFrameToken = frameTokenAddress;
        } catch (RuntimeException exception) {
            this.runtimeFailed = true;
            Initializer.LOGGER.error("Failed to set DLSS constants early in frame", exception);
        }
    }

    /**
     * Fills the constants from the stored unjittered matrices and the current jitter, so the
     * values depend on prepareFrame having run for this frame.
     */
    private void fillConstants(StreamlineStructs.Constants constants, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {

        // Maps current clip space to the previous frame's clip space: undo the current projection
        // and view, then apply the previous view and projection. Before the first evaluation the
        // previous matrices are still identity.
        Matrix4f clipToPrevClip = new Matrix4f(this.previousProjection)
                .mul(this.previousView)
                .mul(new Matrix4f(this.currentView).invert())
                .mul(new Matrix4f(this.currentProjection).invert());
        Matrix4f prevClipToClip = new Matrix4f(clipToPrevClip).invert();

        // Inverse view gives camera-to-world; its translation column (m30..m32) is the camera
        // position and its first three columns are the camera axes in world space.
        Matrix4f viewToWorld = new Matrix4f(this.currentView).invert();
        // For example, 2560x1440 gives about 1.778; a zero height or non-finite result falls back
        // to 1.0.
        float aspectRatio = sanitizePositiveFinite(outputHeight > 0 ? (float) outputWidth / (float) outputHeight : 1.0f, 1.0f);
        // Recovers the vertical field of view from the projection's Y scale, 2 * atan(1 / m11);
        // m11 = 1.0 gives 90 degrees. The absolute value and 1e-6 floor avoid division by zero; a
        // non-finite result falls back to 70 degrees.
        float fov = sanitizePositiveFinite(2.0f * (float) Math.atan(1.0f / Math.max(1.0e-6f, Math.abs(this.currentProjection.m11()))),
                (float) Math.toRadians(70.0D));
        float cameraNear = 0.05f;
        // The far plane comes from the game value when it is finite and beyond the fixed near
        // plane of 0.05.
        float cameraFar = resolveFiniteFarPlane(cameraNear);

        // Sends the unjittered projection, its inverse, identity, then clip-to-previous-clip and
        // its inverse, and camera position followed by the up, right and negated forward axes
        // (column 2 negated). The third flag carries the history-reset state.
        constants
                .setMatrices(
                        this.currentProjection,
                        new Matrix4f(this.currentProjection).invert(),
                        new Matrix4f().identity(),
                        clipToPrevClip,
                        prevClipToClip)
                .setJitter(this.jitterOffsetX, this.jitterOffsetY)
                .setMotionVectorScale(0.5f, -0.5f)
                .setCameraPinholeOffset(0.0f, 0.0f)
                .setCameraVectors(
                        viewToWorld.m30(), viewToWorld.m31(), viewToWorld.m32(),
                        viewToWorld.m10(), viewToWorld.m11(), viewToWorld.m12(),
                        viewToWorld.m00(), viewToWorld.m01(), viewToWorld.m02(),
                        -viewToWorld.m20(), -viewToWorld.m21(), -viewToWorld.m22())
                .setCameraProjectionInfo(cameraNear, cameraFar, fov, aspectRatio)
                .setFlags(false, true, this.shouldResetHistory(), false, false);
    }

    /**
     * Scales the value from field_1773.method_3193() by 4; for example, 256 gives 1024. When that
     * value is unavailable, non-finite or not beyond the near plane, 1024 is returned.
     */
    private static float resolveFiniteFarPlane(float nearPlane) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft != null && minecraft.field_1773 != null) {
            float gameFar = minecraft.field_1773.method_3193() * 4.0f;
            if (Float.isFinite(gameFar) && gameFar > nearPlane) {
                return gameFar;
            }
        }

        return 1024.0f;
    }

    /**
     * Returns the value only when finite and strictly positive; NaN, infinity, zero and negatives
     * all yield the fallback.
     */
    private static float sanitizePositiveFinite(float value, float fallback) {
        return Float.isFinite(value) && value > 0.0f ? value : fallback;
    }

    /**
     * Status values are bit masks, so several names can appear, joined by commas, such as
     * "resolution-too-low, reflex-not-detected"; no matching bit gives "unknown".
     */
    private static String describeFrameGenerationStatus(int status) {
        if (status == StreamlineStructs.DLSS_G_STATUS_OK) {
            return "ok";
        }

        StringBuilder description = new StringBuilder();
        appendFrameGenerationStatus(description, status, StreamlineStructs.DLSS_G_STATUS_FAIL_RESOLUTION_TOO_LOW, "resolution-too-low");
        appendFrameGenerationStatus(description, status, StreamlineStructs.DLSS_G_STATUS_FAIL_REFLEX_NOT_DETECTED_AT_RUNTIME, "reflex-not-detected");
        appendFrameGenerationStatus(description, status, StreamlineStructs.DLSS_G_STATUS_FAIL_HDR_FORMAT_NOT_SUPPORTED, "hdr-format-not-supported");
        appendFrameGenerationStatus(description, status, StreamlineStructs.DLSS_G_STATUS_FAIL_COMMON_CONSTANTS_INVALID, "common-constants-invalid");
        appendFrameGenerationStatus(description, status, StreamlineStructs.DLSS_G_STATUS_FAIL_GET_CURRENT_BACK_BUFFER_INDEX_NOT_CALLED, "backbuffer-index-not-called");
        if (description.length() == 0) {
            description.append("unknown");
        }
        return description.toString();
    }

    /**
     * Appends the name when any bit of the mask is set in the status, prefixing a comma separator
     * after the first name.
     */
    private static void appendFrameGenerationStatus(StringBuilder description, int status, int mask, String name) {
        if ((status & mask) == 0) {
            return;
        }

        if (description.length() > 0) {
            description.append(", ");
        }
        description.append(name);
    }

    /**
     * Logs when the status differs from the last logged one, or when 15 seconds have passed since
     * the last log for the same status.
     */
    private void logFrameGenerationStatusIfNeeded(int status) {
        long now = System.nanoTime();
        if (status != this.lastLoggedFrameGenerationStatus
                || now - this.lastFrameGenerationStatusLogNanos >= FRAME_GENERATION_STATUS_LOG_INTERVAL_NANOS) {
            Initializer.LOGGER.warn("DLSS frame generation status is 0x{} ({})", Integer.toHexString(status), describeFrameGenerationStatus(status));
            this.lastLoggedFrameGenerationStatus = status;
            this.lastFrameGenerationStatusLogNanos = now;
        }
    }

    /**
     * Either kind of effect refreshes the 8-call cooldown; with no effect, the counter is
     * decremented and frame generation stays off while it was still positive.
     */
    private boolean shouldDisableFrameGenerationForCameraEffects() {
        if (hasPersistentUnsupportedFrameGenerationCameraEffects()) {
            this.frameGenerationDisableCooldownFrames = FRAME_GENERATION_EFFECT_COOLDOWN_FRAMES;
            return true;
        }

        if (hasTransientUnsupportedFrameGenerationCameraEffects()) {
            this.frameGenerationDisableCooldownFrames = FRAME_GENERATION_EFFECT_COOLDOWN_FRAMES;
            return true;
        }

        if (this.frameGenerationDisableCooldownFrames > 0) {
            this.frameGenerationDisableCooldownFrames--;
            return true;
        }

        return false;
    }

    /**
     * Ticks down one per call that reaches it; returns true until the counter reaches zero.
     */
    private boolean shouldDisableFrameGenerationForIntegrationFailures() {
        if (this.frameGenerationFailureCooldownFrames > 0) {
            this.frameGenerationFailureCooldownFrames--;
            return true;
        }

        return false;
    }

    /**
     * Takes the larger of the remaining and full cooldown, so a new failure never shortens a
     * cooldown already running.
     */
    private void scheduleFrameGenerationFailureCooldown() {
        this.frameGenerationFailureCooldownFrames = Math.max(
                this.frameGenerationFailureCooldownFrames,
                FRAME_GENERATION_FAILURE_COOLDOWN_FRAMES);
    }

    /**
     * True whenever the check in isFrameGenerationViewBobbingEnabled passes; false when
     * method_1551() returns null.
     */
    private static boolean hasPersistentUnsupportedFrameGenerationCameraEffects() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            return false;
        }

        return isFrameGenerationViewBobbingEnabled(minecraft);
    }

    /**
     * Reads the partial tick from field_1773 when present, else uses 0, and checks damage tilt and
     * the warp effects.
     */
    private static boolean hasTransientUnsupportedFrameGenerationCameraEffects() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            return false;
        }

        float partialTick = minecraft.field_1773 != null
                ? minecraft.field_1773.method_19418().method_55437()
                : 0.0f;
        return hasActiveDamageTilt(minecraft)
                || hasActiveProjectionWarpEffects(minecraft, partialTick);
    }

    /**
     * True only when the option from field_1690.method_42448() is on and the camera entity from
     * method_1560() is a class_742.
     */
    private static boolean isFrameGenerationViewBobbingEnabled(class_310 minecraft) {
        if (!minecraft.field_1690.method_42448().method_41753()) {
            return false;
        }

        class_1297 cameraEntity = minecraft.method_1560();
        return cameraEntity instanceof class_742;
    }

    /**
     * Requires a class_1309 camera entity and a positive option value from method_48974(); then
     * true when field_6235 is above zero or method_29504() returns true.
     */
    private static boolean hasActiveDamageTilt(class_310 minecraft) {
        class_1297 cameraEntity = minecraft.method_1560();
        if (!(cameraEntity instanceof class_1309 livingEntity)) {
            return false;
        }

        if (minecraft.field_1690.method_48974().method_41753() <= 0.0D) {
            return false;
        }

        return livingEntity.field_6235 > 0 || livingEntity.method_29504();
    }

    /**
     * Requires a positive option value from method_42453() and a non-null field_1724; then true
     * when the larger of the two computed effect values exceeds 0.0001.
     */
    private static boolean hasActiveProjectionWarpEffects(class_310 minecraft, float partialTick) {
        if (minecraft.field_1690.method_42453().method_41753() <= 0.0D) {
            return false;
        }

        if (minecraft.field_1724 == null) {
            return false;
        }

        float portalEffect = class_3532.method_16439(partialTick, minecraft.field_1724.field_44912, minecraft.field_1724.field_44911);
        float nauseaEffect = minecraft.field_1724.method_66279(class_1294.field_5916, partialTick);
        return Math.max(portalEffect, nauseaEffect) > 0.0001f;
    }

    /**
     * A reset is requested until the first successful evaluation and again after every
     * invalidateHistory.
     */
    private boolean shouldResetHistory() {
        return this.forceHistoryReset || !this.historyValid;
    }

    /**
     * Compares every value sent in the options with those last applied successfully; any
     * difference, including a changed quality preset in the config, triggers a resend.
     */
    private boolean needsFrameGenerationOptionsRefresh(boolean enable,
                                                       int outputWidth,
                                                       int outputHeight,
                                                       int generatedFramesRequested,
                                                       int uiBufferFormat,
                                                       int flags,
                                                       int backBufferCount) {
        return this.lastFrameGenerationState != enable
                || this.lastOutputWidth != outputWidth
                || this.lastOutputHeight != outputHeight
                || this.lastDlssMode != mapQualityPreset(Initializer.CONFIG.dlssQuality)
                || this.lastGeneratedFramesRequested != generatedFramesRequested
                || this.lastUiBufferFormat != uiBufferFormat
                || this.lastFrameGenerationFlags != flags
                || this.lastBackBufferCount != backBufferCount;
    }

    /**
     * Sends Reflex options, then frame-generation options; the cached values are updated only when
     * the second call succeeds.
     */
    private boolean applyFrameGenerationOptions(StreamlineStructs.ViewportHandle viewport,
                                                StreamlineStructs.DlssgOptions dlssgOptions,
                                                boolean enable,
                                                int outputWidth,
                                                int outputHeight,
                                                int generatedFramesRequested,
                                                int uiBufferFormat,
                                                int flags,
                                                int backBufferCount) {
        // Reflex is switched on or off together with frame generation, and its result is not
        // checked.
        this.nativeBridge.setReflexOptions(enable);

        int result = this.nativeBridge.setDlssFrameGenerationOptions(viewport.address(), dlssgOptions.address());
        if (result != 0) {
            this.runtimeFailed = true;
            FRAME_GENERATION_DEBUG_STATS.setUnavailable();
            Initializer.LOGGER.error("Failed to set DLSS frame generation options (result={})", result);
            return false;
        }

        // Recording the applied values here lets needsFrameGenerationOptionsRefresh skip the
        // resend on later identical frames.
        this.lastFrameGenerationState = enable;
        this.lastDlssMode = mapQualityPreset(Initializer.CONFIG.dlssQuality);
        this.lastOutputWidth = outputWidth;
        this.lastOutputHeight = outputHeight;
        this.lastGeneratedFramesRequested = generatedFramesRequested;
        this.lastUiBufferFormat = uiBufferFormat;
        this.lastFrameGenerationFlags = flags;
        this.lastBackBufferCount = backBufferCount;
        return true;
    }

    /**
     * For example, a UI buffer present with frame generation requested but held off in a loaded
     * world sets both the menu detection and the retain-resources flags.
     */
    private static int buildFrameGenerationFlags(boolean enableRequested, boolean enable, boolean hasUiBuffer) {
        int flags = 0;
        if (hasUiBuffer) {
            flags |= StreamlineStructs.DLSS_G_FLAG_ENABLE_FULLSCREEN_MENU_DETECTION;
        }

        // Extra flag while frame generation is requested but held off with a world loaded.
        class_310 minecraft = class_310.method_1551();
        boolean hasWorld = minecraft != null && minecraft.field_1687 != null;
        if (enableRequested && !enable && hasWorld) {
            flags |= StreamlineStructs.DLSS_G_FLAG_RETAIN_RESOURCES_WHEN_OFF;
        }

        return flags;
    }

    /**
     * Velocity and depth must match the input size; hudless and the optional UI image must match
     * the output size.
     */
    private static boolean hasValidFrameGenerationInputs(VulkanImage velocityImage,
                                                         VulkanImage depthImage,
                                                         VulkanImage hudlessImage,
                                                         VulkanImage uiImage,
                                                         int inputWidth,
                                                         int inputHeight,
                                                         int outputWidth,
                                                         int outputHeight) {
        if (inputWidth <= 0 || inputHeight <= 0 || outputWidth <= 0 || outputHeight <= 0) {
            return false;
        }

        if (velocityImage == null
                || velocityImage.getId() == 0L
                || velocityImage.getImageView() == 0L
                || velocityImage.width != inputWidth
                || velocityImage.height != inputHeight) {
            return false;
        }

        // Depth is checked through its sampled view because that view is the one tagged.
        if (depthImage == null
                || depthImage.getId() == 0L
                || depthImage.getSampledImageView() == 0L
                || depthImage.width != inputWidth
                || depthImage.height != inputHeight) {
            return false;
        }

        if (!hasValidFrameGenerationImage(hudlessImage, outputWidth, outputHeight)) {
            return false;
        }

        return uiImage == null || hasValidFrameGenerationImage(uiImage, outputWidth, outputHeight);
    }

    /**
     * True only for a non-null image with non-zero id and view whose size equals the expected size
     * exactly.
     */
    private static boolean hasValidFrameGenerationImage(VulkanImage image, int expectedWidth, int expectedHeight) {
        return image != null
                && image.getId() != 0L
                && image.getImageView() != 0L
                && image.width == expectedWidth
                && image.height == expectedHeight;
    }

    /**
     * Requires field_1687 and field_1724 present, method_1493() false, and both field_1755 and
     * method_18506() null.
     */
    private static boolean isGameplayFrame() {
        class_310 minecraft = class_310.method_1551();
        return minecraft != null
                && minecraft.field_1687 != null
                && minecraft.field_1724 != null
                && !minecraft.method_1493()
                && minecraft.field_1755 == null
                && minecraft.method_18506() == null;
    }

    /**
     * Sends options that switch frame generation off, but only when it was last applied as on and
     * is still available.
     */
    private void disableFrameGenerationSelectionState() {
        if (!this.lastFrameGenerationState || !this.isFrameGenerationAvailable()) {
            return;
        }

        Renderer renderer = Renderer.getInstance();
        if (renderer == null || renderer.getSwapChain() == null) {
            return;
        }

        // Sizes and back-buffer count come from the swap chain, each clamped to at least 1; the
        // output size is also used as the input size.
        int outputWidth = Math.max(1, renderer.getSwapChain().getWidth());
        int outputHeight = Math.max(1, renderer.getSwapChain().getHeight());
        int backBufferCount = Math.max(1, renderer.getSwapChain().getImages().size());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            StreamlineStructs.ViewportHandle viewport = StreamlineStructs.ViewportHandle.malloc(stack).set(VIEWPORT_ID);
            StreamlineStructs.DlssgOptions dlssgOptions = StreamlineStructs.DlssgOptions.malloc(stack).set(
                    false,
                    1,
                    0,
                    0,
                    0,
                    backBufferCount,
                    outputWidth,
                    outputHeight,
                    outputWidth,
                    outputHeight,
                    colorFormat(),
                    velocityFormat(),
                    depthFormat(),
                    colorFormat(),
                    VK_FORMAT_UNDEFINED);
            // The boolean result is ignored here; a failed apply still latches runtimeFailed
            // inside applyFrameGenerationOptions.
            this.applyFrameGenerationOptions(viewport, dlssgOptions, false, outputWidth, outputHeight, 1, VK_FORMAT_UNDEFINED, 0, backBufferCount);
        } catch (RuntimeException exception) {
            Initializer.LOGGER.warn("Failed to disable DLSS frame generation during selection change", exception);
        }
    }

    /**
     * Clamps the configured count to the runtime maximum and to at least 1; a configured 0 becomes
     * 1.
     */
    private static int determineGeneratedFramesToRequest(int supportedFramesToGenerate) {
        return Math.max(1, Math.min(Initializer.CONFIG.dlssGeneratedFrames, supportedFramesToGenerate));
    }

    /**
     * Maps each preset to its runtime mode constant; QUALITY and PERFORMANCE map to the MAX
     * variants.
     */
    private static int mapQualityPreset(DlssQualityPreset preset) {
        return switch (preset) {
            case DLAA -> StreamlineStructs.DLSS_MODE_DLAA;
            case ULTRA_QUALITY -> StreamlineStructs.DLSS_MODE_ULTRA_QUALITY;
            case QUALITY -> StreamlineStructs.DLSS_MODE_MAX_QUALITY;
            case BALANCED -> StreamlineStructs.DLSS_MODE_BALANCED;
            case PERFORMANCE -> StreamlineStructs.DLSS_MODE_MAX_PERFORMANCE;
            case ULTRA_PERFORMANCE -> StreamlineStructs.DLSS_MODE_ULTRA_PERFORMANCE;
        };
    }

    /**
     * Eight phases per unit of pixel-area ratio, clamped to 8..128; equal input and output sizes
     * give 8, and a ratio of 5 per axis gives 200, clamped to 128.
     */
    private static int computeJitterSequenceLength(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        double upscaleRatioX = Math.max(1.0D, (double) outputWidth / inputWidth);
        double upscaleRatioY = Math.max(1.0D, (double) outputHeight / inputHeight);
        int phases = (int) Math.round(8.0D * upscaleRatioX * upscaleRatioY);
        return Math.max(8, Math.min(128, phases));
    }

    /**
     * Radical inverse of index in the given base: digits are mirrored past the point. For index 3
     * in base 2 (binary 11) the result is 0.5 + 0.25 = 0.75; index 0 gives 0.
     */
    private static float halton(int index, int base) {
        float result = 0.0f;
        float inverseBase = 1.0f / base;
        int value = index;
        while (value > 0) {
            result += inverseBase * (value % base);
            value /= base;
            inverseBase /= base;
        }
        return result;
    }

    /**
     * Fixed two-channel 16-bit float format reported for motion vectors in the options.
     */
    private static int velocityFormat() {
        return VK_FORMAT_R16G16_SFLOAT;
    }

    /**
     * Swap chain color format when a renderer exists, otherwise R8G8B8A8_UNORM.
     */
    private static int colorFormat() {
        return Renderer.getInstance() != null ? Renderer.getInstance().getSwapChain().getColorAttachment().format : VK_FORMAT_R8G8B8A8_UNORM;
    }

    /**
     * Swap chain depth format when a renderer exists, otherwise D32_SFLOAT.
     */
    private static int depthFormat() {
        return Renderer.getInstance() != null ? Renderer.getInstance().getSwapChain().getDepthAttachment().format : VK_FORMAT_D32_SFLOAT;
    }

    /**
     * Render size returned by queryOptimalInputResolution; equals the output size when upscaling
     * is unavailable.
     */
    public record Resolution(int width, int height) {
    }

    /**
     * Immutable view of the stats for display; effective FPS counts generated frames as well,
     * native FPS only real ones.
     */
    public record FrameGenerationDebugSnapshot(boolean available,
                                               boolean enabled,
                                               int nativeFps,
                                               int effectiveFps,
                                               int currentMultiplier,
                                               int supportedGeneratedFrames,
                                               int requestedGeneratedFrames) {
    }

    /**
     * Counts frames in windows of at least one second and converts the counts to rates when a
     * window closes.
     */
    private static final class FrameGenerationDebugStats {
        /**
         * Minimum window length; rates are recomputed on the first recorded frame after the window
         * has lasted this long.
         */
        private static final long SAMPLE_WINDOW_NANOS = 1_000_000_000L;

        private long windowStartNanos;
        private int nativeFramesInWindow;
        private int effectiveFramesInWindow;
        private int nativeFps;
        private int effectiveFps;
        private int currentMultiplier = 1;
        private int supportedGeneratedFrames = 1;
        private int requestedGeneratedFrames = 1;
        private boolean available;
        private boolean enabled;

        private FrameGenerationDebugStats() {
            this.windowStartNanos = System.nanoTime();
        }

        /**
         * Also marks the stats available, which setUnavailable undoes; counts are clamped to at
         * least 1.
         */
        synchronized void updateCapability(boolean enabled, int supportedGeneratedFrames, int requestedGeneratedFrames) {
            this.available = true;
            this.enabled = enabled;
            this.supportedGeneratedFrames = Math.max(1, supportedGeneratedFrames);
            this.requestedGeneratedFrames = Math.max(1, requestedGeneratedFrames);
        }

        /**
         * For example, 120 frames with multiplier 2 over a 1.0 s window give native 120 and
         * effective 240 FPS when the next frame is recorded.
         */
        synchronized void recordFrame(boolean enabled, int effectiveFrameMultiplier, int supportedGeneratedFrames, int requestedGeneratedFrames) {
            this.updateCapability(enabled, supportedGeneratedFrames, requestedGeneratedFrames);
            long now = System.nanoTime();
            long elapsed = now - this.windowStartNanos;
            // Dividing by the actual elapsed time rather than exactly one second keeps rates
            // correct when frames arrive late.
            if (elapsed >= SAMPLE_WINDOW_NANOS) {
                double elapsedSeconds = elapsed / 1_000_000_000.0D;
                this.nativeFps = (int) Math.round(this.nativeFramesInWindow / elapsedSeconds);
                this.effectiveFps = (int) Math.round(this.effectiveFramesInWindow / elapsedSeconds);
                this.nativeFramesInWindow = 0;
                this.effectiveFramesInWindow = 0;
                this.windowStartNanos = now;
            }

            // The current frame is counted after any window reset, so it belongs to the new
            // window.
            this.nativeFramesInWindow++;
            this.currentMultiplier = Math.max(1, effectiveFrameMultiplier);
            this.effectiveFramesInWindow += this.currentMultiplier;
        }

        /**
         * Zeroes rates and counters and restarts the window, so the rates shown after recovery are
         * not mixed with old counts.
         */
        synchronized void setUnavailable() {
            this.available = false;
            this.enabled = false;
            this.nativeFramesInWindow = 0;
            this.effectiveFramesInWindow = 0;
            this.nativeFps = 0;
            this.effectiveFps = 0;
            this.currentMultiplier = 1;
            this.supportedGeneratedFrames = 1;
            this.requestedGeneratedFrames = 1;
            this.windowStartNanos = System.nanoTime();
        }

        /**
         * Reads all fields under the lock, so the snapshot never mixes values from two updates.
         */
        synchronized FrameGenerationDebugSnapshot snapshot() {
            return new FrameGenerationDebugSnapshot(
                    this.available,
                    this.enabled,
                    this.nativeFps,
                    this.effectiveFps,
                    this.currentMultiplier,
                    this.supportedGeneratedFrames,
                    this.requestedGeneratedFrames);
        }
    }
}
