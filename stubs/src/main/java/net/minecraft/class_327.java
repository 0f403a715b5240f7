// Stand-in for Minecraft's font (host); an AWT font measured in GUI pixels.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /**
     * Widths come from a 9-point AWT sans-serif font, rounded up from fractional bounds, so they
     * and the wrap points differ from the game's glyph widths.
     */
    private final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private final FontMetrics metrics;
    private final Graphics2D measure;

    public class_327() {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        this.measure = image.createGraphics();
        applyHints(this.measure);
        this.metrics = this.measure.getFontMetrics(this.font);
    }

    /** Splits the text into lines no wider than maxWidth, at spaces where it can. */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            wrap(paragraph, maxWidth, lines);
        }
        return lines;
    }

    /** Width of the text in GUI pixels. */
    public int method_27525(class_2561 text) {
        return width(text.getString());
    }

    Font awtFont() {
        return this.font;
    }

    int ascent() {
        return this.metrics.getAscent();
    }

    static void applyHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    private int width(String s) {
        if (s.isEmpty()) {
            return 0;
        }
        synchronized (this.measure) {
            return (int) Math.ceil(this.metrics.getStringBounds(s, this.measure).getWidth());
        }
    }

    private void wrap(String paragraph, int maxWidth, List<class_5481> out) {
        String line = "";
        for (String word : paragraph.split(" ", -1)) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (width(candidate) <= maxWidth) {
                line = candidate;
                continue;
            }
            if (!line.isEmpty()) {
                out.add(new class_5481(line));
            }
            // A word wider than the line is cut between characters.
            line = word;
            while (width(line) > maxWidth && line.length() > 1) {
                int cut = 1;
                while (cut < line.length() && width(line.substring(0, cut + 1)) <= maxWidth) {
                    cut++;
                }
                out.add(new class_5481(line.substring(0, cut)));
                line = line.substring(cut);
            }
        }
        out.add(new class_5481(line));
    }
}
