/*
 * Checks the order in which StreamlineNative tries its load candidates (override file, installed
 * runtime, default library names) and the disable switch that stops them, by reloading the bridge
 * and reading its "Attempting to load" lines from System.err. It also checks that the DLSS option,
 * frame generation option and constants structs place values at fixed byte offsets in stack
 * memory. The bridge is loaded once in @BeforeEach before any switch is set, and both switches are
 * cleared after each test.
 */
package net.calnotix.vulkan.upscaling.dlss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.lwjgl.system.MemoryUtil.memGetByte;
import static org.lwjgl.system.MemoryUtil.memGetFloat;
import static org.lwjgl.system.MemoryUtil.memGetInt;
import static org.lwjgl.system.MemoryUtil.memSet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryStack;

class StreamlineNativeTest {
    /**
     * reloadAndListAttempts uses the text after this phrase as the attempted candidate.
     */
    private static final String ATTEMPT = "Attempting to load Streamline from ";

    @TempDir
    Path gameDir;

    @BeforeEach
    void useGameDir() {
        System.setProperty("gameDir", this.gameDir.toString());
        StreamlineNative.isLoadable(); // the class-init load happens here, before any switch is set
    }

    @AfterEach
    void clearSwitches() {
        System.clearProperty("calnotix.dlss.disable");
        System.clearProperty("calnotix.dlss.library");
    }

    @Test
    void disableSwitchStopsLoadingBeforeAnyCandidateIsTried() throws Exception {
        Path override = Files.writeString(this.gameDir.resolve("override.so"), "not a library");
        System.setProperty("calnotix.dlss.library", override.toString());

        System.setProperty("calnotix.dlss.disable", "true");
        // With the switch on, no candidate is logged, even though an override file exists.
        assertEquals(List.of(), reloadAndListAttempts());
        assertNull(StreamlineNative.get());
        assertEquals("DLSS disabled by configuration", StreamlineNative.getLoadFailureReason());

        System.setProperty("calnotix.dlss.disable", "false");
        // Set to false, the switch is off again: the override and then the default names are
        // tried.
        assertEquals(List.of(override.toString(), "default library names"), reloadAndListAttempts());
        assertNotEquals("DLSS disabled by configuration", StreamlineNative.getLoadFailureReason());
    }

    @Test
    void overrideThenACompleteInstalledRuntimeThenDefaultNamesAndTheLastErrorIsKept() throws Exception {
        // Eight of the nine runtime files are written; nvngx_dlssg.dll is left out, so the folder
        // is not complete yet.
        Path runtime = Files.createDirectories(DlssRuntimeInstaller.runtimeDirectory());
        for (String name : List.of("sl.interposer.dll", "sl.common.dll", "sl.dlss.dll", "sl.dlss_g.dll",
                "sl.reflex.dll", "sl.pcl.dll", "NvLowLatencyVk.dll", "nvngx_dlss.dll")) {
            Files.writeString(runtime.resolve(name), "not a library");
        }
        // A missing override file and a runtime folder lacking one file are not tried.
        System.setProperty("calnotix.dlss.library", this.gameDir.resolve("missing.so").toString());
        assertEquals(List.of("default library names"), reloadAndListAttempts());

        Path override = Files.writeString(this.gameDir.resolve("override.so"), "not a library");
        System.setProperty("calnotix.dlss.library", override.toString());
        // The ninth file completes the folder, so the installed interposer becomes a candidate.
        Files.writeString(runtime.resolve("nvngx_dlssg.dll"), "not a library");
        // The order is the override, then the installed interposer, then the default names.
        assertEquals(List.of(override.toString(), runtime.resolve("sl.interposer.dll").toString(), "default library names"),
                reloadAndListAttempts());

        assertNull(StreamlineNative.get());
        String reason = StreamlineNative.getLoadFailureReason();
        assertNotNull(reason);
        // Only the default-name search's error is kept; neither file's error is.
        assertFalse(reason.contains(this.gameDir.toString()), reason);
    }

    @Test
    void optionAndConstantStructsPutTheFieldsAfterAPaddingEntryAtTheirOwnOffsets() {
        // 64-bit offsets, as the layouts' comments give them.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            StreamlineStructs.DlssOptions dlss = StreamlineStructs.DlssOptions.malloc(stack);
            // Each struct is zeroed before set, so any byte that set leaves alone reads as zero.
            memSet(dlss.address(), 0, StreamlineStructs.DlssOptions.SIZEOF);
            dlss.set(StreamlineStructs.DLSS_MODE_DLAA, 1920, 1080);
            assertEquals(0, memGetInt(dlss.address() + 80)); // ultra-quality preset
            assertEquals(StreamlineStructs.BOOLEAN_TRUE, memGetByte(dlss.address() + 84)); // auto exposure

            StreamlineStructs.DlssgOptions dlssg = StreamlineStructs.DlssgOptions.malloc(stack);
            memSet(dlssg.address(), 0, StreamlineStructs.DlssgOptions.SIZEOF);
            dlssg.set(true, 1, 0, 0, 0, 3, 960, 540, 1920, 1080, 0, 0, 0, 0, 0);
            // In the frame generation options, the bytes at 104 and 112 must hold BOOLEAN_INVALID,
            // with the queue parallelism mode at 108.
            assertEquals(StreamlineStructs.BOOLEAN_INVALID, memGetByte(dlssg.address() + 104));
            assertEquals(StreamlineStructs.DLSS_G_QUEUE_PARALLELISM_BLOCK_PRESENTING_CLIENT_QUEUE,
                    memGetInt(dlssg.address() + 108));
            assertEquals(StreamlineStructs.BOOLEAN_INVALID, memGetByte(dlssg.address() + 112));

            StreamlineStructs.Constants constants = StreamlineStructs.Constants.malloc(stack).init();
            // init gives the constants struct 40.0f at offset 452.
            assertEquals(40.0f, memGetFloat(constants.address() + 452));
        }
    }

    /** Reloads the bridge and returns what it logged it was attempting, in order. */
    private static List<String> reloadAndListAttempts() {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is replaced only for the reload and restored in finally, even if the reload
        // throws.
        System.setErr(new PrintStream(captured, true));
        try {
            StreamlineNative.reload();
        } finally {
            System.setErr(original);
        }
        // The captured text is then printed to the real stream, so it still shows in the test
        // output.
        original.print(captured);
        // A line reading "Attempting to load Streamline from default library names" gives "default
        // library names".
        return captured.toString().lines()
                .filter(line -> line.contains(ATTEMPT))
                .map(line -> line.substring(line.indexOf(ATTEMPT) + ATTEMPT.length()))
                .toList();
    }
}
