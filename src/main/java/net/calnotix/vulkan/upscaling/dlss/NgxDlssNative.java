/*
 * Loads a native library that exports a fixed set of C entry points, resolves their addresses
 * once, and calls them through LWJGL's JNI helpers to run an NGX DLSS context tied to a Vulkan
 * instance, physical device and logical device. Loading happens once, when the class is
 * initialized: it tries override and nearby paths on disk, then a bundled copy extracted to a temp
 * file, then the system library search, and keeps the first bridge that loads or the last error
 * text. Callers are expected to call initialize once the Vulkan device exists, then query, create,
 * evaluate and release the feature, and finally shutdown or close. The helpers at the end pick the
 * app-data directory and the directories searched for feature libraries.
 */
package net.calnotix.vulkan.upscaling.dlss;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.calnotix.Initializer;
import net.calnotix.config.Platform;
import net.calnotix.vulkan.device.Device;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkPhysicalDevice;

/**
 * Wraps one loaded library plus at most one native context; contextHandle being zero means no
 * context exists, and the query methods read false in that case.
 */
public final class NgxDlssNative implements AutoCloseable {
    /**
     * Returned by requiredInstanceExtensions regardless of whether the library loaded.
     */
    public static final String REQUIRED_INSTANCE_EXTENSION = "VK_KHR_get_physical_device_properties2";
    // Device extensions are only requested on NVIDIA devices once the shim has
    // loaded, so other devices are left unchanged.
    public static final String REQUIRED_DEVICE_EXTENSION_BINARY_IMPORT = "VK_NVX_binary_import";
    public static final String REQUIRED_DEVICE_EXTENSION_IMAGE_VIEW_HANDLE = "VK_NVX_image_view_handle";
    public static final String REQUIRED_DEVICE_EXTENSION_PUSH_DESCRIPTOR = "VK_KHR_push_descriptor";
    public static final String REQUIRED_DEVICE_EXTENSION_BUFFER_DEVICE_ADDRESS_KHR = "VK_KHR_buffer_device_address";
    public static final String REQUIRED_DEVICE_EXTENSION_BUFFER_DEVICE_ADDRESS_EXT = "VK_EXT_buffer_device_address";

    /**
     * Module name passed to Library.loadNative for every load attempt.
     */
    private static final String MODULE_NAME = "calnotix";
    /**
     * The system property is read first; the environment variable is only consulted when the
     * property is missing or blank.
     */
    private static final String OVERRIDE_PROPERTY = "calnotix.dlss.nativeLibrary";
    private static final String OVERRIDE_ENV = "CALNOTIX_DLSS_NATIVE_LIBRARY";
    /**
     * Unlike the library override, the property and environment variable are both added as feature
     * directories when both are set.
     */
    private static final String FEATURE_PATH_PROPERTY = "calnotix.dlss.featurePath";
    private static final String FEATURE_PATH_ENV = "CALNOTIX_DLSS_FEATURE_PATH";
    /**
     * Classpath resource copied to a temp file by extractBundledLibrary and tried after every
     * on-disk candidate.
     */
    private static final String BUNDLED_RESOURCE = "native/linux/libvulkanmod-ngxdlss.so";
    /**
     * Computed during class initialization, so the load runs once per JVM and is never retried; a
     * failure stays recorded for the JVM's lifetime.
     */
    private static final LoadState LOAD_STATE = load();

    /**
     * Every address below is resolved in the constructor and is nonzero, because requireFunction
     * throws otherwise.
     */
    private final SharedLibrary library;
    private final long createContext;
    private final long destroyContext;
    private final long isConfigured;
    private final long isDlssSupported;
    private final long getFeatureInitResult;
    private final long getLastMessage;
    private final long queryOptimalSettings;
    private final long createFeature;
    private final long releaseFeature;
    private final long evaluate;

    /**
     * Set only by initialize and cleared only by shutdown, both synchronized.
     */
    private long contextHandle;
    private boolean configured;
    private boolean dlssSupported;
    /**
     * Integer.MIN_VALUE marks that no result has been read; initialize overwrites it and shutdown
     * restores it.
     */
    private int featureInitResult = Integer.MIN_VALUE;
    /**
     * Holds the last known reason DLSS cannot be used; shutdown does not clear it.
     */
    private String unavailableReason;

    /**
     * A missing symbol throws IllegalStateException here, which load catches, freeing the library
     * and moving on to the next candidate.
     */
    private NgxDlssNative(SharedLibrary library) {
        this.library = library;
        this.createContext = requireFunction(library, "calnotix_ngxdlss_create_context");
        this.destroyContext = requireFunction(library, "calnotix_ngxdlss_destroy_context");
        this.isConfigured = requireFunction(library, "calnotix_ngxdlss_is_configured");
        this.isDlssSupported = requireFunction(library, "calnotix_ngxdlss_is_dlss_supported");
        this.getFeatureInitResult = requireFunction(library, "calnotix_ngxdlss_get_feature_init_result");
        this.getLastMessage = requireFunction(library, "calnotix_ngxdlss_get_last_message");
        this.queryOptimalSettings = requireFunction(library, "calnotix_ngxdlss_query_optimal_settings");
        this.createFeature = requireFunction(library, "calnotix_ngxdlss_create_feature");
        this.releaseFeature = requireFunction(library, "calnotix_ngxdlss_release_feature");
        this.evaluate = requireFunction(library, "calnotix_ngxdlss_evaluate");
    }

    /**
     * Returns null when every load attempt failed.
     */
    public static NgxDlssNative get() {
        return LOAD_STATE.instance;
    }

    public static boolean isLoadable() {
        return LOAD_STATE.instance != null;
    }

    /**
     * Null when the library loaded; otherwise the text of the last failed attempt.
     */
    public static String getLoadFailureReason() {
        return LOAD_STATE.message;
    }

    public static Set<String> requiredInstanceExtensions() {
        return Set.of(REQUIRED_INSTANCE_EXTENSION);
    }

    /**
     * Returns an empty set for a null device, a device that is not NVIDIA, or when no library
     * loaded; otherwise only the listed extensions the device reports as supported. At most one of
     * the KHR and EXT buffer-device-address extensions is added, with KHR preferred.
     */
    public static Set<String> requiredDeviceExtensions(Device device) {
        if (device == null || !device.isNvidia() || !isLoadable()) {
            return Set.of();
        }
        LinkedHashSet<String> extensions = new LinkedHashSet<>();
        if (device.supportsExtension(REQUIRED_DEVICE_EXTENSION_BINARY_IMPORT)) {
            extensions.add(REQUIRED_DEVICE_EXTENSION_BINARY_IMPORT);
        }
        if (device.supportsExtension(REQUIRED_DEVICE_EXTENSION_IMAGE_VIEW_HANDLE)) {
            extensions.add(REQUIRED_DEVICE_EXTENSION_IMAGE_VIEW_HANDLE);
        }
        if (device.supportsExtension(REQUIRED_DEVICE_EXTENSION_PUSH_DESCRIPTOR)) {
            extensions.add(REQUIRED_DEVICE_EXTENSION_PUSH_DESCRIPTOR);
        }
        if (device.supportsExtension(REQUIRED_DEVICE_EXTENSION_BUFFER_DEVICE_ADDRESS_KHR)) {
            extensions.add(REQUIRED_DEVICE_EXTENSION_BUFFER_DEVICE_ADDRESS_KHR);
        } else if (device.supportsExtension(REQUIRED_DEVICE_EXTENSION_BUFFER_DEVICE_ADDRESS_EXT)) {
            extensions.add(REQUIRED_DEVICE_EXTENSION_BUFFER_DEVICE_ADDRESS_EXT);
        }
        // The result is unmodifiable, and its iteration order is not the insertion order of the
        // LinkedHashSet.
        return Set.copyOf(extensions);
    }

    /**
     * Does nothing when a context already exists. On any failure the handle stays zero and
     * unavailableReason records why, so the query methods report false.
     */
    public synchronized void initialize(VkInstance instance, VkPhysicalDevice physicalDevice, VkDevice device) {
        if (this.contextHandle != 0L) {
            return;
        }

        try {
            // The directory is created before any native call; if that throws, the IOException
            // handler below records the reason and no context is created.
            Path appDataDirectory = selectAppDataDirectory();
            Files.createDirectories(appDataDirectory);

            try (MemoryStack stack = MemoryStack.stackPush()) {
                List<Path> searchDirectories = featureSearchDirectories();
                // Stays zero, with a count of zero, when no search directory was found.
                long featurePathArray = 0L;

                if (!searchDirectories.isEmpty()) {
                    Initializer.LOGGER.info("Linux NGX DLSS feature search paths: {}", searchDirectories);
                }

                Initializer.LOGGER.info("Linux NGX DLSS app-data directory: {}", appDataDirectory);

                if (!searchDirectories.isEmpty()) {
                    // The pointer array and its UTF-8 strings live on the MemoryStack, so they are
                    // valid only until this try block ends; the native create call below must stay
                    // inside it.
                    PointerBuffer featurePaths = stack.mallocPointer(searchDirectories.size());
                    for (Path path : searchDirectories) {
                        featurePaths.put(stack.UTF8(path.toString()));
                    }
                    // flip sets the limit to the number of paths and the position to zero, so
                    // memAddress yields the address of the first string pointer.
                    featurePathArray = MemoryUtil.memAddress(featurePaths.flip());
                }

                NgxDlssStructs.InitInfo initInfo = NgxDlssStructs.InitInfo.malloc(stack).set(
                    MemoryUtil.memAddress(stack.UTF8(appDataDirectory.toString())),
                    featurePathArray,
                    searchDirectories.size(),
                    instance.address(),
                    physicalDevice.address(),
                    device.address(),
                    0L,
                    0L
                );

                // Unsigned hex keeps addresses with the top bit set from printing as negative
                // numbers.
                Initializer.LOGGER.info(
                    "Linux NGX init handles: instance=0x{}, physicalDevice=0x{}, device=0x{}",
                    Long.toUnsignedString(instance.address(), 16),
                    Long.toUnsignedString(physicalDevice.address(), 16),
                    Long.toUnsignedString(device.address(), 16)
                );

                // Passes the InitInfo address and receives the context pointer; zero signals
                // failure.
                this.contextHandle = JNI.invokePP(initInfo.address(), this.createContext);
            }

            if (this.contextHandle == 0L) {
                this.unavailableReason = "NGX context creation returned null";
                Initializer.LOGGER.warn("Linux NGX DLSS initialization failed: {}", this.unavailableReason);
                return;
            }

            // The three flags are read once and cached; the configured and supported getters
            // combine them with a check that the handle is still nonzero.
            this.configured = JNI.invokePI(this.contextHandle, this.isConfigured) != 0;
            this.dlssSupported = JNI.invokePI(this.contextHandle, this.isDlssSupported) != 0;
            this.featureInitResult = JNI.invokePI(this.contextHandle, this.getFeatureInitResult);
            // May be null when the native side has no message, in which case getUnavailableReason
            // falls back further.
            this.unavailableReason = this.message();

            if (this.dlssSupported) {
                Initializer.LOGGER.info("Linux NGX DLSS is available");
            } else {
                Initializer.LOGGER.warn("Linux NGX DLSS unavailable: {}", this.getUnavailableReason());
            }
        } catch (IOException exception) {
            this.unavailableReason = "Failed to create NGX app-data directory: " + exception.getMessage();
            Initializer.LOGGER.warn("Linux NGX DLSS initialization failed: {}", this.unavailableReason);
        }
    }

    public boolean isConfigured() {
        return this.contextHandle != 0L && this.configured;
    }

    /**
     * Requires both the configured and the supported flag, so an unconfigured context never
     * reports DLSS as usable.
     */
    public boolean isDlssSupported() {
        return this.contextHandle != 0L && this.configured && this.dlssSupported;
    }

    public boolean isFrameGenerationSupported() {
        return false;
    }

    /**
     * Integer.MIN_VALUE before initialize has read a result or after shutdown.
     */
    public int getFeatureInitResult() {
        return this.featureInitResult;
    }

    /**
     * Picks the first available of: the live native message while a context exists, the stored
     * reason, then the load failure message. It returns null when all three are missing.
     */
    public String getUnavailableReason() {
        if (this.contextHandle != 0L) {
            String reason = this.message();
            if (reason != null && !reason.isBlank()) {
                return reason;
            }
        }
        return this.unavailableReason != null ? this.unavailableReason : LOAD_STATE.message;
    }

    /**
     * Without DLSS support, or when the query does not return RESULT_SUCCESS, the output size is
     * used as the input size. Each returned dimension is raised to at least 1, so a reported 0x0
     * becomes 1x1.
     */
    public DlssVulkanBackend.Resolution queryOptimalInputResolution(int outputWidth, int outputHeight, int quality) {
        if (!this.isDlssSupported()) {
            return new DlssVulkanBackend.Resolution(outputWidth, outputHeight);
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The native query fills optimalWidth and optimalHeight into this same stack struct,
            // so they are read back from it after the call.
            NgxDlssStructs.OptimalQueryInfo queryInfo = NgxDlssStructs.OptimalQueryInfo.malloc(stack)
                .set(outputWidth, outputHeight, quality);
            int result = JNI.invokePPI(this.contextHandle, queryInfo.address(), this.queryOptimalSettings);
            if (result != NgxDlssStructs.RESULT_SUCCESS) {
                return new DlssVulkanBackend.Resolution(outputWidth, outputHeight);
            }

            return new DlssVulkanBackend.Resolution(
                Math.max(1, queryInfo.optimalWidth()),
                Math.max(1, queryInfo.optimalHeight())
            );
        }
    }

    /**
     * Forwards the context, command buffer and create-info addresses and returns the native result
     * code unchanged; unlike releaseFeature, the handle is not checked here.
     */
    public int createFeature(VkCommandBuffer commandBuffer, NgxDlssStructs.CreateInfo createInfo) {
        return JNI.invokePPPI(this.contextHandle, commandBuffer.address(), createInfo.address(), this.createFeature);
    }

    /**
     * Returns Integer.MIN_VALUE without a native call when no context exists.
     */
    public int releaseFeature() {
        if (this.contextHandle == 0L) {
            return Integer.MIN_VALUE;
        }
        return JNI.invokePI(this.contextHandle, this.releaseFeature);
    }

    /**
     * Same calling pattern as createFeature, with an EvalInfo struct; the native result code is
     * returned unchanged.
     */
    public int evaluate(VkCommandBuffer commandBuffer, NgxDlssStructs.EvalInfo evalInfo) {
        return JNI.invokePPPI(this.contextHandle, commandBuffer.address(), evalInfo.address(), this.evaluate);
    }

    /**
     * The destroy call's return value is ignored. The library stays loaded and the handle becomes
     * zero, so initialize can create a new context later.
     */
    public synchronized void shutdown() {
        if (this.contextHandle != 0L) {
            JNI.invokePI(this.contextHandle, this.destroyContext);
            this.contextHandle = 0L;
        }
        this.configured = false;
        this.dlssSupported = false;
        this.featureInitResult = Integer.MIN_VALUE;
    }

    /**
     * Frees the library after the context is destroyed; the stored function addresses must not be
     * called afterwards.
     */
    @Override
    public void close() {
        this.shutdown();
        this.library.free();
    }

    /**
     * Reads a NUL-terminated UTF-8 string owned by the native side and copies it into a Java
     * String; a zero pointer or blank text yields null.
     */
    private String message() {
        if (this.contextHandle == 0L) {
            return null;
        }
        long messagePtr = JNI.invokePP(this.contextHandle, this.getLastMessage);
        if (messagePtr == 0L) {
            return null;
        }
        String message = MemoryUtil.memUTF8(messagePtr);
        return message == null || message.isBlank() ? null : message;
    }

    private static long requireFunction(SharedLibrary library, String functionName) {
        long address = library.getFunctionAddress(functionName);
        if (address == 0L) {
            throw new IllegalStateException("Missing required NGX DLSS shim symbol: " + functionName);
        }
        return address;
    }

    /**
     * Tries sources in order and returns at the first success: absolute candidates (override
     * first), then the extracted bundled copy, then the system search by name. The LinkedHashSet
     * drops a path listed twice. Any Throwable, including a missing symbol, counts as a failed
     * attempt.
     */
    private static LoadState load() {
        if (!Platform.isX11() && !Platform.isWayLand()) {
            return new LoadState(null, "Linux native DLSS is only available on X11/Wayland");
        }

        ArrayList<String> errors = new ArrayList<>();
        LinkedHashSet<Path> candidates = new LinkedHashSet<>(absoluteCandidatePaths());
        Path bundledLibrary = extractBundledLibrary();

        if (bundledLibrary != null) {
            candidates.add(bundledLibrary);
        }

        for (Path candidatePath : candidates) {
            SharedLibrary library = null;
            try {
                library = Library.loadNative(NgxDlssNative.class, MODULE_NAME, candidatePath.toString());
                NgxDlssNative nativeBridge = new NgxDlssNative(library);
                Initializer.LOGGER.info("Loaded Linux NGX DLSS shim from {}", candidatePath);
                return new LoadState(nativeBridge, null);
            } catch (Throwable throwable) {
                if (library != null) {
                    library.free();
                }
                errors.add(candidatePath + ": " + throwable.getMessage());
            }
        }

        // Final attempt: no explicit path, so Library.loadNative searches for the names from
        // defaultLibraryNames.
        SharedLibrary library = null;
        try {
            library = Library.loadNative(NgxDlssNative.class, MODULE_NAME, null, defaultLibraryNames());
            NgxDlssNative nativeBridge = new NgxDlssNative(library);
            Initializer.LOGGER.info("Loaded Linux NGX DLSS shim from system library search path");
            return new LoadState(nativeBridge, null);
        } catch (Throwable throwable) {
            if (library != null) {
                library.free();
            }
            errors.add(throwable.getMessage());
        }

        // The system-search attempt always adds an entry when it fails, so the reported message is
        // its text; earlier per-path errors are dropped.
        String message = errors.isEmpty() ? "NGX DLSS shim could not be loaded" : errors.get(errors.size() - 1);
        return new LoadState(null, message);
    }

    /**
     * Builds the on-disk library candidates in priority order: the override path first, then four
     * locations under each base directory. Only paths that exist as regular files are returned, so
     * missing files never reach the loader.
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

        for (Path baseDirectory : candidateBaseDirectories()) {
            candidates.add(baseDirectory.resolve("build").resolve("native").resolve("libvulkanmod-ngxdlss.so"));
            candidates.add(baseDirectory.resolve("libvulkanmod-ngxdlss.so"));
            candidates.add(baseDirectory.resolve("bin").resolve("libvulkanmod-ngxdlss.so"));
            candidates.add(baseDirectory.resolve("run").resolve("libvulkanmod-ngxdlss.so"));
        }

        ArrayList<Path> existing = new ArrayList<>();
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                existing.add(candidate);
            }
        }
        return existing;
    }

    /**
     * Names tried by the system library search in load.
     */
    private static String[] defaultLibraryNames() {
        return new String[] { "calnotix-ngxdlss", "libvulkanmod-ngxdlss" };
    }

    /**
     * Returns null when the resource is absent or copying fails, and load then simply has no
     * bundled candidate. The temp file is created empty and overwritten, which is why
     * REPLACE_EXISTING is needed, and it is deleted when the JVM exits.
     */
    private static Path extractBundledLibrary() {
        try (InputStream inputStream = NgxDlssNative.class.getClassLoader().getResourceAsStream(BUNDLED_RESOURCE)) {
            if (inputStream == null) {
                return null;
            }

            Path extracted = Files.createTempFile("calnotix-ngxdlss-", ".so");
            Files.copy(inputStream, extracted, StandardCopyOption.REPLACE_EXISTING);
            extracted.toFile().deleteOnExit();
            return extracted;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Collects candidate directories in priority order: overrides, cwd locations, code-source
     * locations, then fixed system directories. If any of them holds a feature library, only the
     * single highest-scoring one is returned; otherwise every collected directory is returned, and
     * the list may be empty.
     */
    private static List<Path> featureSearchDirectories() {
        LinkedHashSet<Path> directories = new LinkedHashSet<>();
        addFeatureOverridePath(directories, System.getProperty(FEATURE_PATH_PROPERTY));
        addFeatureOverridePath(directories, System.getenv(FEATURE_PATH_ENV));
        Path cwd = Path.of("").toAbsolutePath().normalize();
        addLocalFeatureDirectories(directories, cwd);
        addCodeSourceDirectories(directories);
        addIfDirectory(directories, cwd.resolve("EXPORT"));
        addIfDirectory(directories, Path.of("/usr/lib"));
        addIfDirectory(directories, Path.of("/usr/lib64"));
        addIfDirectory(directories, Path.of("/usr/lib/nvidia"));
        addIfDirectory(directories, Path.of("/usr/lib/x86_64-linux-gnu"));

        ArrayList<Path> actualFeatureDirectories = new ArrayList<>();
        for (Path directory : directories) {
            if (containsFeatureLibrary(directory)) {
                actualFeatureDirectories.add(directory);
            }
        }

        if (!actualFeatureDirectories.isEmpty()) {
            // The comparator is reversed, so the best score comes first; the sort is stable, so on
            // a tie the earlier-collected directory wins.
            actualFeatureDirectories.sort(Comparator.comparingInt(NgxDlssNative::bestFeatureLibraryScore).reversed());
            return List.of(actualFeatureDirectories.get(0));
        }

        return List.copyOf(directories);
    }

    /**
     * A cwd with config or saves gives cwd/dlss-data; otherwise a run subdirectory gives
     * run/dlss-data; otherwise cwd/dlss-data. The directory does not have to exist yet, because
     * initialize creates it.
     */
    private static Path selectAppDataDirectory() {
        Path cwd = Path.of("").toAbsolutePath().normalize();
        if (Files.isDirectory(cwd.resolve("config")) || Files.isDirectory(cwd.resolve("saves"))) {
            return cwd.resolve("dlss-data");
        }
        if (Files.isDirectory(cwd.resolve("run"))) {
            return cwd.resolve("run").resolve("dlss-data");
        }
        return cwd.resolve("dlss-data");
    }

    /**
     * A jar location uses its containing directory and a class directory uses itself; that
     * directory, its parent and its grandparent are each expanded by addLocalFeatureDirectories.
     */
    private static void addCodeSourceDirectories(LinkedHashSet<Path> directories) {
        try {
            CodeSource codeSource = NgxDlssNative.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return;
            }

            Path path = Path.of(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
            Path baseDirectory = Files.isDirectory(path) ? path : path.getParent();
            if (baseDirectory == null) {
                return;
            }

            addLocalFeatureDirectories(directories, baseDirectory);

            Path parentDirectory = baseDirectory.getParent();
            if (parentDirectory != null) {
                addLocalFeatureDirectories(directories, parentDirectory);

                Path grandParentDirectory = parentDirectory.getParent();
                if (grandParentDirectory != null) {
                    addLocalFeatureDirectories(directories, grandParentDirectory);
                }
            }
        } catch (URISyntaxException | FileSystemNotFoundException ignored) {
            // Code-source directories are skipped when the location is not a valid URI.
        }
    }

    /**
     * Adds the dlss subfolders before the plain run, bin and EXPORT folders, and the base
     * directory last, so more specific folders are tried first and win score ties.
     */
    private static void addLocalFeatureDirectories(LinkedHashSet<Path> directories, Path baseDirectory) {
        addIfDirectory(directories, baseDirectory.resolve("dlss"));
        addIfDirectory(directories, baseDirectory.resolve("run").resolve("dlss"));
        addIfDirectory(directories, baseDirectory.resolve("bin").resolve("dlss"));
        addIfDirectory(directories, baseDirectory.resolve("EXPORT").resolve("dlss"));
        addIfDirectory(directories, baseDirectory.resolve("run"));
        addIfDirectory(directories, baseDirectory.resolve("bin"));
        addIfDirectory(directories, baseDirectory.resolve("EXPORT"));
        addIfDirectory(directories, baseDirectory);
    }

    /**
     * A directory is added as it is and a file adds its parent; blank values and nonexistent paths
     * add nothing.
     */
    private static void addFeatureOverridePath(LinkedHashSet<Path> directories, String override) {
        if (override == null || override.isBlank()) {
            return;
        }

        Path path = Path.of(override).toAbsolutePath().normalize();
        if (Files.isDirectory(path)) {
            directories.add(path);
        } else if (Files.isRegularFile(path) && path.getParent() != null) {
            directories.add(path.getParent());
        }
    }

    private static void addIfDirectory(LinkedHashSet<Path> directories, Path path) {
        if (Files.isDirectory(path)) {
            directories.add(path);
        }
    }

    /**
     * True if any regular file starts with one of the feature-library prefixes; an unreadable
     * directory counts as false.
     */
    private static boolean containsFeatureLibrary(Path directory) {
        try (Stream<Path> entries = Files.list(directory)) {
            return entries
                .filter(Files::isRegularFile)
                .map(path -> path.getFileName().toString())
                .anyMatch(NgxDlssNative::isFeatureLibraryName);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Highest version score among matching files, or Integer.MIN_VALUE when none match or listing
     * fails, so such directories sort last.
     */
    private static int bestFeatureLibraryScore(Path directory) {
        try (Stream<Path> entries = Files.list(directory)) {
            return entries
                .filter(Files::isRegularFile)
                .map(path -> path.getFileName().toString())
                .filter(NgxDlssNative::isFeatureLibraryName)
                .mapToInt(NgxDlssNative::featureLibraryScore)
                .max()
                .orElse(Integer.MIN_VALUE);
        } catch (IOException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Prefix matching lets versioned names with suffixes after .so count as matches.
     */
    private static boolean isFeatureLibraryName(String fileName) {
        return fileName.startsWith("libnvidia-ngx-dlss.so") || fileName.startsWith("libnvidia-ngx-dldenoiser.so");
    }

    /**
     * Turns the dotted numbers after ".so." into one integer, three decimal digits per part, with
     * each part capped at 999. For example, suffix "1.2.3" gives ((1*1000)+2)*1000+3 = 1002003. A
     * name without ".so." scores 0, and a non-numeric part stops parsing while keeping the score
     * so far.
     */
    private static int featureLibraryScore(String fileName) {
        int versionStart = fileName.indexOf(".so.");
        if (versionStart < 0) {
            return 0;
        }

        String[] parts = fileName.substring(versionStart + 4).split("\\.");
        int score = 0;
        for (int i = 0; i < parts.length; i++) {
            try {
                score = score * 1000 + Math.min(Integer.parseInt(parts[i]), 999);
            } catch (NumberFormatException ignored) {
                return score;
            }
        }
        return score;
    }

    /**
     * When cwd has config or saves, its parent and grandparent come first; then cwd and up to two
     * ancestors. For example, cwd /x/y/run with config gives [/x/y, /x, /x/y/run], because the
     * later duplicates are dropped.
     */
    private static List<Path> candidateBaseDirectories() {
        LinkedHashSet<Path> baseDirectories = new LinkedHashSet<>();
        Path cwd = Path.of("").toAbsolutePath().normalize();

        if (Files.isDirectory(cwd.resolve("config")) || Files.isDirectory(cwd.resolve("saves"))) {
            Path parent = cwd.getParent();
            if (parent != null) {
                baseDirectories.add(parent);

                Path grandParent = parent.getParent();
                if (grandParent != null) {
                    baseDirectories.add(grandParent);
                }
            }
        }

        int depth = 0;
        for (Path current = cwd; current != null && depth < 3; current = current.getParent(), depth++) {
            baseDirectories.add(current);
        }

        return List.copyOf(baseDirectories);
    }

    /**
     * instance is null on failure and message is null on success.
     */
    private record LoadState(NgxDlssNative instance, String message) {
    }
}
