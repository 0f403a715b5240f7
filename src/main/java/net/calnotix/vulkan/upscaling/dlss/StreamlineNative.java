/*
 * Loads the Streamline interposer shared library during class initialization and keeps either the
 * one instance or a failure message in a volatile static state that reload() replaces. The search
 * tries an explicit override path, the installer's path, the working directory and the code-source
 * directory in that order, then falls back to default library names. Callers must follow a fixed
 * order: initialize() runs slInit and captures per-feature Vulkan requirements for device
 * creation, then configureVulkan() hands the created device to Streamline, resolves feature
 * functions and swapchain entry points, and probes adapter support. After that, the per-frame
 * wrappers pass raw pointers to the resolved native functions. A failure in either setup step sets
 * a sticky runtimeFailed flag and a reason instead of throwing.
 */
package net.calnotix.vulkan.upscaling.dlss;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.calnotix.Initializer;
import net.calnotix.config.Platform;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memPutInt;

public final class StreamlineNative implements AutoCloseable {
    /**
     * The system property is checked first, and the environment variable is read only when the
     * property is null or blank; isExplicitlyDisabled() treats only "true" (any case) as
     * disabling.
     */
    private static final String DISABLE_PROPERTY = "calnotix.dlss.disable";
    private static final String DISABLE_ENV = "CALNOTIX_DLSS_DISABLE";
    private static final String PROJECT_ID = "00000000-0000-0000-0000-000000000000";
    private static final String MODULE_NAME = "calnotix";
    /**
     * The property wins over the environment variable; the path is made absolute and normalized,
     * and it is used only if it names an existing regular file.
     */
    private static final String OVERRIDE_PROPERTY = "calnotix.dlss.library";
    private static final String OVERRIDE_ENV = "CALNOTIX_DLSS_LIBRARY";

    /**
     * Bit tested in the flags filled in by slGetFeatureRequirements; for example, flags 3 gives 3
     * & 4 = 0, so the feature's requirements are treated as empty.
     */
    private static final int FEATURE_FLAG_VULKAN_SUPPORTED = 1 << 2;

    /**
     * Assigned while the class initializes, so the first touch of any static member triggers the
     * library search. Volatile so that get() and isLoadable() see the state that reload() writes
     * without taking the lock.
     */
    private static volatile LoadState loadState = load();

    private final SharedLibrary library;
    private final Path pluginDirectory;

    /**
     * Each of these addresses is non-zero, because requireFunction throws on a missing symbol, and
     * load() then frees the library and moves on to the next candidate.
     */
    private final long slInit;
    private final long slShutdown;
    private final long slIsFeatureSupported;
    private final long slGetFeatureRequirements;
    private final long slSetVulkanInfo;
    private final long slGetFeatureFunction;
    private final long slGetNewFrameToken;
    private final long slSetTagForFrame;
    private final long slSetConstants;
    private final long slEvaluateFeature;
    /**
     * Taken from the interposer library itself, so the swapchain functions that initVulkanHooks
     * looks up through it are resolved by that library.
     */
    private final long vkGetDeviceProcAddr;
    private final long vkGetInstanceProcAddr;

    /**
     * Filled in by configureVulkan through slGetFeatureFunction; 0 means the lookup returned a
     * non-zero result, and the support checks and guarded wrappers test for it.
     */
    private long dlssGetOptimalSettings;
    private long dlssSetOptions;
    private long dlssgSetOptions;
    private long dlssgGetState;
    private long reflexSetOptions;
    private long reflexSleep;
    private long pclSetMarker;

    /**
     * Device-level entry points that stay 0 until configureVulkan succeeds; while 0, the matching
     * wrapper returns Integer.MIN_VALUE or does nothing.
     */
    private long vkCreateSwapchainKHR;
    private long vkDestroySwapchainKHR;
    private long vkGetSwapchainImagesKHR;
    private long vkAcquireNextImageKHR;
    private long vkQueuePresentKHR;

    /**
     * runtimeFailed is set only by fail() and is never cleared in this class; it makes
     * initialize() and configureVulkan() return early, so recovery needs reload(), which builds a
     * fresh instance.
     */
    private boolean initialized;
    private boolean configured;
    private boolean runtimeFailed;
    private String unavailableReason;

    /**
     * Stay empty if slInit fails, if the query returns non-zero, or if the Vulkan-supported flag
     * is clear.
     */
    private Requirements dlssRequirements = Requirements.empty();
    private Requirements dlssgRequirements = Requirements.empty();

    /**
     * Integer.MIN_VALUE marks a result that has not been probed yet, which keeps it distinct from
     * 0, the supported result.
     */
    private int dlssSupportResult = Integer.MIN_VALUE;
    private int dlssgSupportResult = Integer.MIN_VALUE;

    /**
     * Only load() constructs this; a missing symbol throws IllegalStateException out of the
     * constructor, and load() catches it and frees the library.
     */
    private StreamlineNative(SharedLibrary library, Path pluginDirectory) {
        this.library = library;
        this.pluginDirectory = pluginDirectory;

        this.slInit = requireFunction(library, "slInit");
        this.slShutdown = requireFunction(library, "slShutdown");
        this.slIsFeatureSupported = requireFunction(library, "slIsFeatureSupported");
        this.slGetFeatureRequirements = requireFunction(library, "slGetFeatureRequirements");
        this.slSetVulkanInfo = requireFunction(library, "slSetVulkanInfo");
        this.slGetFeatureFunction = requireFunction(library, "slGetFeatureFunction");
        this.slGetNewFrameToken = requireFunction(library, "slGetNewFrameToken");
        this.slSetTagForFrame = requireFunction(library, "slSetTagForFrame");
        this.slSetConstants = requireFunction(library, "slSetConstants");
        this.slEvaluateFeature = requireFunction(library, "slEvaluateFeature");

        this.vkGetDeviceProcAddr = requireFunction(library, "vkGetDeviceProcAddr");
        this.vkGetInstanceProcAddr = requireFunction(library, "vkGetInstanceProcAddr");
    }

    /**
     * Null when the last load failed; use isLoadable() or getLoadFailureReason() to tell why.
     */
    public static StreamlineNative get() {
        return loadState.instance;
    }

    public static boolean isLoadable() {
        return loadState.instance != null;
    }

    public static String getLoadFailureReason() {
        return loadState.message;
    }

    /**
     * Closes the old instance first, so slShutdown runs (if initialized) and its library is freed
     * before the new search. A throw from close is logged and does not stop the reload. Instances
     * obtained earlier from get() must not be used afterwards.
     */
    public static synchronized void reload() {
        LoadState previous = loadState;
        if (previous.instance != null) {
            try {
                previous.instance.close();
            } catch (Throwable t) {
                Initializer.LOGGER.warn("Failed to close previous Streamline instance during reload", t);
            }
        }
        loadState = load();
    }

    /**
     * Idempotent: it returns early once initialized, or after a failure.
     */
    public synchronized void initialize() {
        if (this.initialized || this.runtimeFailed) {
            return;
        }

        Initializer.LOGGER.info("Initializing Streamline DLSS backend");

        try (MemoryStack stack = stackPush()) {
            // Features to load: DLSS, DLSS-G, Reflex, PCL
            long featuresToLoad = stack.nmalloc(4, 16);
            memPutInt(featuresToLoad, StreamlineStructs.FEATURE_DLSS);
            memPutInt(featuresToLoad + 4L, StreamlineStructs.FEATURE_DLSS_G);
            memPutInt(featuresToLoad + 8L, StreamlineStructs.FEATURE_REFLEX);
            memPutInt(featuresToLoad + 12L, StreamlineStructs.FEATURE_PCL);

            long pathsToPlugins = 0L;
            int numPathsToPlugins = 0;
            long pathToLogsAndData = 0L;

            // These strings live in the current stack frame, so they stay valid only while slInit
            // runs inside this try block.
            long engineVersion = memAddress(stack.UTF8(Initializer.getVersion(), true));
            long projectId = memAddress(stack.UTF8(PROJECT_ID, true));

            Path streamlineLogPath = resolveStreamlineLogDirectory();

            // A plugin path is passed only on Windows, and only when the library came from a file
            // candidate. Default-name loads have a null plugin directory, so the count stays 0.
            // The path is encoded as a null-terminated UTF-16 string.
            if (Platform.isWindows() && this.pluginDirectory != null) {
                PointerBuffer pluginPaths = stack.mallocPointer(1);
                pluginPaths.put(0, memAddress(stack.UTF16(this.pluginDirectory.toString(), true)));
                pathsToPlugins = memAddress(pluginPaths);
                numPathsToPlugins = 1;
                Initializer.LOGGER.info("Using Streamline plugin directory {}", this.pluginDirectory);
            }

            // A directory that cannot be created only leaves the logs pointer at 0; initialization
            // still goes on.
            if (streamlineLogPath != null) {
                try {
                    Files.createDirectories(streamlineLogPath);
                    pathToLogsAndData = memAddress(stack.UTF16(streamlineLogPath.toString(), true));
                } catch (IOException e) {
                    Initializer.LOGGER.warn("Failed to create Streamline log directory {}", streamlineLogPath, e);
                }
            }

            StreamlineStructs.Preferences preferences = StreamlineStructs.Preferences.malloc(stack)
                    .set(featuresToLoad, 4, pathsToPlugins, numPathsToPlugins,
                            pathToLogsAndData,
                            engineVersion, projectId);

            Initializer.LOGGER.info("Calling slInit with pluginDirectory={}, logsPathSet={}", this.pluginDirectory,
                    pathToLogsAndData != 0L);
            // Second argument is the SDK version value expected by slInit
            int result = JNI.callPJI(
                    preferences.address(),
                    StreamlineStructs.SDK_VERSION,
                    this.slInit);
            Initializer.LOGGER.info("slInit returned {}", result);
            // Any non-zero result marks the instance failed, so later initialize() and
            // configureVulkan() calls return at once.
            if (result != 0) {
                fail("Streamline initialization failed (result=" + result + ")");
                return;
            }

            // Queried only after a successful slInit; each call falls back to empty requirements
            // on its own, so DLSS-G can be empty while DLSS is not.
            this.dlssRequirements = queryRequirements(stack, StreamlineStructs.FEATURE_DLSS);
            this.dlssgRequirements = queryRequirements(stack, StreamlineStructs.FEATURE_DLSS_G);
            this.initialized = true;
        } catch (RuntimeException e) {
            fail("Streamline initialization failed: " + e.getMessage());
            Initializer.LOGGER.error("Failed to initialize Streamline", e);
        }
    }

    /**
     * Must run after initialize() succeeds and after the Vulkan device exists. It is a no-op when
     * not initialized, after a failure, or when already configured, so an instance is configured
     * at most once. The queue indices and families go into VulkanInfo unchanged.
     */
    public synchronized void configureVulkan(
            VkInstance instance, VkPhysicalDevice physicalDevice, VkDevice device,
            int computeQueueIndex, int computeQueueFamily,
            int graphicsQueueIndex, int graphicsQueueFamily
    ) {
        if (!this.initialized || this.runtimeFailed || this.configured) {
            return;
        }

        try (MemoryStack stack = stackPush()) {
            StreamlineStructs.VulkanInfo vulkanInfo = StreamlineStructs.VulkanInfo.malloc(stack)
                    .set(device.address(), instance.address(), physicalDevice.address(),
                            computeQueueIndex, computeQueueFamily, graphicsQueueIndex, graphicsQueueFamily);
            // On failure it returns before any function is resolved, so every feature and
            // swapchain pointer stays 0.
            int result = JNI.callPI(vulkanInfo.address(), this.slSetVulkanInfo);
            if (result != 0) {
                fail("Streamline Vulkan setup failed (result=" + result + ")");
                return;
            }

            // Each lookup can return 0 on its own. A missing function does not fail configuration;
            // it only makes the matching support check false or turns the guarded wrapper into a
            // no-op.
            this.dlssGetOptimalSettings = loadFeatureFunction(stack, StreamlineStructs.FEATURE_DLSS,
                    "slDLSSGetOptimalSettings");
            this.dlssSetOptions = loadFeatureFunction(stack, StreamlineStructs.FEATURE_DLSS, "slDLSSSetOptions");
            this.dlssgSetOptions = loadFeatureFunction(stack, StreamlineStructs.FEATURE_DLSS_G, "slDLSSGSetOptions");
            this.dlssgGetState = loadFeatureFunction(stack, StreamlineStructs.FEATURE_DLSS_G, "slDLSSGGetState");
            this.reflexSetOptions = loadFeatureFunction(stack, StreamlineStructs.FEATURE_REFLEX, "slReflexSetOptions");
            this.reflexSleep = loadFeatureFunction(stack, StreamlineStructs.FEATURE_REFLEX, "slReflexSleep");
            this.pclSetMarker = loadFeatureFunction(stack, StreamlineStructs.FEATURE_PCL, "slPCLSetMarker");

            // configured is set only after this returns, so an exception here leaves configured
            // false and runtimeFailed true.
            initVulkanHooks(stack, device.address(), instance.address(), physicalDevice.address());
            this.configured = true;
        } catch (RuntimeException e) {
            fail("Streamline Vulkan setup failed: " + e.getMessage());
            Initializer.LOGGER.error("Failed to configure Streamline Vulkan integration", e);
        }
    }

    /**
     * Looks up the five swapchain functions through the library's vkGetDeviceProcAddr for this
     * device, using null-terminated UTF-8 names. It then probes DLSS and DLSS-G support for the
     * physical device.
     */
    private void initVulkanHooks(MemoryStack stack, long device, long instance, long physicalDevice) {
        this.vkCreateSwapchainKHR = JNI.callPPJ(
                device,
                memAddress(stack.UTF8("vkCreateSwapchainKHR")),
                this.vkGetDeviceProcAddr);
        this.vkDestroySwapchainKHR = JNI.callPPJ(
                device,
                memAddress(stack.UTF8("vkDestroySwapchainKHR")),
                this.vkGetDeviceProcAddr);
        this.vkGetSwapchainImagesKHR = JNI.callPPJ(
                device,
                memAddress(stack.UTF8("vkGetSwapchainImagesKHR")),
                this.vkGetDeviceProcAddr);
        this.vkAcquireNextImageKHR = JNI.callPPJ(
                device,
                memAddress(stack.UTF8("vkAcquireNextImageKHR")),
                this.vkGetDeviceProcAddr);
        this.vkQueuePresentKHR = JNI.callPPJ(
                device,
                memAddress(stack.UTF8("vkQueuePresentKHR")),
                this.vkGetDeviceProcAddr);

        try (MemoryStack inner = stackPush()) {
            StreamlineStructs.AdapterInfo adapterInfo = StreamlineStructs.AdapterInfo.malloc(inner)
                    .set(physicalDevice);
            // The raw results are stored: 0 means supported, and any other value stays readable
            // through the getters for diagnostics.
            this.dlssSupportResult = JNI.callPI(StreamlineStructs.FEATURE_DLSS, adapterInfo.address(), this.slIsFeatureSupported);
            this.dlssgSupportResult = JNI.callPI(StreamlineStructs.FEATURE_DLSS_G, adapterInfo.address(), this.slIsFeatureSupported);
        }

        // If either feature is supported and Reflex resolved, Reflex is set to off, so low latency
        // starts disabled until setReflexOptions is called; the native result is ignored.
        if ((this.dlssSupportResult == 0 || this.dlssgSupportResult == 0) && this.reflexSetOptions != 0L) {
            try (MemoryStack inner = stackPush()) {
                StreamlineStructs.ReflexOptions options = StreamlineStructs.ReflexOptions.malloc(inner)
                        .set(StreamlineStructs.REFLEX_MODE_OFF);
                JNI.callPI(options.address(), this.reflexSetOptions);
            }
        }
    }

    private Requirements queryRequirements(MemoryStack stack, int feature) {
        // init() prepares the structure before the native call fills it in.
        StreamlineStructs.FeatureRequirements requirements = StreamlineStructs.FeatureRequirements.malloc(stack).init();
        int result = JNI.callPI(feature, requirements.address(), this.slGetFeatureRequirements);
        if (result != 0) {
            return Requirements.empty();
        }
        if ((requirements.flags() & FEATURE_FLAG_VULKAN_SUPPORTED) == 0) {
            return Requirements.empty();
        }

        // decodeStringArray copies each native string into a Java list at once, so the returned
        // record holds no pointers into native memory.
        return new Requirements(
                decodeStringArray(requirements.instanceExtensions(), requirements.instanceExtensionCount()),
                decodeStringArray(requirements.deviceExtensions(), requirements.deviceExtensionCount()),
                decodeStringArray(requirements.feature12Names(), requirements.feature12Count()),
                decodeStringArray(requirements.feature13Names(), requirements.feature13Count()),
                requirements.extraGraphicsQueues(),
                requirements.extraComputeQueues(),
                requirements.extraOpticalFlowQueues()
        );
    }

    /**
     * Passes a one-slot pointer buffer for the native side to write into; returns 0 when the call
     * reports non-zero, otherwise the written address.
     */
    private long loadFeatureFunction(MemoryStack stack, int feature, String name) {
        PointerBuffer functionPointer = stack.mallocPointer(1);
        int result = JNI.callPPPI(
                feature,
                memAddress(stack.UTF8(name)),
                memAddress(functionPointer),
                this.slGetFeatureFunction);
        if (result != 0) {
            return 0L;
        }
        return functionPointer.get(0);
    }

    /**
     * A runtime failure overrides the flag, so a failed instance reports false even if slInit
     * succeeded.
     */
    public boolean isInitialized() {
        return this.initialized && !this.runtimeFailed;
    }

    public boolean isConfigured() {
        return this.configured && !this.runtimeFailed;
    }

    /**
     * True only when the adapter probe returned 0 and both DLSS functions resolved.
     */
    public boolean isDlssSupported() {
        return this.configured
                && this.dlssSupportResult == 0
                && this.dlssSetOptions != 0L
                && this.dlssGetOptimalSettings != 0L;
    }

    /**
     * Frame generation also needs every Reflex and PCL function, so any one of them missing makes
     * this false even when dlssgSupportResult is 0.
     */
    public boolean isDlssFrameGenerationSupported() {
        return this.configured
                && this.dlssgSupportResult == 0
                && this.dlssgSetOptions != 0L
                && this.dlssgGetState != 0L
                && this.reflexSetOptions != 0L
                && this.reflexSleep != 0L
                && this.pclSetMarker != 0L;
    }

    /**
     * Never returns less than 1. It returns 1 when unsupported, when the state query is non-zero
     * or throws, and otherwise max(1, reported): a reported 0 gives 1, and a reported 3 gives 3.
     * The query uses viewport handle 0 and a null dynamic-options pointer.
     */
    public int queryDlssFrameGenerationMaxGeneratedFrames() {
        if (!isDlssFrameGenerationSupported()) {
            return 1;
        }

        try (MemoryStack stack = stackPush()) {
            StreamlineStructs.ViewportHandle viewport = StreamlineStructs.ViewportHandle.malloc(stack)
                    .set(0);
            StreamlineStructs.DlssgState state = StreamlineStructs.DlssgState.malloc(stack).init();

            int result = getDlssFrameGenerationState(viewport.address(), state.address(), 0L);
            if (result != 0) {
                return 1;
            }

            return Math.max(1, state.numFramesToGenerateMax());
        } catch (RuntimeException e) {
            Initializer.LOGGER.debug("Failed to query DLSS frame generation max generated frames", e);
            return 1;
        }
    }

    public int getDlssSupportResult() {
        return this.dlssSupportResult;
    }

    public int getDlssFrameGenerationSupportResult() {
        return this.dlssgSupportResult;
    }

    /**
     * Gives the fail() reason after a runtime failure; otherwise the current static load message,
     * which is null after a successful load.
     */
    public String getUnavailableReason() {
        return this.runtimeFailed ? this.unavailableReason : loadState.message;
    }

    public Requirements getDlssRequirements() {
        return this.dlssRequirements;
    }

    public Requirements getDlssgRequirements() {
        return this.dlssgRequirements;
    }

    /**
     * These DLSS wrappers do not check their pointer, so call them only when isDlssSupported() is
     * true.
     */
    public int getOptimalSettings(long dlssOptions, long optimalSettings) {
        return JNI.callPPI(dlssOptions, optimalSettings, this.dlssGetOptimalSettings);
    }

    public int setDlssOptions(long viewport, long dlssOptions) {
        return JNI.callPPI(viewport, dlssOptions, this.dlssSetOptions);
    }

    /**
     * Returns -1 when the function did not resolve, without calling native code.
     */
    public int setDlssFrameGenerationOptions(long viewport, long dlssgOptions) {
        if (this.dlssgSetOptions == 0L) {
            return -1;
        }
        return JNI.callPPI(viewport, dlssgOptions, this.dlssgSetOptions);
    }

    public int getDlssFrameGenerationState(long viewport, long outState, long inoutDynamicOptions) {
        if (this.dlssgGetState == 0L) {
            return -1;
        }
        return JNI.callPPPI(viewport, outState, inoutDynamicOptions, this.dlssgGetState);
    }

    /**
     * slGetNewFrameToken, slSetTagForFrame and slSetConstants are required symbols, so these calls
     * always have a target.
     */
    public int getNewFrameToken(long outFrameToken, long frameIndex) {
        return JNI.callPPI(outFrameToken, frameIndex, this.slGetNewFrameToken);
    }

    public int setTagForFrame(long frameToken, long viewport, long tagsArray, int numTags, long commandBuffer) {
        return JNI.callPPPPI(frameToken, viewport, tagsArray, numTags, commandBuffer, this.slSetTagForFrame);
    }

    public int setConstants(long constants, long frameToken, long viewport) {
        return JNI.callPPPI(constants, frameToken, viewport, this.slSetConstants);
    }

    /**
     * Builds the input array in the current stack frame. With two tags it holds three entries
     * (viewport, tag 0, tag 1) and the count is 3. With a null or empty array only the viewport is
     * passed and the count is 1.
     */
    public int evaluateDlss(long frameToken, long viewport, long commandBuffer, long[] tagAddresses) {
        try (MemoryStack stack = stackPush()) {
            int tagCount = tagAddresses == null ? 0 : tagAddresses.length;
            // The viewport comes first, followed by any extra local inputs
            PointerBuffer resources = stack.mallocPointer(1 + tagCount);
            resources.put(0, viewport);
            for (int i = 0; i < tagCount; i++) {
                resources.put(i + 1, tagAddresses[i]);
            }

            return JNI.callPPPPI(
                    StreamlineStructs.FEATURE_DLSS,
                    frameToken,
                    memAddress(resources),
                    1 + tagCount,
                    commandBuffer,
                    this.slEvaluateFeature);
        }
    }

    /**
     * No-op when Reflex did not resolve or the instance failed; the native result is ignored.
     */
    public void setReflexOptions(boolean lowLatencyEnabled) {
        if (this.reflexSetOptions == 0L || this.runtimeFailed) {
            return;
        }

        try (MemoryStack stack = stackPush()) {
            StreamlineStructs.ReflexOptions options = StreamlineStructs.ReflexOptions.malloc(stack)
                    .set(lowLatencyEnabled ? StreamlineStructs.REFLEX_MODE_LOW_LATENCY : StreamlineStructs.REFLEX_MODE_OFF);
            JNI.callPI(options.address(), this.reflexSetOptions);
        }
    }

    /**
     * A zero token address is treated as no frame and skipped.
     */
    public void reflexSleep(long frameTokenAddress) {
        if (this.reflexSleep == 0L || frameTokenAddress == 0L || this.runtimeFailed) {
            return;
        }
        JNI.callPI(frameTokenAddress, this.reflexSleep);
    }

    public void markSimulationStart(long frameTokenAddress) {
        setPclMarker(StreamlineStructs.PCL_MARKER_SIMULATION_START, frameTokenAddress);
    }

    public void markSimulationEnd(long frameTokenAddress) {
        setPclMarker(StreamlineStructs.PCL_MARKER_SIMULATION_END, frameTokenAddress);
    }

    public void markRenderSubmitStart(long frameTokenAddress) {
        setPclMarker(StreamlineStructs.PCL_MARKER_RENDER_SUBMIT_START, frameTokenAddress);
    }

    public void markRenderSubmitEnd(long frameTokenAddress) {
        setPclMarker(StreamlineStructs.PCL_MARKER_RENDER_SUBMIT_END, frameTokenAddress);
    }

    public void markPresentStart(long frameTokenAddress) {
        setPclMarker(StreamlineStructs.PCL_MARKER_PRESENT_START, frameTokenAddress);
    }

    public void markPresentEnd(long frameTokenAddress) {
        setPclMarker(StreamlineStructs.PCL_MARKER_PRESENT_END, frameTokenAddress);
    }

    /**
     * Shared guard for every mark* method: it skips when PCL did not resolve, when the token
     * address is 0, or after a failure.
     */
    public void setPclMarker(int marker, long frameTokenAddress) {
        if (this.pclSetMarker == 0L || frameTokenAddress == 0L || this.runtimeFailed) {
            return;
        }
        JNI.callPI(marker, frameTokenAddress, this.pclSetMarker);
    }

    /**
     * When the merged 1.2 feature names include descriptorIndexing, timelineSemaphore or
     * bufferDeviceAddress, one VkPhysicalDeviceVulkan12Features is prepended to the pNext chain;
     * other names are ignored. For example, ["timelineSemaphore", "foo"] gives a struct with only
     * timelineSemaphore set, whose pNext is the old head, and its address is returned. It is
     * allocated on the caller's stack, so the chain must be used before that frame is popped. With
     * no recognized name, the input head comes back unchanged.
     */
    public long patchRequiredDeviceFeatures(long currentFeatureChainHead, MemoryStack stack) {
        long head = currentFeatureChainHead;

        if (!this.dlssRequirements.feature12Names().isEmpty() || !this.dlssgRequirements.feature12Names().isEmpty()) {
            VkPhysicalDeviceVulkan12Features features12 = VkPhysicalDeviceVulkan12Features.calloc(stack);
            features12.sType$Default();

            boolean hasAny = false;
            for (String feature : mergedFeature12Names()) {
                switch (feature) {
                    case "descriptorIndexing" -> {
                        features12.descriptorIndexing(true);
                        hasAny = true;
                    }
                    case "timelineSemaphore" -> {
                        features12.timelineSemaphore(true);
                        hasAny = true;
                    }
                    case "bufferDeviceAddress" -> {
                        features12.bufferDeviceAddress(true);
                        hasAny = true;
                    }
                    default -> {
                    }
                }
            }

            if (hasAny) {
                features12.pNext(head);
                head = features12.address();
            }
        }

        return head;
    }

    /**
     * Union in insertion order: DLSS entries first, then DLSS-G entries not already present;
     * duplicates appear once.
     */
    public Set<String> mergedRequiredInstanceExtensions() {
        LinkedHashSet<String> result = new LinkedHashSet<>(this.dlssRequirements.instanceExtensions());
        result.addAll(this.dlssgRequirements.instanceExtensions());
        return result;
    }

    public Set<String> mergedRequiredDeviceExtensions() {
        LinkedHashSet<String> result = new LinkedHashSet<>(this.dlssRequirements.deviceExtensions());
        result.addAll(this.dlssgRequirements.deviceExtensions());
        return result;
    }

    /**
     * Takes the larger count, not the sum: DLSS needing 1 and DLSS-G needing 2 gives 2.
     */
    public int extraComputeQueuesRequired() {
        return Math.max(this.dlssRequirements.extraComputeQueues(), this.dlssgRequirements.extraComputeQueues());
    }

    public int extraGraphicsQueuesRequired() {
        return Math.max(this.dlssRequirements.extraGraphicsQueues(), this.dlssgRequirements.extraGraphicsQueues());
    }

    private Set<String> mergedFeature12Names() {
        LinkedHashSet<String> names = new LinkedHashSet<>(this.dlssRequirements.feature12Names());
        names.addAll(this.dlssgRequirements.feature12Names());
        return names;
    }

    /**
     * Integer.MIN_VALUE is the sentinel for an unresolved entry point, for example before
     * configureVulkan has run.
     */
    public int vkCreateSwapchainKHR(VkDevice device, long createInfo, long allocator, long outSwapchain) {
        if (this.vkCreateSwapchainKHR == 0L) {
            return Integer.MIN_VALUE;
        }
        return JNI.callPPPPI(device.address(), createInfo, allocator, outSwapchain, this.vkCreateSwapchainKHR);
    }

    /**
     * Does nothing when the entry point did not resolve.
     */
    public void vkDestroySwapchainKHR(VkDevice device, long swapchain, long allocator) {
        if (this.vkDestroySwapchainKHR == 0L) {
            return;
        }
        JNI.callPJPV(device.address(), swapchain, allocator, this.vkDestroySwapchainKHR);
    }

    public int vkGetSwapchainImagesKHR(VkDevice device, long swapchain, long swapchainImageCount, long swapchainImages) {
        if (this.vkGetSwapchainImagesKHR == 0L) {
            return Integer.MIN_VALUE;
        }
        return JNI.callPJPPI(device.address(), swapchain, swapchainImageCount, swapchainImages,
                this.vkGetSwapchainImagesKHR);
    }

    public int vkAcquireNextImageKHR(VkDevice device, long swapchain, long timeout, long semaphore, long fence,
            long outSwapchainIndex) {
        if (this.vkAcquireNextImageKHR == 0L) {
            return Integer.MIN_VALUE;
        }
        return JNI.callPJJJJPI(device.address(), swapchain, timeout, semaphore, fence, outSwapchainIndex,
                this.vkAcquireNextImageKHR);
    }

    public int vkQueuePresentKHR(long queue, long presentInfo) {
        if (this.vkQueuePresentKHR == 0L) {
            return Integer.MIN_VALUE;
        }
        return JNI.callPPI(queue, presentInfo, this.vkQueuePresentKHR);
    }

    /**
     * Frees the native library, after which no method of this instance may be called. slShutdown
     * runs only after a successful initialize, even when a later step failed.
     */
    @Override
    public synchronized void close() {
        if (this.initialized) {
            JNI.callI(this.slShutdown);
        }
        this.library.free();
    }

    /**
     * Calls slShutdown but keeps the library loaded. Clearing initialized means close() will not
     * call slShutdown a second time, and a later initialize() runs slInit again; configured stays
     * as it was.
     */
    public synchronized void shutdown() {
        if (!this.initialized) {
            return;
        }
        JNI.callI(this.slShutdown);
        this.initialized = false;
    }

    /**
     * A zero address means the symbol is absent; the exception aborts construction, and load()
     * tries the next candidate.
     */
    private static long requireFunction(SharedLibrary library, String name) {
        long address = library.getFunctionAddress(name);
        if (address == 0L) {
            throw new IllegalStateException("Missing required Streamline symbol: " + name);
        }
        return address;
    }

    /**
     * A null pointer or a count of 0 or less gives an empty immutable list. Otherwise it reads
     * count null-terminated UTF-8 strings and returns an unmodifiable copy.
     */
    private static List<String> decodeStringArray(long pointerArray, int count) {
        if (pointerArray == 0L || count <= 0) {
            return List.of();
        }
        PointerBuffer pointers = PointerBuffer.create(pointerArray, count);
        ArrayList<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(pointers.getStringUTF8(i));
        }
        return List.copyOf(result);
    }

    /**
     * Records the first cause of unavailability that getUnavailableReason reports, and logs it.
     */
    private void fail(String reason) {
        this.runtimeFailed = true;
        this.unavailableReason = reason;
        Initializer.LOGGER.info("DLSS backend unavailable: {}", reason);
    }

    /**
     * Checks run in order: disable switch, platform, then file candidates in insertion order,
     * where the first that loads and finds every symbol wins, then default names. Failures are
     * collected, and the returned message is the last one, which comes from the default-name
     * attempt.
     */
    private static LoadState load() {
        if (isExplicitlyDisabled()) {
            return new LoadState(null, "DLSS disabled by configuration");
        }

        if (!Platform.isWindows() && !Platform.isX11() && !Platform.isWayLand()) {
            return new LoadState(null, "Streamline is not supported on this platform");
        }

        ArrayList<String> errors = new ArrayList<>();

        LinkedHashSet<LoadCandidate> candidates = new LinkedHashSet<>();
        candidates.addAll(absoluteCandidatePaths());

        for (LoadCandidate candidate : candidates) {
            SharedLibrary library = null;
            try {
                Initializer.LOGGER.info("Attempting to load Streamline from {}", candidate.libraryPath());
                // If the constructor throws on a missing symbol, the catch frees this library
                // before the next candidate is tried.
                library = Library.loadNative(StreamlineNative.class, MODULE_NAME, candidate.libraryPath().toString());
                return new LoadState(new StreamlineNative(library, candidate.pluginDirectory()), null);
            } catch (Throwable t) {
                if (library != null) {
                    library.free();
                }
                errors.add(candidate.libraryPath() + ": " + t.getMessage());
            }
        }

        SharedLibrary library = null;
        try {
            Initializer.LOGGER.info("Attempting to load Streamline from default library names");
            library = Library.loadNative(StreamlineNative.class, MODULE_NAME, null,
                    defaultLibraryNames());
            return new LoadState(new StreamlineNative(library, null), null);
        } catch (Throwable t) {
            if (library != null) {
                library.free();
            }
            errors.add(t.getMessage());
        }

        String message = errors.isEmpty() ? "Streamline library could not be loaded" : errors.get(errors.size() - 1);
        return new LoadState(null, message);
    }

    /**
     * Order is override, installer path, working directory, then code-source directory. The
     * LinkedHashSet drops a file reached twice by equal paths, so each candidate is tried once.
     */
    private static List<LoadCandidate> absoluteCandidatePaths() {
        LinkedHashSet<LoadCandidate> candidates = new LinkedHashSet<>();

        String explicitPath = System.getProperty(OVERRIDE_PROPERTY);
        if (explicitPath == null || explicitPath.isBlank()) {
            explicitPath = System.getenv(OVERRIDE_ENV);
        }
        if (explicitPath != null && !explicitPath.isBlank()) {
            addCandidate(candidates, Path.of(explicitPath).toAbsolutePath().normalize());
        }

        Path installedManagedPath = DlssRuntimeInstaller.findInstalledInterposerPath();
        if (installedManagedPath != null) {
            addCandidate(candidates, installedManagedPath);
        }

        // Path.of("") resolves to the process working directory.
        Path cwd = Path.of("").toAbsolutePath().normalize();
        if (Platform.isWindows()) {
            addCandidate(candidates, cwd.resolve("sl.interposer.dll"));
            addCandidate(candidates, cwd.resolve("bin").resolve("sl.interposer.dll"));
        } else {
            addCandidate(candidates, cwd.resolve("libsl.interposer.so"));
            addCandidate(candidates, cwd.resolve("sl.interposer.so"));
            addCandidate(candidates, cwd.resolve("bin").resolve("libsl.interposer.so"));
        }

        addCodeSourceCandidates(candidates);
        return List.copyOf(candidates);
    }

    /**
     * On non-Windows platforms both the bare and the lib-prefixed names are tried.
     */
    private static String[] defaultLibraryNames() {
        if (Platform.isWindows()) {
            return new String[] { "sl.interposer" };
        }
        return new String[] { "sl.interposer", "libsl.interposer" };
    }

    /**
     * Only existing regular files are added; the plugin directory is the file's parent directory.
     */
    private static void addCandidate(LinkedHashSet<LoadCandidate> candidates, Path path) {
        if (!Files.isRegularFile(path)) {
            return;
        }
        candidates.add(new LoadCandidate(path, path.getParent()));
    }

    /**
     * A jar location uses its parent directory as the base, and a class directory is used as is.
     * On Windows the base's parent is searched too. A location that cannot be turned into a path
     * adds no candidates.
     */
    private static void addCodeSourceCandidates(LinkedHashSet<LoadCandidate> candidates) {
        try {
            CodeSource codeSource = StreamlineNative.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return;
            }

            Path location = Path.of(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
            Path baseDir = Files.isDirectory(location) ? location : location.getParent();
            if (baseDir == null) {
                return;
            }

            if (Platform.isWindows()) {
                addCandidate(candidates, baseDir.resolve("sl.interposer.dll"));
                addCandidate(candidates, baseDir.resolve("bin").resolve("sl.interposer.dll"));
                Path parent = baseDir.getParent();
                if (parent != null) {
                    addCandidate(candidates, parent.resolve("sl.interposer.dll"));
                    addCandidate(candidates, parent.resolve("bin").resolve("sl.interposer.dll"));
                }
            } else {
                addCandidate(candidates, baseDir.resolve("libsl.interposer.so"));
                addCandidate(candidates, baseDir.resolve("sl.interposer.so"));
                addCandidate(candidates, baseDir.resolve("bin").resolve("libsl.interposer.so"));
            }
        } catch (URISyntaxException | FileSystemNotFoundException ignored) {
        }
    }

    /**
     * Prefers run/sl-logs when a run directory exists under the working directory, otherwise
     * sl-logs directly under it; initialize() creates the directory.
     */
    private static Path resolveStreamlineLogDirectory() {
        Path cwd = Path.of("").toAbsolutePath().normalize();
        Path runDir = cwd.resolve("run");
        if (Files.isDirectory(runDir)) {
            return runDir.resolve("sl-logs");
        }
        return cwd.resolve("sl-logs");
    }

    /**
     * A successful load has a non-null instance and a null message; a failed one has a null
     * instance and the reason.
     */
    private record LoadState(StreamlineNative instance, String message) {
    }

    private record LoadCandidate(Path libraryPath, Path pluginDirectory) {
    }

    /**
     * Lists built here come from List.of or List.copyOf and are unmodifiable; the extra queue
     * counts are copied from the native requirements structure.
     */
    public record Requirements(
            List<String> instanceExtensions,
            List<String> deviceExtensions,
            List<String> feature12Names,
            List<String> feature13Names,
            int extraGraphicsQueues,
            int extraComputeQueues,
            int extraOpticalFlowQueues
    ) {
        static Requirements empty() {
            return new Requirements(List.of(), List.of(), List.of(), List.of(), 0, 0, 0);
        }

        Set<String> mergedInstanceExtensions() {
            return new LinkedHashSet<>(this.instanceExtensions);
        }

        Set<String> mergedDeviceExtensions() {
            return new LinkedHashSet<>(this.deviceExtensions);
        }
    }

    /**
     * Same precedence as the override path: a null or blank property falls through to the
     * environment variable, and only "true" in any case counts.
     */
    private static boolean isExplicitlyDisabled() {
        String property = System.getProperty(DISABLE_PROPERTY);
        if (property == null || property.isBlank()) {
            property = System.getenv(DISABLE_ENV);
        }
        return property != null && property.equalsIgnoreCase("true");
    }
}
