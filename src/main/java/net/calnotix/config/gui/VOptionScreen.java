/*
 * Builds the options screen's rows from a fixed list of three action options and lays them out as
 * a centred column. Each frame it draws them over a dark backdrop. method_25426 empties the row
 * list and rebuilds it, so running it again leaves no stale rows. method_25394 points GuiRenderer
 * at the frame's draw context before it draws anything, because every GuiRenderer call goes
 * through that context. Each row's action opens a child screen and passes this screen in as its
 * parent.
 */
package net.calnotix.config.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.calnotix.config.gui.render.GuiRenderer;
import net.calnotix.config.gui.widget.OptionWidget;
import net.calnotix.config.gui.widget.VButtonWidget;
import net.calnotix.config.option.ActionOption;
import net.calnotix.config.option.Option;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.util.ColorUtil;

/**
 * The mod's options screen. Each option is a row that opens one of the mod's screens; Done and
 * Escape return to the parent.
 */
public class VOptionScreen extends class_437 {
    /**
     * The accent colour of the rule under the title: pack(0.58, 0.12, 0.14, 1) gives 0xFF941F24.
     */
    public static final int RED = ColorUtil.ARGB.pack(0.58f, 0.12f, 0.14f, 1.0f);

    /**
     * Rows are 20 high with a 6-pixel gap, so row i starts at y = 40 + 26 * i, giving 40, 66 and
     * 92.
     */
    private static final int ROW_WIDTH = 320;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 6;

    private final class_437 parent;
    private final List<OptionWidget<?>> optionWidgets = new ArrayList<>();
    private VButtonWidget doneButton;

    public VOptionScreen(class_437 parent) {
        super(class_2561.method_43471("calnotix.options.title"));
        this.parent = parent;
    }

    /**
     * A new list is built on each layout pass, and every action captures this screen as the screen
     * to come back to.
     */
    private List<Option<?>> createOptions() {
        return List.of(
                new ActionOption(class_2561.method_43471("calnotix.options.shaderPacks"),
                        class_2561.method_43471("calnotix.options.buttons.open"),
                        () -> this.field_22787.method_1507(new VShaderPackScreen(this))),
                new ActionOption(class_2561.method_43471("calnotix.options.dlssRuntime"),
                        class_2561.method_43471("calnotix.options.buttons.open"),
                        () -> this.field_22787.method_1507(new VDlssDownloadScreen(this))),
                new ActionOption(class_2561.method_43471("calnotix.options.xessRuntime"),
                        class_2561.method_43471("calnotix.options.buttons.open"),
                        () -> this.field_22787.method_1507(new VXessDownloadScreen(this))));
    }

    @Override
    protected void method_25426() {
        // Both this list and the screen's children are emptied before rebuilding, so each row is
        // drawn and registered once.
        this.optionWidgets.clear();
        this.method_37067();

        // Centres the column: on a 640-wide window, x = (640 - 320) / 2 = 160.
        int x = (this.field_22789 - ROW_WIDTH) / 2;
        int y = 40;
        for (Option<?> option : this.createOptions()) {
            OptionWidget<?> widget = option.createWidget();
            widget.setPosition(x, y, ROW_WIDTH, ROW_HEIGHT);
            // Registered through method_25429 so presses reach the widget, and kept in the list so
            // that render can draw it.
            this.optionWidgets.add(this.method_25429(widget));
            y += ROW_HEIGHT + ROW_GAP;
        }

        // Done is 150 wide, centred horizontally, with its top 32 pixels above the bottom edge,
        // and it calls method_25419 when pressed.
        this.doneButton = this.method_25429(new VButtonWidget((this.field_22789 - 150) / 2, this.field_22790 - 32, 150,
                ROW_HEIGHT, class_2561.method_43471("gui.done"), button -> this.method_25419()));
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        // Must be set before any GuiRenderer call below, since all of them draw through this
        // field.
        GuiRenderer.guiGraphics = guiGraphics;
        VRenderSystem.enableBlend();

        GuiRenderer.fill(0, 0, this.field_22789, this.field_22790, ColorUtil.ARGB.pack(0.04f, 0.04f, 0.04f, 0.96f));
        GuiRenderer.drawCenteredString(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
        // A one-pixel rule from y 30 to 31, spanning the row column's width.
        GuiRenderer.fill((this.field_22789 - ROW_WIDTH) / 2, 30, (this.field_22789 + ROW_WIDTH) / 2, 31, RED);

        for (OptionWidget<?> widget : this.optionWidgets) {
            widget.render(mouseX, mouseY);
        }
        this.doneButton.render(mouseX, mouseY);
    }
}
