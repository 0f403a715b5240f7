/*
 * Checks queryPreferredRenderSize against the primary monitor's video mode, using a hidden window
 * that has no client API, with the window and GLFW torn down in finally blocks in reverse order.
 */
package net.calnotix.vulkan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import net.calnotix.vulkan.util.DisplayRenderSizeHelper.Size;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFWVidMode;

class DisplayRenderSizeHelperTest {
    @Test
    void renderSizeIsCappedAtTheMonitorsPixelsOnlyWhenClamping() {
        assertTrue(glfwInit(), "GLFW could not start: these tests need a display (run under Xvfb)");
        try {
            glfwDefaultWindowHints();
            // With no client API, no OpenGL context is needed, so the window works under a bare X
            // server.
            glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
            glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
            long window = glfwCreateWindow(640, 480, "render size", 0L, 0L);
            assertNotEquals(0L, window);
            try {
                GLFWVidMode mode = glfwGetVideoMode(glfwGetPrimaryMonitor());
                assertNotNull(mode);
                int width = mode.width();
                int height = mode.height();

                // On a 1920x1080 mode, a 3840x2160 request is clamped to 1920x1080, while 960x540
                // on the next line passes through unchanged.
                assertEquals(new Size(width, height), DisplayRenderSizeHelper.queryPreferredRenderSize(window, width * 2, height * 2, true));
                assertEquals(new Size(width / 2, height / 2), DisplayRenderSizeHelper.queryPreferredRenderSize(window, width / 2, height / 2, true));
                // With clamping off, the same 3840x2160 request is returned as asked, even past
                // the monitor.
                assertEquals(new Size(width * 2, height * 2), DisplayRenderSizeHelper.queryPreferredRenderSize(window, width * 2, height * 2, false));
                // A negative width comes back as 0 while the valid height is kept, so each axis is
                // handled on its own.
                assertEquals(new Size(0, height / 2), DisplayRenderSizeHelper.queryPreferredRenderSize(window, -1, height / 2, true));
            } finally {
                glfwDestroyWindow(window);
            }
        } finally {
            glfwTerminate();
        }
    }
}
