/*
 * Thin static helpers that draw filled rectangles, outlines and text through one shared draw
 * context held in guiGraphics. Rectangles are given by two corners; the box variants turn a
 * position and size into those corners. Any call made while guiGraphics is still null throws a
 * NullPointerException.
 */
package net.calnotix.config.gui.render;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Draws on the screen's current draw context. A screen sets guiGraphics at the start of its render
 * before any call here.
 */
public final class GuiRenderer {
    public static class_332 guiGraphics;

    private GuiRenderer() {
    }

    public static void fill(int x0, int y0, int x1, int y1, int color) {
        guiGraphics.method_25294(x0, y0, x1, y1, color);
    }

    public static void fillBox(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + height, color);
    }

    /**
     * The corners are cut by radius pixels on each side.
     */
    public static void fillRoundedBox(int x, int y, int width, int height, int radius, int color) {
        // Three strips: a full-height middle and two side strips shortened by radius at top and
        // bottom. For width 100, height 20 and radius 2, the middle covers x 2 to 98, and the
        // sides cover x 0 to 2 and 98 to 100 over y 2 to 18.
        fill(x + radius, y, x + width - radius, y + height, color);
        fill(x, y + radius, x + radius, y + height - radius, color);
        fill(x + width - radius, y + radius, x + width, y + height - radius, color);
    }

    public static void renderBorder(int x0, int y0, int x1, int y1, int thickness, int color) {
        // Top and bottom span the full width, and the side strips skip the corners, so no pixel is
        // filled twice and translucent colours stay even.
        fill(x0, y0, x1, y0 + thickness, color);
        fill(x0, y1 - thickness, x1, y1, color);
        fill(x0, y0 + thickness, x0 + thickness, y1 - thickness, color);
        fill(x1 - thickness, y0 + thickness, x1, y1 - thickness, color);
    }

    public static void drawCenteredString(class_327 font, class_2561 text, int centerX, int y, int color) {
        guiGraphics.method_27534(font, text, centerX, y, color);
    }

    public static void drawString(class_327 font, class_5481 text, int x, int y, int color) {
        guiGraphics.method_35720(font, text, x, y, color);
    }
}
