/*
 * Decides which upscaler can actually run by querying the XessNative, StreamlineNative and
 * NgxDlssNative bridges and the current device, keeping no state of its own. getRuntimeUpscaler
 * turns the user's choice into the usable one, falling back to OFF when XeSS or DLSS cannot run,
 * while FSR always passes. DLSS checks try Streamline first, then NGX, then an NVIDIA-device
 * fallback; the other methods report capability, pending setup and failure reasons.
 */
package net.calnotix.config.upscaling;

import net.calnotix.vulkan.device.Device;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.upscaling.dlss.DlssVulkanBackend;
import net.calnotix.vulkan.upscaling.dlss.NgxDlssNative;
import net.calnotix.vulkan.upscaling.dlss.StreamlineNative;
import net.calnotix.vulkan.upscaling.xess.XessNative;

public final class UpscalerSupport {
    private UpscalerSupport() {
    }

    /**
     * True for an NGX bridge on an NVIDIA device without asking NGX about DLSS support; this is
     * the last fallback of the DLSS checks.
     */
    private static boolean isNgxDlssCandidate() {
        NgxDlssNative ngxNative = NgxDlssNative.get();
        Device device = DeviceManager.device;
        return ngxNative != null && device != null && device.isNvidia();
    }

    /**
     * Null yields OFF; DLSS also yields OFF when no bridge reports support and the device is not
     * NVIDIA.
     */
    public static UpscalerType getRuntimeUpscaler(UpscalerType selectedUpscaler) {
        if (selectedUpscaler == null) {
            return UpscalerType.OFF;
        }

        // Exhaustive enum switch with no default, so a new UpscalerType constant fails to compile
        // until a case is added here.
        return switch (selectedUpscaler) {
            case FSR -> UpscalerType.FSR;
            case XESS -> isXessExecutable() ? UpscalerType.XESS : UpscalerType.OFF;
            case DLSS -> isDlssExecutable() ? UpscalerType.DLSS : UpscalerType.OFF;
            case OFF -> UpscalerType.OFF;
        };
    }

    /**
     * Does not require isInitialized, so it can be true while isXessPendingInitialization is also
     * true.
     */
    public static boolean isXessExecutable() {
        XessNative nativeBridge = XessNative.get();
        return nativeBridge != null
                && nativeBridge.isBootstrapConfigured()
                && !nativeBridge.isUnsupportedDevice();
    }

    public static boolean isXessBootstrapConfigured() {
        XessNative nativeBridge = XessNative.get();
        return nativeBridge != null && nativeBridge.isBootstrapConfigured();
    }

    public static boolean isXessUnsupportedDevice() {
        XessNative nativeBridge = XessNative.get();
        return nativeBridge != null && nativeBridge.isUnsupportedDevice();
    }

    public static boolean isXessGpuCapable() {
        XessNative nativeBridge = XessNative.get();
        return nativeBridge != null && nativeBridge.isBootstrapConfigured() && !nativeBridge.isUnsupportedDevice();
    }

    public static boolean isXessNativeLibraryAvailable() {
        return XessNative.isLoadable();
    }

    public static boolean isXessPendingInitialization() {
        XessNative nativeBridge = XessNative.get();
        return nativeBridge != null
                && nativeBridge.isBootstrapConfigured()
                && !nativeBridge.isUnsupportedDevice()
                && !nativeBridge.isInitialized();
    }

    /**
     * The bridge's own reason wins; with no bridge or no reason from it, the static load-failure
     * reason is returned.
     */
    public static String getXessUnavailableReason() {
        XessNative nativeBridge = XessNative.get();
        if (nativeBridge != null && nativeBridge.getUnavailableReason() != null) {
            return nativeBridge.getUnavailableReason();
        }
        return XessNative.getLoadFailureReason();
    }

    /**
     * First success wins: Streamline support, then NGX support, then the NVIDIA fallback, so this
     * can be true before NGX confirms DLSS.
     */
    public static boolean isDlssExecutable() {
        StreamlineNative nativeBridge = StreamlineNative.get();
        if (nativeBridge != null && nativeBridge.isDlssSupported()) {
            return true;
        }

        NgxDlssNative ngxNative = NgxDlssNative.get();
        if (ngxNative != null && ngxNative.isDlssSupported()) {
            return true;
        }

        return isNgxDlssCandidate();
    }

    public static boolean isDlssFrameGenerationSupported() {
        StreamlineNative nativeBridge = StreamlineNative.get();
        return nativeBridge != null && nativeBridge.isDlssFrameGenerationSupported();
    }

    /**
     * A runtime query counts only above 1; next comes the debug snapshot clamped to at least 1;
     * last, 3 if frame generation is supported, else 1. Example: query returns 1, snapshot
     * unavailable, support true gives 3.
     */
    public static int getDlssFrameGenerationMaxGeneratedFrames() {
        StreamlineNative nativeBridge = StreamlineNative.get();
        if (nativeBridge != null) {
            int runtimeMax = nativeBridge.queryDlssFrameGenerationMaxGeneratedFrames();
            if (runtimeMax > 1) {
                return runtimeMax;
            }
        }

        DlssVulkanBackend.FrameGenerationDebugSnapshot snapshot = DlssVulkanBackend.getFrameGenerationDebugSnapshot();
        if (snapshot.available()) {
            return Math.max(1, snapshot.supportedGeneratedFrames());
        }

        return isDlssFrameGenerationSupported() ? 3 : 1;
    }

    public static boolean isDlssMultiFrameGenerationSupported() {
        return getDlssFrameGenerationMaxGeneratedFrames() > 1;
    }

    /**
     * A configured Streamline bridge decides alone, zero meaning capable, without consulting NGX;
     * otherwise a configured NGX decides, else the NVIDIA fallback.
     */
    public static boolean isDlssGpuCapable() {
        StreamlineNative nativeBridge = StreamlineNative.get();
        if (nativeBridge != null && nativeBridge.isConfigured()) {
            return nativeBridge.getDlssSupportResult() == 0;
        }

        NgxDlssNative ngxNative = NgxDlssNative.get();
        if (ngxNative != null && ngxNative.isConfigured()) {
            return ngxNative.isDlssSupported();
        }

        return isNgxDlssCandidate();
    }

    public static boolean isDlssNativeLibraryAvailable() {
        if (StreamlineNative.isLoadable()) {
            return true;
        }

        return NgxDlssNative.isLoadable();
    }

    /**
     * An unconfigured Streamline bridge is pending by itself; an unconfigured NGX bridge counts
     * only on an NVIDIA device.
     */
    public static boolean isDlssPendingInitialization() {
        StreamlineNative nativeBridge = StreamlineNative.get();
        if (nativeBridge != null && !nativeBridge.isConfigured()) {
            return true;
        }

        NgxDlssNative ngxNative = NgxDlssNative.get();
        return ngxNative != null && !ngxNative.isConfigured() && isNgxDlssCandidate();
    }

    /**
     * Order: Streamline's reason, NGX's reason, Streamline's load failure, then NGX's load
     * failure.
     */
    public static String getDlssUnavailableReason() {
        StreamlineNative nativeBridge = StreamlineNative.get();
        if (nativeBridge != null && nativeBridge.getUnavailableReason() != null) {
            return nativeBridge.getUnavailableReason();
        }

        NgxDlssNative ngxNative = NgxDlssNative.get();
        if (ngxNative != null && ngxNative.getUnavailableReason() != null) {
            return ngxNative.getUnavailableReason();
        }

        if (StreamlineNative.getLoadFailureReason() != null) {
            return StreamlineNative.getLoadFailureReason();
        }

        return NgxDlssNative.getLoadFailureReason();
    }
}
