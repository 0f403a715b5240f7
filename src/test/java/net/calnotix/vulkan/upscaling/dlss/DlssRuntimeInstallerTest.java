/*
 * Runs DlssRuntimeInstaller.installLatest against a local release server for a complete package, a
 * package missing entries, and releases that cannot be used. A release API property set before
 * each test points the installer at that server, and the disable switch is cleared after each
 * test. It checks the result record, the files left in the runtime directory, the download-source
 * metadata and the state of StreamlineNative after the install.
 */
package net.calnotix.vulkan.upscaling.dlss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import example.ReleaseServer;
import net.calnotix.TestPacks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlssRuntimeInstallerTest {
    /**
     * The 13 entries a complete package is expected to hold; TestPacks writes each with its own
     * path as its content.
     */
    private static final List<String> ENTRIES = List.of(
            "bin/x64/sl.interposer.dll", "bin/x64/sl.common.dll", "bin/x64/sl.dlss.dll", "bin/x64/sl.dlss_g.dll",
            "bin/x64/sl.reflex.dll", "bin/x64/sl.pcl.dll", "bin/x64/NvLowLatencyVk.dll", "bin/x64/nvngx_dlss.dll",
            "bin/x64/nvngx_dlssg.dll", "bin/x64/nvngx_dlss.license.txt", "bin/x64/reflex.license.txt",
            "license.txt", "3rd-party-licenses.md");

    @TempDir
    Path gameDir;
    @TempDir
    Path releases;

    private HttpServer server;

    @BeforeEach
    void startServer() throws IOException {
        System.setProperty("gameDir", this.gameDir.toString());
        this.server = ReleaseServer.start(this.releases, 0);
        System.setProperty("calnotix.dlss.releaseApi", this.api("acme", "sdk"));
    }

    @AfterEach
    void stopServer() {
        this.server.stop(0);
        System.clearProperty("calnotix.dlss.releaseApi");
        // Cleared after every test, so the disable switch set in the first test does not outlast
        // it if that test fails.
        System.clearProperty("calnotix.dlss.disable");
    }

    @Test
    void completePackageReplacesTheRuntimeFolderAndReloadsTheBridge() throws IOException {
        Path release = Files.createDirectories(this.releases.resolve("acme/sdk/v2.0.0"));
        // A non-zip file in the same release, so the zip asset has to be chosen by its name,
        // sdk-v2.0.0.zip.
        Files.writeString(release.resolve("checksums.txt"), "not a zip");
        List<String> entries = new ArrayList<>(ENTRIES);
        // An extra entry outside the list, which must not be copied.
        entries.add("bin/x64/unlisted.dll");
        TestPacks.zip(release.resolve("sdk-v2.0.0.zip"), entries.toArray(String[]::new));
        Path runtime = DlssRuntimeInstaller.runtimeDirectory();
        Files.createDirectories(runtime);
        // A file from an earlier install, which the replacement must remove.
        Files.writeString(runtime.resolve("stale.txt"), "old install");
        // Loading once with the disable switch records that switch's reason, so a different reason
        // afterwards shows the bridge was loaded again by the install.
        System.setProperty("calnotix.dlss.disable", "true");
        StreamlineNative.reload();
        String disabledReason = StreamlineNative.getLoadFailureReason();
        System.clearProperty("calnotix.dlss.disable");

        DlssRuntimeInstaller.InstallResult result = DlssRuntimeInstaller.installLatest();

        // The bridge was loaded again: the reason is no longer the disable switch's, and only the
        // last attempt (the system search) is reported, not the installed file that failed first.
        String reason = StreamlineNative.getLoadFailureReason();
        assertFalse(StreamlineNative.isLoadable());
        assertNotNull(reason);
        assertNotEquals(disabledReason, reason);
        assertFalse(reason.contains(runtime.toString()), reason);
        assertFalse(result.success());
        assertTrue(result.message().startsWith("Downloaded v2.0.0, but "), result.message());
        // The message ends with the same reason the bridge reports.
        assertTrue(result.message().endsWith(" still could not load DLSS: " + reason), result.message());
        assertEquals(runtime, result.installDirectory());
        assertEquals("sdk-v2.0.0.zip", result.releaseInfo().assetName());

        assertEquals(runtime.resolve("sl.interposer.dll"), DlssRuntimeInstaller.findInstalledInterposerPath());
        for (String entry : ENTRIES) {
            // Each entry is stored under its file name alone, so bin/x64/sl.dlss.dll becomes
            // sl.dlss.dll in the runtime folder.
            Path file = runtime.resolve(entry.substring(entry.lastIndexOf('/') + 1));
            assertEquals(entry, Files.readString(file), file.toString());
        }
        assertFalse(Files.exists(runtime.resolve("unlisted.dll")));
        assertFalse(Files.exists(runtime.resolve("stale.txt")));
        List<String> metadata = Files.readAllLines(runtime.resolve("download-source.txt"));
        assertTrue(metadata.contains("source=" + result.releaseInfo().downloadUri()), metadata.toString());
        assertTrue(metadata.contains("license=" + DlssRuntimeInstaller.RTX_SDK_LICENSE_URL), metadata.toString());
        assertTrue(metadata.contains("release=v2.0.0"), metadata.toString());
        assertTrue(metadata.contains("asset=sdk-v2.0.0.zip"), metadata.toString());
        // No runtime.tmp sibling is left behind.
        assertFalse(Files.exists(runtime.resolveSibling(runtime.getFileName() + ".tmp")));
    }

    @Test
    void packageMissingEntriesLeavesTheInstalledRuntimeAlone() throws IOException {
        Path release = Files.createDirectories(this.releases.resolve("acme/sdk/v2.1.0"));
        List<String> entries = new ArrayList<>(ENTRIES);
        // Two required entries are removed, and the message lists them in the order of ENTRIES.
        entries.remove("bin/x64/nvngx_dlssg.dll");
        entries.remove("license.txt");
        TestPacks.zip(release.resolve("sdk-v2.1.0.zip"), entries.toArray(String[]::new));
        Path runtime = DlssRuntimeInstaller.runtimeDirectory();
        Files.createDirectories(runtime);
        Files.writeString(runtime.resolve("marker.txt"), "kept");

        DlssRuntimeInstaller.InstallResult result = DlssRuntimeInstaller.installLatest();

        assertFalse(result.success());
        assertEquals("Failed to install the NVIDIA DLSS runtime: Official NVIDIA Streamline package layout changed. "
                + "Missing entries: bin/x64/nvngx_dlssg.dll, license.txt", result.message());
        // The release info is null even though a release was found.
        assertNull(result.releaseInfo());
        try (var files = Files.list(runtime)) {
            // The runtime folder still holds only the marker file it had before.
            assertEquals(List.of(runtime.resolve("marker.txt")), files.toList());
        }
        assertEquals("kept", Files.readString(runtime.resolve("marker.txt")));
    }

    @Test
    void releaseLookupFailuresAreReportedBeforeAnythingIsWritten() throws IOException {
        Files.createDirectories(this.releases.resolve("acme/sdk/v3.0.0"));
        // The release offers only a .tar.gz file, so there is no zip asset to download.
        Files.writeString(this.releases.resolve("acme/sdk/v3.0.0/sdk-v3.0.0.tar.gz"), "not a zip");
        Path runtimeParent = DlssRuntimeInstaller.runtimeDirectory().getParent();

        DlssRuntimeInstaller.InstallResult noZip = DlssRuntimeInstaller.installLatest();

        assertFalse(noZip.success());
        assertEquals("Failed to install the NVIDIA DLSS runtime: "
                + "Latest NVIDIA Streamline release did not expose a downloadable zip asset", noZip.message());
        // Not even the runtime folder's parent directory is created.
        assertFalse(Files.exists(runtimeParent));

        // No release folder exists for this repo, so the server answers 404.
        System.setProperty("calnotix.dlss.releaseApi", this.api("acme", "missing"));
        DlssRuntimeInstaller.InstallResult notFound = DlssRuntimeInstaller.installLatest();

        assertFalse(notFound.success());
        assertEquals("Failed to install the NVIDIA DLSS runtime: GitHub release API returned HTTP 404", notFound.message());
        assertNull(notFound.releaseInfo());
        // Even on failure, the result still names the runtime directory.
        assertEquals(DlssRuntimeInstaller.runtimeDirectory(), notFound.installDirectory());
        assertFalse(Files.exists(runtimeParent));
    }

    private String api(String owner, String repo) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/repos/" + owner + "/" + repo + "/releases/latest";
    }
}
