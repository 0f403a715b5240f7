// Stand-in for Minecraft's GUI draw context (host); draws on Java2D in GUI pixels.
package net.minecraft;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final Graphics2D g;
    // Clips saved by each scissor push (may hold null: no clip).
    private final List<Shape> savedClips = new ArrayList<>();

    public class_332(Graphics2D g) {
        this.g = g;
        class_327.applyHints(g);
    }

    /** Fills the rectangle [x0,x1) x [y0,y1). */
    public void method_25294(int x0, int y0, int x1, int y1, int argb) {
        Rectangle r = rect(x0, y0, x1, y1);
        this.g.setColor(color(argb));
        this.g.fillRect(r.x, r.y, r.width, r.height);
    }

    /** Fills the rectangle with a vertical gradient, argbFrom at the top, argbTo at the bottom. */
    public void method_25296(int x0, int y0, int x1, int y1, int argbFrom, int argbTo) {
        Rectangle r = rect(x0, y0, x1, y1);
        this.g.setPaint(new GradientPaint(0, r.y, color(argbFrom), 0, r.y + r.height, color(argbTo)));
        this.g.fillRect(r.x, r.y, r.width, r.height);
    }

    /** Draws the text centred on centerX, top edge at y. */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int rgb) {
        drawText(font, text.getString(), centerX - font.method_27525(text) / 2, y, rgb);
    }

    public void method_27535(class_327 font, class_2561 text, int x, int y, int rgb) {
        drawText(font, text.getString(), x, y, rgb);
    }

    public void method_35720(class_327 font, class_5481 line, int x, int y, int rgb) {
        drawText(font, line.getString(), x, y, rgb);
    }

    /** Pushes a scissor: drawing is clipped to [x0,x1) x [y0,y1) within the current scissor. */
    public void method_44379(int x0, int y0, int x1, int y1) {
        this.savedClips.add(this.g.getClip());
        this.g.clip(rect(x0, y0, x1, y1));
    }

    /** Pops the last scissor. */
    public void method_44380() {
        if (this.savedClips.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        this.g.setClip(this.savedClips.remove(this.savedClips.size() - 1));
    }

    private void drawText(class_327 font, String s, int x, int y, int rgb) {
        this.g.setFont(font.awtFont());
        this.g.setColor(color(rgb));
        this.g.drawString(s, x, y + font.ascent());
    }

    private static Rectangle rect(int x0, int y0, int x1, int y1) {
        int left = Math.min(x0, x1);
        int top = Math.min(y0, y1);
        return new Rectangle(left, top, Math.max(x0, x1) - left, Math.max(y0, y1) - top);
    }

    // A colour with a zero top byte is taken as opaque 0xRRGGBB.
    private static Color color(int argb) {
        return (argb >>> 24) == 0 ? new Color(argb & 0xFFFFFF) : new Color(argb, true);
    }
}
