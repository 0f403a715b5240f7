// Stand-in for Minecraft's GUI input listener (host); every event is ignored unless overridden.
package net.minecraft;

public interface class_364 {
    /** Mouse press; true when consumed. */
    default boolean method_25402(class_11909 event, boolean doubleClick) {
        return false;
    }

    /** Mouse release; true when consumed. */
    default boolean method_25406(class_11909 event) {
        return false;
    }

    /** Mouse wheel; true when consumed. */
    default boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Whether the pointer is over this listener. */
    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }
}
