/*
 * Sets an override path to a file that is not a library, then checks that NgxDlssNative is not
 * loadable, returns null and gives a failure reason. Which path was tried first is read from
 * LWJGL's debug output, captured into a byte stream that a static block sets up when the class
 * loads. The override property is set in @BeforeAll, so both are in place before any test method
 * touches NgxDlssNative.
 */
package net.calnotix.vulkan.upscaling.dlss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.Configuration;

/** The NGX bridge loads once per JVM, so its override is set before this class touches it. */
class NgxDlssNativeTest {
    private static final String LOADING = "[LWJGL] Loading library: ";
    /** The bridge logs only success, so the attempts are read from LWJGL's debug output. */
    private static final ByteArrayOutputStream LWJGL_LOG = new ByteArrayOutputStream();

    static {
        // Runs when the class loads, before @BeforeAll and before any library load this class
        // triggers, so the first load attempt is captured.
        Configuration.DEBUG.set(true);
        Configuration.DEBUG_STREAM.set(new PrintStream(LWJGL_LOG, true));
    }

    @TempDir
    static Path dir;
    static Path override;

    @BeforeAll
    static void setOverride() throws Exception {
        override = Files.writeString(dir.resolve("override.so"), "not a library");
        // The override is a real file, so the bridge tries to load it instead of skipping it.
        System.setProperty("calnotix.dlss.nativeLibrary", override.toString());
    }

    @Test
    void aNonLibraryOverrideIsTriedFirstAndLeavesTheShimUnloadedWithAReason() {
        assertFalse(NgxDlssNative.isLoadable());
        assertNull(NgxDlssNative.get());
        assertNotNull(NgxDlssNative.getLoadFailureReason());
        // The first "Loading library" line, with its prefix removed, must be the override path,
        // which shows the override is tried before any other candidate.
        String firstAttempt = LWJGL_LOG.toString().lines()
                .filter(line -> line.startsWith(LOADING))
                .findFirst().orElseThrow().substring(LOADING.length());
        assertEquals(override.toString(), firstAttempt);
    }
}
