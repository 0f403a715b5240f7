/*
 * A button widget that draws a translucent rounded background, a hover highlight when active, and
 * an optional selection bar and tint. Its label is drawn through drawClippedMarqueeString, and a
 * click passes the button itself to its onPress callback. Position, message and active state come
 * from VAbstractWidget.
 */
package net.calnotix.config.gui.widget;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.calnotix.config.gui.render.GuiRenderer;
import net.calnotix.vulkan.util.ColorUtil;

public class VButtonWidget extends VAbstractWidget {

    /**
     * Changed only through setSelected, and it affects drawing only.
     */
    boolean selected = false;
    Consumer<VButtonWidget> onPress;
    /**
     * Used only for the top byte of the label colour.
     */
    float alpha = 1.0f;

    public VButtonWidget(int x, int y, int width, int height, class_2561 message, Consumer<VButtonWidget> onPress) {
        this.setPosition(x, y, width, height);
        this.message = message;
        this.onPress = onPress;
    }



    @Override
    public void renderWidget(double mouseX, double mouseY) {
        class_310 minecraftClient = class_310.method_1551();
        class_327 textRenderer = minecraftClient.field_1772;
        // With zero padding, the background fills exactly the widget bounds.
        int xPadding = 0;
        int yPadding = 0;
        int color;

        // Draw the button background
        color = ColorUtil.ARGB.pack(0f, 0f, 0f, this.active ? 0.45f : 0.3f);
        // Active buttons get a darker background (alpha 0.45) than inactive ones (alpha 0.3).
        GuiRenderer.fillRoundedBox(this.x - xPadding, this.y - yPadding,
                this.width + 2 * xPadding, this.height + 2 * yPadding, 2, color);

        if (this.active) {
            this.renderHovering(0, 0);
        }

        // Draw the selection indicator
        if (this.selected) {
            color = ColorUtil.ARGB.pack(0.3f, 0.0f, 0.0f, 1.0f);
            // A 1 px bar on the left edge plus a 20 percent red tint over the whole button marks
            // it as selected.
            GuiRenderer.fillBox(this.x, this.y, 1, this.height, color);
            color = ColorUtil.ARGB.pack(0.3f, 0.0f, 0.0f, 0.2f);
            GuiRenderer.fillBox(this.x, this.y, this.width, this.height, color);
        }



        int rgb = this.active ? 0xFFFFFF : 0xA0A0A0;
        // Alpha is scaled to 0..255 and placed in the top byte. At alpha 1.0 this gives 255, so an
        // active label is drawn as 0xFFFFFFFF.
        int colorWithAlpha = rgb | (class_3532.method_15386(alpha * 255.0f) << 24);
        // The label area is inset 6 px on each side, and its width is clamped at 0 for very narrow
        // buttons. The text y centres 8 px text, so a 20 px button draws at y+6.
        this.drawClippedMarqueeString(
                textRenderer,
                this.message,
                this.x + 6,
                this.y,
                Math.max(0, this.width - 12),
                this.height,
                this.y + (this.height - 8) / 2,
                colorWithAlpha,
                true,
                true
        );
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void onClick(double mX, double mY) {
        // Passing the button itself lets one callback tell buttons apart.
        this.onPress.accept(this);
    }
}
