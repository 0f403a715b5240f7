/*
 * Reports window and framebuffer sizes and computes a render size capped to the physical pixel
 * count of the monitor showing the window. queryPreferredRenderSize picks the monitor through
 * queryActiveMonitor. On macOS it asks CoreGraphics, via JNA, for the pixel size of a native
 * display mode. Otherwise, or when that lookup yields nothing, it estimates the monitor's pixels
 * from its video mode scaled by the framebuffer-to-window ratio. The JNA library bindings are
 * loaded only when the macOS path first touches them.
 */
package net.calnotix.vulkan.util;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.IntBuffer;

import net.calnotix.config.Platform;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeCocoa;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.system.MemoryStack;

public final class DisplayRenderSizeHelper {
    /**
     * Bit tested in each display mode's IO flags; modes with it set are preferred over other
     * candidates.
     */
    private static final long K_DISPLAY_MODE_NATIVE_FLAG = 0x2000000L;

    private DisplayRenderSizeHelper() {}

    /**
     * The buffers start at the fallback values, which are what is returned if GLFW does not write
     * them; negative results clamp to 0.
     */
    public static Size queryDrawableSize(long windowHandle, int fallbackWidth, int fallbackHeight) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.ints(fallbackWidth);
            IntBuffer height = stack.ints(fallbackHeight);
            GLFW.glfwGetFramebufferSize(windowHandle, width, height);
            return new Size(Math.max(0, width.get(0)), Math.max(0, height.get(0)));
        }
    }

    public static Size queryWindowSize(long windowHandle, int fallbackWidth, int fallbackHeight) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.ints(fallbackWidth);
            IntBuffer height = stack.ints(fallbackHeight);
            GLFW.glfwGetWindowSize(windowHandle, width, height);
            return new Size(Math.max(0, width.get(0)), Math.max(0, height.get(0)));
        }
    }

    /**
     * The request is returned unchanged, with negatives raised to 0, when clamping is off or
     * either side is non-positive. If no monitor or video mode can be found, the request is also
     * returned as is.
     */
    public static Size queryPreferredRenderSize(
        long windowHandle,
        int requestedWidth,
        int requestedHeight,
        boolean clampToDisplayPixels
    ) {
        if (requestedWidth <= 0 || requestedHeight <= 0 || !clampToDisplayPixels) {
            return new Size(Math.max(0, requestedWidth), Math.max(0, requestedHeight));
        }

        long monitor = queryActiveMonitor(windowHandle);
        if (monitor == 0L) {
            return new Size(requestedWidth, requestedHeight);
        }

        GLFWVidMode videoMode = GLFW.glfwGetVideoMode(monitor);
        if (videoMode == null) {
            return new Size(requestedWidth, requestedHeight);
        }

        // When a macOS native mode is found, its exact pixel size replaces the estimate below.
        Size nativeMonitorPixelSize = queryNativeMonitorPixelSize(monitor);
        if (nativeMonitorPixelSize != null) {
            return new Size(
                Math.min(requestedWidth, nativeMonitorPixelSize.width()),
                Math.min(requestedHeight, nativeMonitorPixelSize.height())
            );
        }

        // The window size falls back to the video mode and the framebuffer size falls back to the
        // request, so a failed query yields a ratio near 1.
        Size windowSize = queryWindowSize(windowHandle, videoMode.width(), videoMode.height());
        Size framebufferSize = queryDrawableSize(windowHandle, requestedWidth, requestedHeight);

        // For example, a framebuffer 2880 wide in a window 1440 wide gives 2.0; a video mode 1440
        // wide then estimates 2880 pixels, and a requested width of 3840 is capped to 2880.
        float pixelsPerScreenCoordX = estimatePixelsPerScreenCoordinate(framebufferSize.width(), windowSize.width());
        float pixelsPerScreenCoordY = estimatePixelsPerScreenCoordinate(framebufferSize.height(), windowSize.height());

        // The floor of 1 keeps the cap from ever reaching 0 even with a tiny video mode.
        int estimatedMonitorPixelsWide = Math.max(1, Math.round(videoMode.width() * pixelsPerScreenCoordX));
        int estimatedMonitorPixelsHigh = Math.max(1, Math.round(videoMode.height() * pixelsPerScreenCoordY));

        return new Size(
            Math.min(requestedWidth, estimatedMonitorPixelsWide),
            Math.min(requestedHeight, estimatedMonitorPixelsHigh)
        );
    }

    /**
     * Order of choice: the fullscreen monitor, then the only monitor, then the primary monitor
     * under Wayland. Otherwise it picks the monitor whose video-mode rectangle overlaps the window
     * most.
     */
    public static long queryActiveMonitor(long windowHandle) {
        long attachedMonitor = GLFW.glfwGetWindowMonitor(windowHandle);
        if (attachedMonitor != 0L) {
            return attachedMonitor;
        }

        PointerBuffer monitors = GLFW.glfwGetMonitors();
        if (monitors == null || monitors.limit() == 0) {
            return 0L;
        }
        if (monitors.limit() == 1) {
            return monitors.get(0);
        }
        if (Platform.isWayLand()) {
            return GLFW.glfwGetPrimaryMonitor();
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer windowX = stack.ints(0);
            IntBuffer windowY = stack.ints(0);
            IntBuffer windowWidth = stack.ints(0);
            IntBuffer windowHeight = stack.ints(0);
            GLFW.glfwGetWindowPos(windowHandle, windowX, windowY);
            GLFW.glfwGetWindowSize(windowHandle, windowWidth, windowHeight);

            // Starting at -1 lets the first monitor with a video mode win even at zero overlap;
            // ties keep the earlier monitor.
            int bestOverlapArea = -1;
            long bestMonitor = 0L;

            for (int i = 0; i < monitors.limit(); i++) {
                long monitor = monitors.get(i);
                GLFWVidMode videoMode = GLFW.glfwGetVideoMode(monitor);
                if (videoMode == null) {
                    continue;
                }

                // These stack buffers are allocated once per monitor and all freed when the try
                // block exits.
                IntBuffer monitorX = stack.ints(0);
                IntBuffer monitorY = stack.ints(0);
                GLFW.glfwGetMonitorPos(monitor, monitorX, monitorY);

                int overlapArea = intersectArea(
                    windowX.get(0),
                    windowY.get(0),
                    windowWidth.get(0),
                    windowHeight.get(0),
                    monitorX.get(0),
                    monitorY.get(0),
                    videoMode.width(),
                    videoMode.height()
                );

                if (overlapArea > bestOverlapArea) {
                    bestOverlapArea = overlapArea;
                    bestMonitor = monitor;
                }
            }

            // Falls back to the primary monitor only when no monitor reported a video mode.
            return bestMonitor != 0L ? bestMonitor : GLFW.glfwGetPrimaryMonitor();
        }
    }

    private static int intersectArea(
        int ax,
        int ay,
        int aw,
        int ah,
        int bx,
        int by,
        int bw,
        int bh
    ) {
        // Rectangles are given as origin plus size; disjoint ranges clamp to 0. For example, a
        // window over 0..1920 and a monitor over 1920..3840 give min(1920, 3840) − max(0, 1920) =
        // 0.
        int overlapWidth = Math.max(0, Math.min(ax + aw, bx + bw) - Math.max(ax, bx));
        int overlapHeight = Math.max(0, Math.min(ay + ah, by + bh) - Math.max(ay, by));
        return overlapWidth * overlapHeight;
    }

    /**
     * Floored at 1, so a framebuffer smaller than its window never shrinks the estimate;
     * non-positive inputs also give 1.
     */
    private static float estimatePixelsPerScreenCoordinate(int framebufferExtent, int windowExtent) {
        if (framebufferExtent <= 0 || windowExtent <= 0) {
            return 1.0f;
        }
        return Math.max(1.0f, (float) framebufferExtent / (float) windowExtent);
    }

    /**
     * Any Throwable, such as a failure to load the native libraries, returns null so the caller
     * uses the estimate instead.
     */
    private static Size queryNativeMonitorPixelSize(long monitorHandle) {
        if (!Platform.isMacOS()) {
            return null;
        }

        try {
            int displayId = GLFWNativeCocoa.glfwGetCocoaMonitor(monitorHandle);
            if (displayId == 0) {
                return null;
            }

            return queryNativeMacOSModePixels(displayId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only modes usable for the desktop GUI count. The largest-area mode carrying the native flag
     * wins; otherwise the largest mode whose pixel size equals its point size wins.
     */
    private static Size queryNativeMacOSModePixels(int displayId) {
        Pointer modes = MacOSDisplayServices.INSTANCE.CGDisplayCopyAllDisplayModes(displayId, null);
        if (modes == null) {
            return null;
        }

        try {
            long count = CoreFoundationServices.INSTANCE.CFArrayGetCount(modes);
            Size bestNative = null;
            Size bestOneToOne = null;

            for (long i = 0; i < count; i++) {
                Pointer mode = CoreFoundationServices.INSTANCE.CFArrayGetValueAtIndex(modes, i);
                if (mode == null) {
                    continue;
                }
                if (!MacOSDisplayServices.INSTANCE.CGDisplayModeIsUsableForDesktopGUI(mode)) {
                    continue;
                }

                int width = safeInt(MacOSDisplayServices.INSTANCE.CGDisplayModeGetWidth(mode));
                int height = safeInt(MacOSDisplayServices.INSTANCE.CGDisplayModeGetHeight(mode));
                int pixelWidth = safeInt(MacOSDisplayServices.INSTANCE.CGDisplayModeGetPixelWidth(mode));
                int pixelHeight = safeInt(MacOSDisplayServices.INSTANCE.CGDisplayModeGetPixelHeight(mode));
                long ioFlags = MacOSDisplayServices.INSTANCE.CGDisplayModeGetIOFlags(mode);

                if (pixelWidth <= 0 || pixelHeight <= 0) {
                    continue;
                }

                Size candidate = new Size(pixelWidth, pixelHeight);
                if ((ioFlags & K_DISPLAY_MODE_NATIVE_FLAG) != 0L) {
                    bestNative = larger(bestNative, candidate);
                }
                if (pixelWidth == width && pixelHeight == height) {
                    bestOneToOne = larger(bestOneToOne, candidate);
                }
            }

            return bestNative != null ? bestNative : bestOneToOne;
        } finally {
            // The array comes from a Core Foundation "Copy" function, so the caller owns it and
            // must release it even when the loop exits early.
            CoreFoundationServices.INSTANCE.CFRelease(modes);
        }
    }

    /**
     * Areas are computed in long to avoid int overflow; on equal area the current size is kept.
     */
    private static Size larger(Size current, Size candidate) {
        if (current == null) {
            return candidate;
        }
        long currentArea = (long) current.width() * (long) current.height();
        long candidateArea = (long) candidate.width() * (long) candidate.height();
        return candidateArea > currentArea ? candidate : current;
    }

    /**
     * Only the upper bound is clamped; non-positive pixel sizes are rejected by the caller
     * afterwards.
     */
    private static int safeInt(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    public record Size(int width, int height) {}

    private interface MacOSDisplayServices extends Library {
        /**
         * Native.load runs when INSTANCE is first accessed, which only happens on the macOS path.
         */
        MacOSDisplayServices INSTANCE = Native.load("ApplicationServices", MacOSDisplayServices.class);

        Pointer CGDisplayCopyAllDisplayModes(int display, Pointer options);

        long CGDisplayModeGetWidth(Pointer mode);

        long CGDisplayModeGetHeight(Pointer mode);

        long CGDisplayModeGetPixelWidth(Pointer mode);

        long CGDisplayModeGetPixelHeight(Pointer mode);

        long CGDisplayModeGetIOFlags(Pointer mode);

        boolean CGDisplayModeIsUsableForDesktopGUI(Pointer mode);
    }

    private interface CoreFoundationServices extends Library {
        CoreFoundationServices INSTANCE = Native.load("CoreFoundation", CoreFoundationServices.class);

        long CFArrayGetCount(Pointer array);

        Pointer CFArrayGetValueAtIndex(Pointer array, long index);

        void CFRelease(Pointer cf);
    }
}
