package net.calnotix.config.gui.widget;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_364;
import net.calnotix.config.gui.render.GuiRenderer;
import net.calnotix.vulkan.util.ColorUtil;

/**
 * A widget drawn through GuiRenderer. The screen that holds it calls render every frame and passes
 * it mouse presses; an inactive widget ignores them.
 */
public abstract class VAbstractWidget implements class_364 {
    private static final int HOVER_COLOR = ColorUtil.ARGB.pack(1.0f, 1.0f, 1.0f, 0.12f);

    public int x;
    public int y;
    public int width;
    public int height;
    public boolean active = true;
    public class_2561 message;

    protected boolean hovered;

    public void setPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void render(double mouseX, double mouseY) {
        this.hovered = this.method_25405(mouseX, mouseY);
        this.renderWidget(mouseX, mouseY);
    }

    public abstract void renderWidget(double mouseX, double mouseY);

    public void renderHovering(int xPadding, int yPadding) {
        if (this.hovered) {
            GuiRenderer.fillBox(this.x - xPadding, this.y - yPadding,
                    this.width + 2 * xPadding, this.height + 2 * yPadding, HOVER_COLOR);
        }
    }

    /**
     * Draws text clipped to the box (x, y, width, height) with its top at textY. Text that fits is
     * centred when centered is set; text wider than the box scrolls back and forth when scroll is
     * set, and is cut at the box edge otherwise.
     */
    public void drawClippedMarqueeString(class_327 font, class_2561 text, int x, int y, int width, int height,
                                         int textY, int color, boolean centered, boolean scroll) {
        int textWidth = font.method_27525(text);
        int textX = x;
        if (textWidth <= width) {
            if (centered) {
                textX = x + (width - textWidth) / 2;
            }
        } else if (scroll) {
            int overflow = textWidth - width;
            // One pixel every 50 ms, with a pause of 20 steps at each end.
            int period = 2 * (overflow + 20);
            int step = (int) (System.currentTimeMillis() / 50L % period);
            int offset = step < overflow + 20 ? step - 10 : period - step - 10;
            textX = x - Math.clamp(offset, 0, overflow);
        }

        GuiRenderer.guiGraphics.method_44379(x, y, x + width, y + height);
        GuiRenderer.guiGraphics.method_27535(font, text, textX, textY, color);
        GuiRenderer.guiGraphics.method_44380();
    }

    public void onClick(double mouseX, double mouseY) {
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (!this.active || !this.method_25405(event.comp_4798(), event.comp_4799())) {
            return false;
        }
        this.onClick(event.comp_4798(), event.comp_4799());
        return true;
    }
}
