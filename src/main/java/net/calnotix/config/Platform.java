package net.calnotix.config;

import java.util.Locale;

/**
 * The window system the game runs on. At most one of the four answers is true.
 */
public final class Platform {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private Platform() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    /**
     * A desktop other than Windows and macOS counts as Wayland when the session names a Wayland
     * display, and as X11 otherwise.
     */
    public static boolean isWayLand() {
        String waylandDisplay = System.getenv("WAYLAND_DISPLAY");
        return !isWindows() && !isMacOS() && waylandDisplay != null && !waylandDisplay.isBlank();
    }

    public static boolean isX11() {
        return !isWindows() && !isMacOS() && !isWayLand();
    }
}
