/*
 * Downloads the newest XeSS release from the GitHub release API and installs its runtime library
 * into a folder under the game directory, and reports whether that folder holds an installed
 * library. installLatest drives the whole flow: it resolves the release, builds a complete copy in
 * a sibling staging folder (download, extract, write metadata), swaps that copy in for the live
 * folder, then reloads XessNative and turns the outcome into an InstallResult. Every failure along
 * the way is caught there and returned as an unsuccessful result instead of being thrown, so
 * callers only ever inspect the returned record.
 */
package net.calnotix.vulkan.upscaling.xess;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.calnotix.Initializer;

public final class XessRuntimeInstaller {
    public static final String XESS_PAGE_URL = "https://github.com/intel/xess";
    public static final String XESS_LICENSE_URL = "https://github.com/intel/xess/blob/main/LICENSE.txt";

    private static final String XESS_RELEASE_API_URL = "https://api.github.com/repos/intel/xess/releases/latest";
    /**
     * GitHub's API rejects requests without a User-Agent header, so both the API call and the
     * archive download send this value.
     */
    private static final String USER_AGENT = "VulkShade-XeSS-Installer";
    /**
     * NORMAL redirect handling is needed because release asset URLs answer with a redirect to the
     * actual file host; NORMAL follows those but never an HTTPS-to-HTTP downgrade.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Maps each path inside the release zip to the file name it gets in the install folder; see
     * createZipEntryTargets.
     */
    private static final Map<String, String> ZIP_ENTRY_TARGETS = createZipEntryTargets();

    /**
     * Files whose presence marks a folder as a usable install, checked both after extraction and
     * when looking up an existing install.
     */
    private static final List<String> REQUIRED_RUNTIME_FILES = List.of(
            "libxess.dll"
    );

    private XessRuntimeInstaller() {
    }

    public static Path runtimeDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("vulkshade-runtime").resolve("xess");
    }

    /**
     * Returns null when nothing usable is installed, so callers can treat null as "offer the
     * installer".
     */
    public static Path findInstalledLibraryPath() {
        Path runtimeDirectory = runtimeDirectory();
        if (!hasRequiredRuntimeFiles(runtimeDirectory)) {
            return null;
        }

        Path libraryPath = runtimeDirectory.resolve("libxess.dll");
        return Files.isRegularFile(libraryPath) ? libraryPath : null;
    }

    public static InstallResult installLatest() {
        try {
            ReleaseInfo releaseInfo = fetchLatestRelease();
            Path runtimeDirectory = runtimeDirectory();
            // The staging folder sits next to the live one (for example
            // .../vulkshade-runtime/xess.tmp), so the final move stays within one parent
            // directory.
            Path stagingDirectory = runtimeDirectory.resolveSibling(runtimeDirectory.getFileName() + ".tmp");

            // Clears anything left by an earlier interrupted attempt so stale files cannot end up
            // in the new install.
            recreateDirectory(stagingDirectory);

            // The zip is saved inside the staging folder, so it is moved into the install folder
            // along with the extracted files.
            Path archivePath = stagingDirectory.resolve(releaseInfo.assetName());
            downloadFile(releaseInfo.downloadUri(), archivePath);
            extractRequiredFiles(archivePath, stagingDirectory);
            writeMetadata(stagingDirectory, releaseInfo);
            // Runs only after extraction and metadata succeeded, so a failed download or bad
            // archive leaves the existing install untouched.
            replaceInstallDirectory(stagingDirectory, runtimeDirectory);

            // The new library must be reloaded here, since the loader's earlier state reflects
            // whatever was on disk before the swap.
            XessNative.reload();
            if (!XessNative.isLoadable()) {
                String failureReason = XessNative.getLoadFailureReason();
                return new InstallResult(false,
                        "Downloaded " + releaseInfo.tagName() + ", but VulkShade still could not load XeSS" +
                                (failureReason != null && !failureReason.isBlank() ? ": " + failureReason : "."),
                        runtimeDirectory,
                        releaseInfo);
            }

            XessNative nativeBridge = XessNative.get();
            // A loaded bridge whose bootstrap is not yet configured means the library arrived
            // after startup, so the success message asks for a restart.
            boolean restartRequired = nativeBridge != null && !nativeBridge.isBootstrapConfigured();
            String successMessage = restartRequired
                    ? "Installed Intel XeSS runtime " + releaseInfo.tagName() + ". Restart Minecraft to finish enabling XeSS."
                    : "Installed Intel XeSS runtime " + releaseInfo.tagName() + ".";

            return new InstallResult(
                    true,
                    successMessage,
                    runtimeDirectory,
                    releaseInfo);
        } catch (Exception exception) {
            Initializer.LOGGER.error("Failed to install Intel XeSS runtime", exception);
            String detail = exception.getMessage();
            String message = detail == null || detail.isBlank()
                    ? "Failed to install the Intel XeSS runtime."
                    : "Failed to install the Intel XeSS runtime: " + detail;

            // The install directory is recomputed here because the try block's local variable is
            // out of scope in the catch.
            return new InstallResult(false,
                    message,
                    runtimeDirectory(),
                    null);
        }
    }

    private static ReleaseInfo fetchLatestRelease() throws IOException, InterruptedException {
        // The system property calnotix.xess.releaseApi, when set, replaces the default endpoint,
        // which lets another release feed be used.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("calnotix.xess.releaseApi", XESS_RELEASE_API_URL)))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any 2xx code passes; for example 200 and 204 continue, while 403 or 404 gives 4 and
        // throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("GitHub release API returned HTTP " + response.statusCode());
        }

        JsonObject release = JsonParser.parseString(response.body()).getAsJsonObject();
        // A missing tag_name or assets field makes these calls throw, which installLatest's catch
        // turns into a failed result.
        String tagName = release.get("tag_name").getAsString();
        JsonArray assets = release.getAsJsonArray("assets");

        for (JsonElement assetElement : assets) {
            JsonObject asset = assetElement.getAsJsonObject();
            String assetName = asset.get("name").getAsString();
            // The first asset in array order whose name ends in .zip wins; any other assets are
            // ignored.
            if (!assetName.endsWith(".zip")) {
                continue;
            }

            String downloadUrl = asset.get("browser_download_url").getAsString();
            return new ReleaseInfo(tagName, assetName, URI.create(downloadUrl));
        }

        throw new IOException("Latest Intel XeSS release did not expose a downloadable zip asset");
    }

    private static void downloadFile(URI sourceUri, Path targetPath) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(sourceUri)
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();

        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() / 100 != 2) {
            // The unread body is closed before throwing so the connection is released.
            response.body().close();
            throw new IOException("Runtime download returned HTTP " + response.statusCode());
        }

        try (InputStream inputStream = response.body(); OutputStream outputStream = Files.newOutputStream(targetPath)) {
            inputStream.transferTo(outputStream);
        }
    }

    private static void extractRequiredFiles(Path archivePath, Path targetDirectory) throws IOException {
        // A working copy, because entries are removed as they are found and the shared template
        // must stay intact for later installs.
        LinkedHashMap<String, String> remainingEntries = new LinkedHashMap<>(ZIP_ENTRY_TARGETS);

        try (InputStream fileInputStream = Files.newInputStream(archivePath);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                // Matching uses the exact entry name, so bin/libxess.dll is written flat as
                // libxess.dll; a repeated entry name finds nothing left to remove and is skipped.
                String targetName = remainingEntries.remove(entry.getName());
                if (targetName == null) {
                    continue;
                }

                Path targetPath = targetDirectory.resolve(targetName);
                Files.createDirectories(targetPath.getParent());
                try (OutputStream outputStream = Files.newOutputStream(targetPath)) {
                    // Copies only the current entry's bytes, because ZipInputStream reports end of
                    // stream at the end of each entry.
                    zipInputStream.transferTo(outputStream);
                }
            }
        }

        // Every mapped entry is mandatory; leftovers are listed in the template's insertion order.
        if (!remainingEntries.isEmpty()) {
            throw new IOException("Official Intel XeSS package layout changed. Missing entries: " + String.join(", ", remainingEntries.keySet()));
        }

        // Guards against the entry map and the required-file list drifting apart.
        if (!hasRequiredRuntimeFiles(targetDirectory)) {
            throw new IOException("Downloaded package did not contain the required XeSS runtime files");
        }
    }

    private static void writeMetadata(Path targetDirectory, ReleaseInfo releaseInfo) throws IOException {
        // Writes plain key=value lines recording the download URI, license link, release tag and
        // asset name.
        String metadata = """
source=%s
license=%s
release=%s
asset=%s
""".formatted(releaseInfo.downloadUri(), XESS_LICENSE_URL, releaseInfo.tagName(), releaseInfo.assetName());
        Files.writeString(targetDirectory.resolve("download-source.txt"), metadata, StandardCharsets.UTF_8);
    }

    private static void replaceInstallDirectory(Path stagingDirectory, Path runtimeDirectory) throws IOException {
        // The old folder is deleted first because Files.move with REPLACE_EXISTING cannot replace
        // a non-empty directory.
        deleteDirectory(runtimeDirectory);

        Files.createDirectories(runtimeDirectory.getParent());
        Files.move(stagingDirectory, runtimeDirectory, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Used to guarantee an empty staging folder that exists, whether or not one was there before.
     */
    private static void recreateDirectory(Path directory) throws IOException {
        deleteDirectory(directory);
        Files.createDirectories(directory);
    }

    /**
     * A missing folder counts as not installed rather than as an error.
     */
    private static boolean hasRequiredRuntimeFiles(Path directory) {
        if (!Files.isDirectory(directory)) {
            return false;
        }

        for (String fileName : REQUIRED_RUNTIME_FILES) {
            if (!Files.isRegularFile(directory.resolve(fileName))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns without error when the folder is absent, so callers need no existence check on first
     * install.
     */
    private static void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        try (Stream<Path> pathStream = Files.walk(directory)) {
            // Deepest paths first, so each directory is empty by the time it is deleted.
            List<Path> paths = pathStream.sorted((left, right) -> right.getNameCount() - left.getNameCount()).toList();
            for (Path path : paths) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Keys are archive paths and values are install-folder file names; the linked map keeps a
     * stable order for error messages.
     */
    private static Map<String, String> createZipEntryTargets() {
        LinkedHashMap<String, String> targets = new LinkedHashMap<>();
        targets.put("bin/libxess.dll", "libxess.dll");
        targets.put("LICENSE.txt", "LICENSE.txt");
        targets.put("README.md", "README.md");
        targets.put("third-party-programs.txt", "third-party-programs.txt");
        return targets;
    }

    /**
     * tagName is the release tag shown in messages, assetName is both the zip's name in the
     * release and its file name on disk, and downloadUri is where it was fetched from.
     */
    public record ReleaseInfo(String tagName, String assetName, URI downloadUri) {
    }

    /**
     * releaseInfo is null when the failure happened before or during the release lookup, and also
     * for any exception caught in installLatest.
     */
    public record InstallResult(boolean success, String message, Path installDirectory, ReleaseInfo releaseInfo) {
    }
}
