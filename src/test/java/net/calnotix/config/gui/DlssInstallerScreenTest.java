/*
 * Drives the DLSS runtime screen end to end against a local release server. It opens the screen
 * from the options screen and checks that the two link buttons open the terms and the DLSS page,
 * in that order. It then presses Install and renders frames until Install is active again. Finally
 * it checks the result message, the status colour, the installed files, and that Back returns to
 * the very same options screen object.
 */
package net.calnotix.config.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import example.ReleaseServer;
import net.calnotix.TestClient;
import net.calnotix.TestPacks;
import net.calnotix.vulkan.upscaling.dlss.DlssRuntimeInstaller;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlssInstallerScreenTest {
    /**
     * Every button on the screen; all four must be inactive while the install runs and active
     * again afterwards.
     */
    private static final List<String> BUTTONS = List.of("View Terms", "View DLSS Page", "Install", "Back");

    @TempDir
    Path gameDir;
    @TempDir
    Path releases;

    private HttpServer server;

    /**
     * Stops the server and clears the release API property so that later tests see neither.
     */
    @AfterEach
    void stopServer() {
        if (this.server != null) {
            this.server.stop(0);
        }
        System.clearProperty("calnotix.dlss.releaseApi");
    }

    @Test
    void installsTheRuntimeFromTheLatestReleaseThroughTheScreen() throws Exception {
        Path release = Files.createDirectories(this.releases.resolve("acme/sdk/v2.0.0"));
        // Each entry's content is its own name, so a copied file's text shows which zip entry it
        // came from.
        TestPacks.zip(release.resolve("sdk-v2.0.0.zip"),
                "bin/x64/sl.interposer.dll", "bin/x64/sl.common.dll", "bin/x64/sl.dlss.dll", "bin/x64/sl.dlss_g.dll",
                "bin/x64/sl.reflex.dll", "bin/x64/sl.pcl.dll", "bin/x64/NvLowLatencyVk.dll", "bin/x64/nvngx_dlss.dll",
                "bin/x64/nvngx_dlssg.dll", "bin/x64/nvngx_dlss.license.txt", "bin/x64/reflex.license.txt",
                "license.txt", "3rd-party-licenses.md");
        this.server = ReleaseServer.start(this.releases, 0);
        // The port is read back from the running server and placed in the release API URL that the
        // installer is pointed at.
        System.setProperty("calnotix.dlss.releaseApi",
                "http://127.0.0.1:" + this.server.getAddress().getPort() + "/repos/acme/sdk/releases/latest");
        class_310 client = TestClient.start(this.gameDir);
        class_437 options = client.field_1755;

        TestClient.press(client, "NVIDIA DLSS Runtime");
        VDlssDownloadScreen screen = assertInstanceOf(VDlssDownloadScreen.class, client.field_1755);
        // Cleared so that only the two presses below are recorded.
        class_156.OPENED.clear();
        TestClient.press(client, "View Terms");
        TestClient.press(client, "View DLSS Page");
        assertEquals(List.of(DlssRuntimeInstaller.RTX_SDK_LICENSE_URL, DlssRuntimeInstaller.DLSS_PAGE_URL), class_156.OPENED);

        TestClient.press(client, "Install");
        for (String button : BUTTONS) {
            assertFalse(TestClient.isActive(client, button), button);
        }
        // A 20-second deadline in nanoseconds. Each pass sleeps 10 ms and renders one frame, which
        // gives the screen its chance to apply the finished result, as the message below expects.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!TestClient.isActive(client, "Install") && System.nanoTime() < deadline) {
            Thread.sleep(10);
            TestClient.render(client);
        }
        assertTrue(TestClient.isActive(client, "Install"), "the install result was not applied within 20 s");

        // Reads the screen's private future by reflection, so its message can be compared with the
        // text the screen shows.
        CompletableFuture<DlssRuntimeInstaller.InstallResult> future = TestClient.read(screen, "installFuture");
        DlssRuntimeInstaller.InstallResult result = future.join();
        // The Windows runtime cannot load here, so the install ends as a failed load of the new files.
        assertTrue(result.message().startsWith("Downloaded v2.0.0, but "), result.message());
        assertEquals(result.message(), TestClient.<class_2561>read(screen, "statusMessage").getString());
        // The status colour expected after this failed load.
        assertEquals(0xFFFF9090, TestClient.<Integer>read(screen, "statusColor"));
        for (String button : BUTTONS) {
            assertTrue(TestClient.isActive(client, button), button);
        }
        Path runtime = DlssRuntimeInstaller.runtimeDirectory();
        // The interposer is found directly in the runtime folder, without the bin/x64 prefix it
        // had in the zip; the DLL's content confirms which entry it was copied from.
        assertEquals(runtime.resolve("sl.interposer.dll"), DlssRuntimeInstaller.findInstalledInterposerPath());
        assertEquals("bin/x64/nvngx_dlss.dll", Files.readString(runtime.resolve("nvngx_dlss.dll")));

        TestClient.press(client, "Back");
        // Back returns the same options screen object, not a new one.
        assertSame(options, client.field_1755);
    }
}
