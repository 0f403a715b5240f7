/*
 * Splits the row at its midpoint: the right half is the button. Hover shading and clicks are both
 * tested against that same x, so what is drawn and what is clickable agree. A button label too
 * wide for its half scrolls.
 */
package net.calnotix.config.gui.widget;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.calnotix.config.gui.render.GuiRenderer;
import net.calnotix.config.option.ActionOption;
import net.calnotix.vulkan.util.ColorUtil;

/**
 * Shows the option's name on the left and a button with the option's label on the right. Pressing
 * the button runs the option's action.
 */
public class ActionOptionWidget extends OptionWidget<Boolean> {
    private final ActionOption actionOption;

    public ActionOptionWidget(ActionOption option, class_2561 name) {
        super(name);
        this.actionOption = option;
    }

    /**
     * For a 320-wide row at x 160, the button starts at 320.
     */
    private int buttonX() {
        return this.x + this.width / 2;
    }

    @Override
    public void renderWidget(double mouseX, double mouseY) {
        class_327 font = class_310.method_1551().field_1772;
        // Centres an 8-pixel line in the row: for height 20, the text sits (20 - 8) / 2 = 6 below
        // the top.
        int textY = this.y + (this.height - 8) / 2;
        GuiRenderer.guiGraphics.method_27535(font, this.message, this.x + 6, textY, 0xFFFFFFFF);

        int buttonX = this.buttonX();
        int buttonWidth = this.x + this.width - buttonX;
        boolean buttonHovered = this.hovered && mouseX >= buttonX;
        GuiRenderer.fillRoundedBox(buttonX, this.y, buttonWidth, this.height, 2,
                ColorUtil.ARGB.pack(0f, 0f, 0f, buttonHovered ? 0.6f : 0.45f));
        // Leaves 6 pixels of padding on each side, so the label gets buttonWidth - 12, floored at
        // 0 for very narrow rows.
        this.drawClippedMarqueeString(font, this.actionOption.getButtonLabel(), buttonX + 6, this.y,
                Math.max(0, buttonWidth - 12), this.height, textY, 0xFFFFFFFF, true, true);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A press on the name half does nothing, yet it still counts as handled, because the base
        // class returns true once the point is inside the row.
        if (mouseX >= this.buttonX()) {
            this.actionOption.runAction();
        }
    }
}
