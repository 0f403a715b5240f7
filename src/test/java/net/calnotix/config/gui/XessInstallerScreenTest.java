/*
 * Installs the XeSS runtime end to end through the options screen, against a local release server
 * that serves a zip from a temporary releases folder. The release API property points the
 * installer at that server; the test presses Install and then renders every 10 ms until the button
 * is active again or 20 seconds pass. It then reads the screen's installFuture and statusMessage
 * and checks the runtime directory's files. The after-each step stops the server and clears the
 * property.
 */
package net.calnotix.config.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import example.ReleaseServer;
import net.calnotix.TestClient;
import net.calnotix.TestPacks;
import net.calnotix.vulkan.upscaling.xess.XessRuntimeInstaller;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XessInstallerScreenTest {
    @TempDir
    Path gameDir;
    @TempDir
    Path releases;

    private HttpServer server;

    @AfterEach
    void stopServer() {
        // The server is null when the test failed before starting it.
        if (this.server != null) {
            this.server.stop(0);
        }
        // Cleared so that later tests do not use the URL of this test's stopped server.
        System.clearProperty("calnotix.xess.releaseApi");
    }

    @Test
    void installsTheRuntimeFromTheLatestReleaseThroughTheScreen() throws Exception {
        // The folder path follows owner/repo/tag, and the zip holds the library under bin/ plus
        // license and readme files, each written with its own entry path as content.
        Path release = Files.createDirectories(this.releases.resolve("acme/sdk/v1.3.0"));
        TestPacks.zip(release.resolve("sdk-v1.3.0.zip"), "bin/libxess.dll", "LICENSE.txt", "README.md", "third-party-programs.txt");
        // Port 0 is passed, and the port actually used is read back from getAddress when building
        // the API URL.
        this.server = ReleaseServer.start(this.releases, 0);
        System.setProperty("calnotix.xess.releaseApi",
                "http://127.0.0.1:" + this.server.getAddress().getPort() + "/repos/acme/sdk/releases/latest");
        class_310 client = TestClient.start(this.gameDir);

        TestClient.press(client, "Intel XeSS Runtime");
        VXessDownloadScreen screen = assertInstanceOf(VXessDownloadScreen.class, client.field_1755);
        TestClient.press(client, "Install");
        // 20_000_000_000 ns is 20 s, and Install is inactive while the install runs.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!TestClient.isActive(client, "Install") && System.nanoTime() < deadline) {
            Thread.sleep(10);
            TestClient.render(client);
        }
        assertTrue(TestClient.isActive(client, "Install"), "the install result was not applied within 20 s");

        CompletableFuture<XessRuntimeInstaller.InstallResult> future = TestClient.read(screen, "installFuture");
        XessRuntimeInstaller.InstallResult result = future.join();
        // The Windows runtime cannot load here, so the install ends as a failed load of the new files.
        assertTrue(result.message().startsWith("Downloaded v1.3.0, but "), result.message());
        assertEquals(result.message(), TestClient.<class_2561>read(screen, "statusMessage").getString());
        Path runtime = XessRuntimeInstaller.runtimeDirectory();
        // The library is found directly in the runtime directory, not under bin/, and its content
        // is still the entry path it came from.
        assertEquals(runtime.resolve("libxess.dll"), XessRuntimeInstaller.findInstalledLibraryPath());
        assertEquals("bin/libxess.dll", Files.readString(runtime.resolve("libxess.dll")));
        // The metadata file records the release tag as release=v1.3.0.
        assertTrue(Files.readAllLines(runtime.resolve("download-source.txt")).contains("release=v1.3.0"));
    }
}
