/*
 * Checks what UpscalerSupport reports when no vendor runtime loads in the temporary game
 * directory. getRuntimeUpscaler maps a requested type to one that can run, and the unavailable
 * reasons must equal the load failure reasons of the StreamlineNative and XessNative bridges. The
 * capability and pending checks must all be false, and frame generation is limited to a single
 * generated frame.
 */
package net.calnotix.config.upscaling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import net.calnotix.vulkan.upscaling.dlss.StreamlineNative;
import net.calnotix.vulkan.upscaling.xess.XessNative;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** No vendor runtime exists here, so every bridge has failed to load. */
class UpscalerSupportTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void useGameDir() {
        // Each test points gameDir at its own temporary folder before any support query runs.
        System.setProperty("gameDir", this.gameDir.toString());
    }

    @Test
    void withoutARuntimeOnlyFsrRunsAndTheReasonsAreTheBridges() {
        // DLSS and XeSS fall back to OFF, FSR stays FSR, and a null request gives OFF, not an
        // exception.
        assertEquals(UpscalerType.OFF, UpscalerSupport.getRuntimeUpscaler(UpscalerType.DLSS));
        assertEquals(UpscalerType.OFF, UpscalerSupport.getRuntimeUpscaler(UpscalerType.XESS));
        assertEquals(UpscalerType.FSR, UpscalerSupport.getRuntimeUpscaler(UpscalerType.FSR));
        assertEquals(UpscalerType.OFF, UpscalerSupport.getRuntimeUpscaler(null));

        assertNotNull(StreamlineNative.getLoadFailureReason());
        // The reasons are taken straight from each bridge, so they must equal its load failure
        // reason exactly.
        assertEquals(StreamlineNative.getLoadFailureReason(), UpscalerSupport.getDlssUnavailableReason());
        assertNotNull(XessNative.getLoadFailureReason());
        assertEquals(XessNative.getLoadFailureReason(), UpscalerSupport.getXessUnavailableReason());
    }

    @Test
    void withoutARuntimeNothingIsCapableOrPendingAndOneFrameIsGenerated() {
        assertFalse(UpscalerSupport.isDlssNativeLibraryAvailable());
        assertFalse(UpscalerSupport.isDlssGpuCapable());
        assertFalse(UpscalerSupport.isDlssPendingInitialization());
        assertFalse(UpscalerSupport.isXessNativeLibraryAvailable());
        assertFalse(UpscalerSupport.isXessGpuCapable());
        assertFalse(UpscalerSupport.isXessPendingInitialization());

        // With no runtime the maximum number of generated frames is still 1, not 0.
        assertEquals(1, UpscalerSupport.getDlssFrameGenerationMaxGeneratedFrames());
        assertFalse(UpscalerSupport.isDlssMultiFrameGenerationSupported());
    }
}
