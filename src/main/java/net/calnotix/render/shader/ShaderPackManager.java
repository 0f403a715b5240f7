/*
 * Manages user shader packs kept in a folder under the game directory: it lists, imports, selects
 * and loads them, and serves files from the loaded pack as shader overrides. A pack is a directory
 * or .zip whose root, or one immediate subdirectory of it, holds a basic or include folder
 * containing a shader-extension file. The selection lives in the shared config fields
 * shaderPackName and shaderPackEnabled. reloadSelectedPack turns that selection into the static
 * activePack, keeping a zip file system open until closeActivePack, and registers the pack's
 * include folder with SPIRVUtils. applySelection changes the config, reloads the pack and the
 * renderer pipelines, and restores the previous selection on failure.
 */
package net.calnotix.render.shader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.calnotix.Initializer;
import net.calnotix.config.Config;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.shader.SPIRVUtils;

import org.jetbrains.annotations.Nullable;

public final class ShaderPackManager {
    private static final String SHADERPACK_DIR_NAME = "vulkshade_shaderpacks";
    /**
     * Matched as suffixes against lower-cased file names, so "Main.FSH" counts as well.
     */
    private static final List<String> SHADER_EXTENSIONS = List.of(
            ".json", ".vsh", ".fsh", ".comp", ".glsl", ".h"
    );

    /**
     * Null means built-in shaders are used; when it holds a zip pack, it owns that pack's open
     * file system until closeActivePack.
     */
    @Nullable
    private static LoadedShaderPack activePack;

    private ShaderPackManager() {
    }

    /**
     * Any failure clears the saved selection (write errors ignored), drops the active pack and
     * clears include paths, so the game continues on built-in shaders instead of failing.
     */
    public static void initialize() {
        try {
            Files.createDirectories(getShaderpacksDirectory());
            reloadSelectedPack();
        } catch (Exception e) {
            Initializer.LOGGER.error("Failed to initialize shader pack state, falling back to built-in shaders", e);
            disableCustomPack();
            closeActivePack();
            SPIRVUtils.clearExternalIncludePaths();
        }
    }

    public static Path getShaderpacksDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve(SHADERPACK_DIR_NAME);
    }

    /**
     * Returns only the names of top-level directories or .zip files that pass isValidPack,
     * skipping and logging unreadable ones. Names are sorted case-insensitively, with natural
     * order breaking ties, so "Pack" and "pack" keep a fixed order.
     */
    public static List<String> enumeratePacks() throws IOException {
        Files.createDirectories(getShaderpacksDirectory());

        try (Stream<Path> stream = Files.list(getShaderpacksDirectory())) {
            return stream.filter(ShaderPackManager::isPackCandidate)
                    .filter(path -> {
                        try {
                            return isValidPack(path);
                        } catch (IOException e) {
                            Initializer.LOGGER.warn("Skipping unreadable shader pack {}", path.getFileName(), e);
                            return false;
                        }
                    })
                    .map(path -> path.getFileName().toString())
                    .sorted(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()))
                    .toList();
        }
    }

    public static boolean isPackEnabled() {
        // True only when the flag is set and the stored name is non-blank after trimming.
        return Initializer.CONFIG.shaderPackEnabled && getSelectedPackName().isPresent();
    }

    public static Optional<String> getSelectedPackName() {
        return Optional.ofNullable(normalizePackName(Initializer.CONFIG.shaderPackName));
    }

    @Nullable
    public static String getActivePackName() {
        return activePack != null ? activePack.displayName() : null;
    }

    /**
     * The source is validated before anything is copied, and for a zip the file system opened for
     * that check is closed again. The returned name can differ from the source name: importing
     * "Pack.zip" when "Pack.zip" and "Pack (2).zip" exist stores it as "Pack (3).zip".
     */
    public static String importPack(Path source) throws IOException {
        if (!Files.exists(source)) {
            throw new IOException("Selected pack does not exist: " + source);
        }
        if (!isValidPack(source)) {
            throw new IOException("Selected file is not a valid VulkShade shader pack");
        }

        Files.createDirectories(getShaderpacksDirectory());
        String fileName = source.getFileName().toString();
        Path target = uniqueDestination(fileName);

        if (Files.isDirectory(source)) {
            copyDirectory(source, target);
        } else {
            Files.copy(source, target);
        }

        return target.getFileName().toString();
    }

    public static void applySelection(@Nullable String packName, boolean enabled) throws IOException {
        Config config = Initializer.CONFIG;
        String previousPack = normalizePackName(config.shaderPackName);
        // Computed the way setSelection derives the flag, so a rollback restores an equivalent
        // state.
        boolean previousEnabled = config.shaderPackEnabled && previousPack != null;

        // The new selection is placed in config before reloading because reloadSelectedPack reads
        // it from there.
        setSelection(packName, enabled);

        try {
            reloadSelectedPack();
            reloadShaderPipelines();
            // The config is written only after both reloads succeed, so a failed apply leaves the
            // saved file unchanged.
            config.write();
        } catch (Exception e) {
            setSelection(previousPack, previousEnabled);
            try {
                reloadSelectedPack();
                reloadShaderPipelines();
            } catch (Exception rollbackError) {
                // A failed rollback is kept as a suppressed exception so the original cause stays
                // primary.
                e.addSuppressed(rollbackError);
            }
            throw new IOException("Failed to apply shader pack", e);
        }
    }

    /**
     * The current pack is closed and include paths cleared before anything else, so after a
     * disabled selection or any exception no pack is active.
     */
    public static void reloadSelectedPack() throws IOException {
        closeActivePack();
        SPIRVUtils.clearExternalIncludePaths();

        if (!isPackEnabled()) {
            return;
        }

        String packName = getSelectedPackName()
                .orElseThrow(() -> new IOException("No shader pack was selected"));
        Path packPath = getShaderpacksDirectory().resolve(packName);
        ResolvedPack resolvedPack = resolvePack(packPath);

        if (resolvedPack == null) {
            throw new IOException("Selected shader pack is missing or invalid: " + packName);
        }

        // From here the zip file system, if any, belongs to activePack and is closed only by
        // closeActivePack.
        activePack = new LoadedShaderPack(packName, packPath, resolvedPack.root(), resolvedPack.fileSystem());
        SPIRVUtils.setExternalIncludePaths(activePack.getIncludePathUris());
    }

    /**
     * Returns null whenever the caller should fall back to the built-in shader; a returned stream
     * is the caller's to close.
     */
    @Nullable
    public static InputStream openShaderResource(String relativePath) {
        // Reads the field once so the checks and the resolve below work on the same pack.
        LoadedShaderPack pack = activePack;
        if (pack == null || relativePath == null || relativePath.isBlank()) {
            return null;
        }

        try {
            // Example: root "/packs/A" with "../B/x.fsh" normalizes to "/packs/B/x.fsh", which
            // fails the startsWith test below and yields null.
            Path candidate = pack.root().resolve(relativePath).normalize();
            // Reject paths that escape the pack root
            if (!candidate.startsWith(pack.root()) || !Files.isRegularFile(candidate)) {
                return null;
            }

            return Files.newInputStream(candidate);
        } catch (IOException e) {
            // An existing override that cannot be opened is an error, not a fallback.
            throw new RuntimeException("Failed to open shader override " + relativePath, e);
        }
    }

    public static void openShaderpackFolder() {
        class_156.method_668().method_673(getShaderpacksDirectory().toUri());
    }

    private static void reloadShaderPipelines() {
        Renderer renderer = Renderer.getInstance();
        // With no renderer there are no pipelines to rebuild, so the reload is skipped.
        if (renderer != null) {
            renderer.reloadShaderPipelines();
        }
    }

    private static void setSelection(@Nullable String packName, boolean enabled) {
        String normalizedPackName = normalizePackName(packName);
        Initializer.CONFIG.shaderPackName = normalizedPackName;
        // A blank name forces the flag off, so enabled never stays true without a pack.
        Initializer.CONFIG.shaderPackEnabled = enabled && normalizedPackName != null;
    }

    private static void disableCustomPack() {
        Initializer.CONFIG.shaderPackEnabled = false;
        Initializer.CONFIG.shaderPackName = null;
        try {
            // Errors are swallowed because this runs inside initialize's fallback path, which must
            // not throw.
            Initializer.CONFIG.write();
        } catch (Exception ignored) {
        }
    }

    private static Path uniqueDestination(String fileName) {
        Path directory = getShaderpacksDirectory();
        // A dot at index 0 or no dot leaves the whole name as base, so ".pack" becomes ".pack (2)"
        // and "a.b.zip" becomes "a.b (2).zip".
        int extensionIdx = fileName.lastIndexOf('.');
        String baseName = extensionIdx > 0 ? fileName.substring(0, extensionIdx) : fileName;
        String extension = extensionIdx > 0 ? fileName.substring(extensionIdx) : "";

        Path candidate = directory.resolve(fileName);
        int suffix = 2;

        while (Files.exists(candidate)) {
            candidate = directory.resolve("%s (%d)%s".formatted(baseName, suffix, extension));
            suffix++;
        }

        return candidate;
    }

    private static void copyDirectory(Path source, Path target) throws IOException {
        // Files.walk yields the source itself first (empty relative path, creating target) and
        // parents before children.
        try (Stream<Path> stream = Files.walk(source)) {
            List<Path> paths = stream.toList();

            for (Path path : paths) {
                // Relative paths go through toString so they resolve against target even when
                // source lies on another file system.
                Path destination = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(path, destination);
                }
            }
        }
    }

    private static void closeActivePack() {
        LoadedShaderPack pack = activePack;
        // The field is cleared before closing so a failed close cannot leave a stale pack active.
        activePack = null;

        // Directory packs carry no file system, so there is nothing to close.
        if (pack == null || pack.fileSystem() == null) {
            return;
        }

        try {
            pack.fileSystem().close();
        } catch (IOException e) {
            Initializer.LOGGER.warn("Failed to close shader pack {}", pack.displayName(), e);
        }
    }

    private static boolean isValidPack(Path path) throws IOException {
        if (!isPackCandidate(path)) {
            return false;
        }

        // The active pack's source is accepted without re-resolving it, which would open another
        // file system on the same file.
        if (activePack != null && activePack.sourcePath().equals(path)) {
            return true;
        }

        ResolvedPack resolvedPack = resolvePack(path);
        if (resolvedPack == null) {
            return false;
        }

        if (resolvedPack.fileSystem() != null) {
            // The file system opened only for this check is closed; the result is just a yes or
            // no.
            resolvedPack.fileSystem().close();
        }

        return true;
    }

    private static boolean isPackCandidate(Path path) {
        // Any directory counts here; content is checked later by resolvePack.
        if (Files.isDirectory(path)) {
            return true;
        }

        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return fileName.endsWith(".zip");
    }

    @Nullable
    private static ResolvedPack resolvePack(Path packPath) throws IOException {
        if (Files.isDirectory(packPath)) {
            Path root = findPackRoot(List.of(packPath));
            return root != null ? new ResolvedPack(root, null) : null;
        }

        if (!Files.isRegularFile(packPath)) {
            return null;
        }

        FileSystem zipFileSystem = FileSystems.newFileSystem(packPath, Map.of());
        try {
            Path root = findPackRoot(zipFileSystem.getRootDirectories());
            if (root == null) {
                zipFileSystem.close();
                return null;
            }

            return new ResolvedPack(root, zipFileSystem);
        } catch (IOException e) {
            zipFileSystem.close();
            throw e;
        }
    }

    @Nullable
    private static Path findPackRoot(Iterable<Path> roots) throws IOException {
        // The first root that yields a pack root wins; a zip normally has a single root directory.
        for (Path root : roots) {
            Path directRoot = inspectRoot(root);
            if (directRoot != null) {
                return directRoot;
            }
        }

        return null;
    }

    @Nullable
    private static Path inspectRoot(Path root) throws IOException {
        if (containsPackContent(root)) {
            return root;
        }

        if (!Files.isDirectory(root)) {
            return null;
        }

        try (Stream<Path> stream = Files.list(root)) {
            for (Path child : stream.filter(Files::isDirectory).toList()) {
                if (containsPackContent(child)) {
                    return child;
                }
            }
        }

        return null;
    }

    private static boolean containsPackContent(Path root) throws IOException {
        // A pack needs at least one shader file under basic or include; other folders are ignored.
        return hasShaderFiles(root.resolve("basic")) || hasShaderFiles(root.resolve("include"));
    }

    private static boolean hasShaderFiles(Path root) throws IOException {
        if (!Files.isDirectory(root)) {
            return false;
        }

        // Depth 8 counts files up to eight levels below basic or include; deeper files are not
        // seen.
        try (Stream<Path> stream = Files.walk(root, 8)) {
            return stream.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString().toLowerCase(Locale.ROOT))
                    .anyMatch(ShaderPackManager::hasShaderExtension);
        }
    }

    private static boolean hasShaderExtension(String fileName) {
        for (String extension : SHADER_EXTENSIONS) {
            if (fileName.endsWith(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null, empty and whitespace-only names become null, and others are trimmed, so "  MyPack "
     * becomes "MyPack".
     */
    @Nullable
    private static String normalizePackName(@Nullable String packName) {
        if (packName == null) {
            return null;
        }

        String normalized = packName.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * A null fileSystem marks a directory pack; otherwise it is the open zip file system holding
     * root.
     */
    private record ResolvedPack(Path root, @Nullable FileSystem fileSystem) {
    }

    /**
     * displayName is the configured name, sourcePath the directory or zip inside the packs folder,
     * and root the located pack root within it.
     */
    private record LoadedShaderPack(
            String displayName,
            Path sourcePath,
            Path root,
            @Nullable FileSystem fileSystem
    ) {
        /**
         * Yields zero or one URI. A trailing slash is added so paths resolved against it land
         * inside the include folder rather than beside it.
         */
        private Collection<String> getIncludePathUris() {
            List<String> includePaths = new ArrayList<>();
            Path includeRoot = root.resolve("include");
            if (Files.isDirectory(includeRoot)) {
                String uri = includeRoot.toUri().toString();
                includePaths.add(uri.endsWith("/") ? uri : uri + "/");
            }
            return includePaths;
        }
    }
}
