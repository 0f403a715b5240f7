/*
 * Finds and loads a native XeSS upscaling library, resolves its entry points, and wraps each one
 * in a synchronized method that calls it through LWJGL's JNI helpers, with arguments allocated on
 * the memory stack. Loading runs once during class initialization and again on reload(). The
 * result is kept in a volatile LoadState holding either the bridge or a failure message. During
 * Vulkan setup, callers query instance extensions, query device extensions and patch the feature
 * chain, and isBootstrapConfigured() reports whether the latest attempt of each succeeded. After
 * that a context is created, initialized, sized, executed and destroyed. Native failures are
 * logged and stored as the unavailable reason; they are not thrown.
 */
package net.calnotix.vulkan.upscaling.xess;

import java.net.URISyntaxException;
import java.nio.IntBuffer;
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
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.vulkan.VK;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkPhysicalDevice;

/**
 * Each instance owns one SharedLibrary and the function addresses read from it. Every instance
 * method is synchronized on the instance, so the readiness flags, the caches and the reason string
 * change together.
 */
public final class XessNative implements AutoCloseable {
    private static final String MODULE_NAME = "calnotix";
    /**
     * load() reads the system property first. The environment variable is consulted only when the
     * property is null or blank.
     */
    private static final String OVERRIDE_PROPERTY = "calnotix.xess.library";
    private static final String OVERRIDE_ENV = "CALNOTIX_XESS_LIBRARY";

    /**
     * Volatile, so that get() and isLoadable() can read the state that reload() swapped in without
     * taking the class lock.
     */
    private static volatile LoadState loadState = load();

    private final SharedLibrary library;

    /**
     * These two addresses are optional and are 0 when the symbol is absent. The constructor
     * requires at least one of them to be non-zero.
     */
    private final long xessGetInputResolution;
    private final long xessGetOptimalInputResolution;
    private final long xessVKGetRequiredInstanceExtensions;
    private final long xessVKGetRequiredDeviceExtensions;
    private final long xessVKGetRequiredDeviceFeatures;
    private final long xessVKCreateContext;
    private final long xessVKInit;
    private final long xessVKExecute;
    private final long xessSetVelocityScale;
    private final long xessDestroyContext;

    /**
     * Filled only by successful queries. A failed query leaves the cache as it was and returns an
     * empty set instead.
     */
    private Set<String> cachedInstanceExtensions;
    private Set<String> cachedDeviceExtensions;
    /**
     * These three flags record whether the latest attempt of each bootstrap step succeeded.
     * isBootstrapConfigured() needs all three to be true.
     */
    private boolean instanceRequirementsReady;
    private boolean deviceExtensionsReady;
    private boolean deviceFeaturesReady;
    private boolean initialized;
    private boolean unsupportedDevice;
    /**
     * The most recent failure text. initContext() and reportInitialized() clear it on success.
     */
    private String unavailableReason;

    /**
     * Throws IllegalStateException when any required symbol is missing. load() catches that, frees
     * the library and moves on to the next candidate.
     */
    private XessNative(SharedLibrary library) {
        this.library = library;
        this.xessGetInputResolution = optionalFunction(library, "xessGetInputResolution");
        this.xessGetOptimalInputResolution = optionalFunction(library, "xessGetOptimalInputResolution");
        this.xessVKGetRequiredInstanceExtensions = requireFunction(library, "xessVKGetRequiredInstanceExtensions");
        this.xessVKGetRequiredDeviceExtensions = requireFunction(library, "xessVKGetRequiredDeviceExtensions");
        this.xessVKGetRequiredDeviceFeatures = requireFunction(library, "xessVKGetRequiredDeviceFeatures");
        this.xessVKCreateContext = requireFunction(library, "xessVKCreateContext");
        this.xessVKInit = requireFunction(library, "xessVKInit");
        this.xessVKExecute = requireFunction(library, "xessVKExecute");
        this.xessSetVelocityScale = requireFunction(library, "xessSetVelocityScale");
        this.xessDestroyContext = requireFunction(library, "xessDestroyContext");

        // queryOptimalInputResolution() chooses between these two functions, so a library that has
        // neither cannot size its input.
        if (this.xessGetInputResolution == 0L && this.xessGetOptimalInputResolution == 0L) {
            throw new IllegalStateException("Missing XeSS input-resolution query symbol");
        }
    }

    /**
     * Returns null when no candidate could be loaded. In that case getLoadFailureReason() explains
     * why.
     */
    public static XessNative get() {
        return loadState.instance;
    }

    public static boolean isLoadable() {
        return loadState.instance != null;
    }

    public static String getLoadFailureReason() {
        return loadState.message;
    }

    /**
     * Frees the previous library before loading again, so any XessNative reference obtained
     * earlier must not be used afterwards; callers should fetch get() again. A failure while
     * closing is logged and does not stop the reload.
     */
    public static synchronized void reload() {
        LoadState previousState = loadState;

        if (previousState.instance != null) {
            try {
                previousState.instance.close();
            } catch (Throwable throwable) {
                Initializer.LOGGER.warn("Failed to close previous XeSS instance during reload", throwable);
            }
        }

        loadState = load();
    }

    /**
     * The result is cached only on success, so a failed query is retried on the next call. The
     * native function receives the addresses of a count, an out-pointer to a string array, and an
     * int preset to the highest instance version LWJGL reports as supported.
     */
    public synchronized Set<String> requiredInstanceExtensions() {
        if (this.cachedInstanceExtensions != null) {
            return this.cachedInstanceExtensions;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.ints(0);
            PointerBuffer extensions = stack.mallocPointer(1);
            IntBuffer minVersion = stack.ints(VK.getInstanceVersionSupported());
            int result = JNI.invokePPPI(
                    MemoryUtil.memAddress(count),
                    MemoryUtil.memAddress(extensions),
                    MemoryUtil.memAddress(minVersion),
                    this.xessVKGetRequiredInstanceExtensions
            );

            if (!isSuccess(result)) {
                this.instanceRequirementsReady = false;
                this.unavailableReason = "Failed to query XeSS Vulkan instance extensions (result=%d)".formatted(result);
                Initializer.LOGGER.warn(this.unavailableReason);
                return Set.of();
            }

            this.instanceRequirementsReady = true;
            // The native string array is copied into Java strings right away, so the cached set
            // does not depend on native memory staying valid.
            this.cachedInstanceExtensions = decodeStringArray(extensions.get(0), count.get(0));
            return this.cachedInstanceExtensions;
        } catch (RuntimeException exception) {
            this.instanceRequirementsReady = false;
            this.unavailableReason = "Failed to query XeSS Vulkan instance extensions: " + exception.getMessage();
            Initializer.LOGGER.warn(this.unavailableReason, exception);
            return Set.of();
        }
    }

    /**
     * Unlike the instance query, this one has no cache check. Every call goes to the native
     * function and, on success, overwrites cachedDeviceExtensions.
     */
    public synchronized Set<String> requiredDeviceExtensions(VkInstance instance, VkPhysicalDevice physicalDevice) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.ints(0);
            PointerBuffer extensions = stack.mallocPointer(1);
            int result = JNI.invokePPPPI(
                    instance.address(),
                    physicalDevice.address(),
                    MemoryUtil.memAddress(count),
                    MemoryUtil.memAddress(extensions),
                    this.xessVKGetRequiredDeviceExtensions
            );

            if (!isSuccess(result)) {
                this.deviceExtensionsReady = false;
                this.unavailableReason = "Failed to query XeSS Vulkan device extensions (result=%d)".formatted(result);
                Initializer.LOGGER.warn(this.unavailableReason);
                return Set.of();
            }

            this.deviceExtensionsReady = true;
            this.cachedDeviceExtensions = decodeStringArray(extensions.get(0), count.get(0));
            return this.cachedDeviceExtensions;
        } catch (RuntimeException exception) {
            this.deviceExtensionsReady = false;
            this.unavailableReason = "Failed to query XeSS Vulkan device extensions: " + exception.getMessage();
            Initializer.LOGGER.warn(this.unavailableReason, exception);
            return Set.of();
        }
    }

    /**
     * The current head of the feature chain is written into a one-slot pointer buffer taken from
     * the caller's stack, so it stays valid until the caller pops that frame. The native function
     * gets the slot's address and may replace the head. A zero head skips the native call and
     * marks the features step as not ready.
     */
    public synchronized long patchRequiredDeviceFeatures(
            VkInstance instance,
            VkPhysicalDevice physicalDevice,
            long currentFeatureChainHead,
            MemoryStack stack
    ) {
        if (currentFeatureChainHead == 0L) {
            this.deviceFeaturesReady = false;
            return currentFeatureChainHead;
        }

        PointerBuffer featureChain = stack.pointers(currentFeatureChainHead);
        try {
            int result = JNI.invokePPPI(
                    instance.address(),
                    physicalDevice.address(),
                    MemoryUtil.memAddress(featureChain),
                    this.xessVKGetRequiredDeviceFeatures
            );

            if (!isSuccess(result)) {
                this.deviceFeaturesReady = false;
                this.unavailableReason = "Failed to patch XeSS Vulkan device features (result=%d)".formatted(result);
                Initializer.LOGGER.warn(this.unavailableReason);
                return currentFeatureChainHead;
            }

            this.deviceFeaturesReady = true;
            long patchedHead = featureChain.get(0);
            // A zero pointer written back by the native function is treated as "no change", so the
            // caller never loses its existing chain.
            return patchedHead != 0L ? patchedHead : currentFeatureChainHead;
        } catch (RuntimeException exception) {
            this.deviceFeaturesReady = false;
            this.unavailableReason = "Failed to patch XeSS Vulkan device features: " + exception.getMessage();
            Initializer.LOGGER.warn(this.unavailableReason, exception);
            return currentFeatureChainHead;
        }
    }

    /**
     * Becomes true only after the instance query, the device query and the feature patch have each
     * succeeded on their latest attempt.
     */
    public synchronized boolean isBootstrapConfigured() {
        return this.instanceRequirementsReady && this.deviceExtensionsReady && this.deviceFeaturesReady;
    }

    public synchronized boolean isUnsupportedDevice() {
        return this.unsupportedDevice;
    }

    public synchronized boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Falls back to the load message, which is null when loading succeeded and no failure has been
     * recorded since.
     */
    public synchronized String getUnavailableReason() {
        if (this.unavailableReason != null && !this.unavailableReason.isBlank()) {
            return this.unavailableReason;
        }

        return loadState.message;
    }

    /**
     * Returns 0 for every kind of failure, so callers must check the handle. The
     * unsupported-device and unsupported-driver codes are tested before isSuccess(), so they set
     * the unsupportedDevice flag and are logged at info level rather than reported as generic
     * failures.
     */
    public synchronized long createContext(VkInstance instance, VkPhysicalDevice physicalDevice, VkDevice device) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer contextHandle = stack.mallocPointer(1);
            int result = JNI.invokePPPPI(
                    instance.address(),
                    physicalDevice.address(),
                    device.address(),
                    MemoryUtil.memAddress(contextHandle),
                    this.xessVKCreateContext
            );

            if (result == XessStructs.RESULT_ERROR_UNSUPPORTED_DEVICE || result == XessStructs.RESULT_ERROR_UNSUPPORTED_DRIVER) {
                this.unsupportedDevice = true;
                this.unavailableReason = "XeSS is unsupported on the current Vulkan device/driver (result=%d)".formatted(result);
                Initializer.LOGGER.info(this.unavailableReason);
                return 0L;
            }

            if (!isSuccess(result)) {
                this.unavailableReason = "Failed to create XeSS context (result=%d)".formatted(result);
                Initializer.LOGGER.warn(this.unavailableReason);
                return 0L;
            }

            return contextHandle.get(0);
        } catch (RuntimeException exception) {
            this.unavailableReason = "Failed to create XeSS context: " + exception.getMessage();
            Initializer.LOGGER.warn(this.unavailableReason, exception);
            return 0L;
        }
    }

    /**
     * The init parameters live on a stack frame that is popped when this method returns. On
     * success the instance is marked initialized and any earlier failure reason is cleared.
     */
    public synchronized boolean initContext(long contextHandle, int outputWidth, int outputHeight, int qualitySetting, int initFlags) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            XessStructs.InitParams initParams = XessStructs.InitParams.malloc(stack).set(outputWidth, outputHeight, qualitySetting, initFlags);
            int result = JNI.invokePPI(contextHandle, initParams.address(), this.xessVKInit);
            if (!isSuccess(result)) {
                this.unavailableReason = "Failed to initialize XeSS context (result=%d)".formatted(result);
                Initializer.LOGGER.warn(this.unavailableReason);
                return false;
            }

            this.initialized = true;
            this.unavailableReason = null;
            return true;
        } catch (RuntimeException exception) {
            this.unavailableReason = "Failed to initialize XeSS context: " + exception.getMessage();
            Initializer.LOGGER.warn(this.unavailableReason, exception);
            return false;
        }
    }

    /**
     * Prefers the optimal-resolution query when that symbol exists. Any failure returns the output
     * size unchanged, which means rendering without upscaling. Each dimension is clamped to at
     * least 1; for example, a reported 0×720 becomes 1×720.
     */
    public synchronized Resolution queryOptimalInputResolution(long contextHandle, int outputWidth, int outputHeight, int qualitySetting) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            XessStructs.Extent2D outputResolution = XessStructs.Extent2D.malloc(stack).set(outputWidth, outputHeight);
            XessStructs.Extent2D inputResolution = XessStructs.Extent2D.malloc(stack);

            int result;
            if (this.xessGetOptimalInputResolution != 0L) {
                XessStructs.Extent2D minInputResolution = XessStructs.Extent2D.malloc(stack);
                XessStructs.Extent2D maxInputResolution = XessStructs.Extent2D.malloc(stack);
                result = JNI.invokePPPPPI(
                        contextHandle,
                        outputResolution.address(),
                        qualitySetting,
                        inputResolution.address(),
                        minInputResolution.address(),
                        maxInputResolution.address(),
                        this.xessGetOptimalInputResolution
                );
            } else {
                result = JNI.invokePPPI(
                        contextHandle,
                        outputResolution.address(),
                        qualitySetting,
                        inputResolution.address(),
                        this.xessGetInputResolution
                );
            }

            if (!isSuccess(result)) {
                // Falling back to the output resolution keeps the render size valid even when the
                // query fails.
                return new Resolution(outputWidth, outputHeight);
            }

            return new Resolution(Math.max(1, inputResolution.x()), Math.max(1, inputResolution.y()));
        } catch (RuntimeException exception) {
            Initializer.LOGGER.warn("Failed to query XeSS optimal input resolution", exception);
            return new Resolution(outputWidth, outputHeight);
        }
    }

    /**
     * Returns the raw native result code without logging or catching exceptions, so the caller
     * must check it, for example with the same non-negative-means-success rule.
     */
    public synchronized int setVelocityScale(long contextHandle, float scaleX, float scaleY) {
        return JNI.callPI(contextHandle, scaleX, scaleY, this.xessSetVelocityScale);
    }

    /**
     * executeParamsAddress must point to parameter memory the caller has prepared and keeps alive
     * for the duration of the call. The raw result code is returned unchecked.
     */
    public synchronized int execute(long contextHandle, VkCommandBuffer commandBuffer, long executeParamsAddress) {
        return JNI.invokePPPI(
                contextHandle,
                commandBuffer.address(),
                executeParamsAddress,
                this.xessVKExecute
        );
    }

    /**
     * A zero handle, such as the value createContext() returns on failure, is ignored, so this
     * method can be called unconditionally during cleanup.
     */
    public synchronized void destroyContext(long contextHandle) {
        if (contextHandle == 0L) {
            return;
        }

        JNI.invokePI(contextHandle, this.xessDestroyContext);
        this.initialized = false;
    }

    /**
     * Lets code outside this class record a device rejection that it detected itself. The effect
     * matches an unsupported result from createContext().
     */
    public synchronized void reportUnsupportedDevice(String reason) {
        this.unsupportedDevice = true;
        this.unavailableReason = reason;
    }

    public synchronized void reportRuntimeFailure(String reason) {
        this.unavailableReason = reason;
    }

    /**
     * Mirrors what a successful initContext() does, for callers that completed initialization some
     * other way.
     */
    public synchronized void reportInitialized() {
        this.initialized = true;
        this.unavailableReason = null;
    }

    /**
     * Only clears the initialized flag. No native context is destroyed and the library stays
     * loaded.
     */
    public synchronized void shutdown() {
        this.initialized = false;
    }

    /**
     * After the library is freed, every stored function address is invalid, so no method on this
     * instance may be called again.
     */
    @Override
    public synchronized void close() {
        this.library.free();
    }

    /**
     * A null address or a count of zero or less yields an empty set. The LinkedHashSet drops
     * duplicates, so an array of three names with one repeated yields two entries. Set.copyOf then
     * makes the result unmodifiable.
     */
    private static Set<String> decodeStringArray(long address, int count) {
        if (address == MemoryUtil.NULL || count <= 0) {
            return Set.of();
        }

        PointerBuffer buffer = PointerBuffer.create(address, count);
        LinkedHashSet<String> values = new LinkedHashSet<>(count);
        for (int i = 0; i < count; i++) {
            values.add(buffer.getStringUTF8(i));
        }

        return Set.copyOf(values);
    }

    private static long requireFunction(SharedLibrary library, String functionName) {
        long address = library.getFunctionAddress(functionName);
        if (address == MemoryUtil.NULL) {
            throw new IllegalStateException("Missing required XeSS symbol: " + functionName);
        }

        return address;
    }

    private static long optionalFunction(SharedLibrary library, String functionName) {
        return library.getFunctionAddress(functionName);
    }

    /**
     * Any non-negative code counts as success, so positive informational codes pass as well.
     */
    private static boolean isSuccess(int result) {
        return result >= 0;
    }

    /**
     * Unsupported platforms return immediately. Otherwise each existing candidate file is tried in
     * order, and the first one whose library loads and whose constructor finds every required
     * symbol wins. Only after all of them fail does the system library search path get a try.
     */
    private static LoadState load() {
        if (!Platform.isWindows() && !Platform.isX11() && !Platform.isWayLand()) {
            return new LoadState(null, "XeSS is not supported on this platform");
        }

        ArrayList<String> errors = new ArrayList<>();
        // The set removes paths that were produced more than once while keeping the order of first
        // appearance.
        LinkedHashSet<Path> candidates = new LinkedHashSet<>(absoluteCandidatePaths());

        for (Path candidatePath : candidates) {
            SharedLibrary library = null;
            try {
                library = Library.loadNative(XessNative.class, MODULE_NAME, candidatePath.toString());
                XessNative nativeBridge = new XessNative(library);
                Initializer.LOGGER.info("Loaded XeSS runtime from {}", candidatePath);
                return new LoadState(nativeBridge, null);
            } catch (Throwable throwable) {
                // The library can be non-null here when loading worked but the constructor
                // rejected its symbols, so it is freed before the next candidate is tried.
                if (library != null) {
                    library.free();
                }
                errors.add(candidatePath + ": " + throwable.getMessage());
            }
        }

        // The name-based search uses defaultLibraryNames(), which carry no file extension, and
        // leaves the platform search path to resolve them.
        SharedLibrary library = null;
        try {
            library = Library.loadNative(XessNative.class, MODULE_NAME, null, defaultLibraryNames());
            XessNative nativeBridge = new XessNative(library);
            Initializer.LOGGER.info("Loaded XeSS runtime from the system library search path");
            return new LoadState(nativeBridge, null);
        } catch (Throwable throwable) {
            if (library != null) {
                library.free();
            }
            errors.add(throwable.getMessage());
            // errors is never empty at this point, because the system-search failure was just
            // added, so the message is always that last failure.
            String message = errors.isEmpty() ? "XeSS runtime could not be loaded" : errors.get(errors.size() - 1);
            return new LoadState(null, message);
        }
    }

    /**
     * Candidate order is: the override path, the installed runtime, the working directory with its
     * bin and xess subdirectories, and then the locations next to the code source. Only paths that
     * are existing regular files are returned.
     */
    private static List<Path> absoluteCandidatePaths() {
        LinkedHashSet<Path> candidates = new LinkedHashSet<>();

        String override = System.getProperty(OVERRIDE_PROPERTY);
        if (override == null || override.isBlank()) {
            override = System.getenv(OVERRIDE_ENV);
        }

        if (override != null && !override.isBlank()) {
            candidates.add(Path.of(override).toAbsolutePath().normalize());
        }

        Path managedRuntime = XessRuntimeInstaller.findInstalledLibraryPath();
        if (managedRuntime != null) {
            candidates.add(managedRuntime);
        }

        // Path.of("") made absolute resolves to the process's working directory.
        Path cwd = Path.of("").toAbsolutePath().normalize();
        for (String libraryName : platformLibraryFileNames()) {
            candidates.add(cwd.resolve(libraryName));
            candidates.add(cwd.resolve("bin").resolve(libraryName));
            candidates.add(cwd.resolve("xess").resolve(libraryName));
        }

        addCodeSourceCandidates(candidates);

        ArrayList<Path> existingCandidates = new ArrayList<>();
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                existingCandidates.add(candidate);
            }
        }

        return existingCandidates;
    }

    /**
     * When the code is packaged as a jar, the jar's directory is used; when it is a classes
     * directory, that directory itself is used. Its parent directory is searched too. URI and
     * file-system errors are swallowed, which simply adds no candidates.
     */
    private static void addCodeSourceCandidates(LinkedHashSet<Path> candidates) {
        try {
            CodeSource codeSource = XessNative.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return;
            }

            Path path = Path.of(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
            Path baseDirectory = Files.isDirectory(path) ? path : path.getParent();
            if (baseDirectory == null) {
                return;
            }

            for (String libraryName : platformLibraryFileNames()) {
                candidates.add(baseDirectory.resolve(libraryName));
                candidates.add(baseDirectory.resolve("bin").resolve(libraryName));
                candidates.add(baseDirectory.resolve("xess").resolve(libraryName));
            }

            Path parent = baseDirectory.getParent();
            if (parent != null) {
                for (String libraryName : platformLibraryFileNames()) {
                    candidates.add(parent.resolve(libraryName));
                    candidates.add(parent.resolve("bin").resolve(libraryName));
                    candidates.add(parent.resolve("xess").resolve(libraryName));
                }
            }
        } catch (URISyntaxException | FileSystemNotFoundException ignored) {
        }
    }

    /**
     * The two bare library names are tried in a different order on Windows than elsewhere.
     */
    private static String[] defaultLibraryNames() {
        return Platform.isWindows()
                ? new String[]{"libxess", "xess"}
                : new String[]{"xess", "libxess"};
    }

    /**
     * Full file names with the platform extension, used to build absolute candidate paths.
     */
    private static String[] platformLibraryFileNames() {
        return Platform.isWindows()
                ? new String[]{"libxess.dll", "xess.dll"}
                : new String[]{"libxess.so", "xess.so"};
    }

    public record Resolution(int width, int height) {
    }

    /**
     * load() always builds this with exactly one of its two fields set: the bridge on success, or
     * a message on failure.
     */
    private record LoadState(XessNative instance, String message) {
    }
}
