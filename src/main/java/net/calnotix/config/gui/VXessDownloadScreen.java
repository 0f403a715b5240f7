/*
 * Shows an install page for the XeSS runtime: a dark panel with a title, four wrapped paragraphs
 * and a status box, with four buttons below it. Two buttons open the terms and page URLs, one
 * starts the install and one returns to the parent. beginInstall runs
 * XessRuntimeInstaller.installLatest on a background thread. Each frame, method_25394 first calls
 * handleInstallResult, which polls the future and copies a finished result into statusMessage and
 * statusColor exactly once. updateButtonState disables every button while the future is unfinished
 * and enables them again once it completes.
 */
package net.calnotix.config.gui;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.calnotix.config.gui.render.GuiRenderer;
import net.calnotix.config.gui.widget.VButtonWidget;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.upscaling.xess.XessRuntimeInstaller;
import net.calnotix.vulkan.util.ColorUtil;

public class VXessDownloadScreen extends class_437 {
    /**
     * Screen shown again by the back button and by method_25419.
     */
    private final class_437 parent;
    private final List<VButtonWidget> buttons = Lists.newArrayList();
    private VButtonWidget viewTermsButton;
    private VButtonWidget viewXessPageButton;
    private VButtonWidget installButton;
    private VButtonWidget backButton;

    /**
     * Stays null until the first install. Completion is polled from the render path rather than
     * handled in a callback, so the status fields are only written by beginInstall and
     * handleInstallResult and never by the worker thread.
     */
    private CompletableFuture<XessRuntimeInstaller.InstallResult> installFuture;
    /**
     * Makes sure a finished result is applied once per install; beginInstall resets it for each
     * new run.
     */
    private boolean installHandled;
    private class_2561 statusMessage = class_2561.method_43471("calnotix.xessInstaller.status.idle");
    /**
     * ARGB colour of the status text: grey while idle, white while installing, then green or red
     * depending on the result.
     */
    private int statusColor = 0xFFD8D8D8;

    public VXessDownloadScreen(class_437 parent) {
        super(class_2561.method_43471("calnotix.xessInstaller.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Clearing both the local list and the registered children keeps a repeat call from
        // stacking duplicate buttons.
        this.buttons.clear();
        this.method_37067();

        int buttonHeight = 20;
        int buttonWidth = 170;
        int wideButtonWidth = 210;
        int gap = 8;
        // The bottom row sits 32 px above the screen bottom, and the top row sits one button
        // height plus the gap above it. For example, a screen height of 240 gives bottomY 208 and
        // topRowY 180.
        int bottomY = this.field_22790 - 32;
        int topRowY = bottomY - buttonHeight - gap;
        int centerX = this.field_22789 / 2;

        // Each pair sits gap/2 either side of the centre. With a screen width of 854, centerX is
        // 427, so the wide buttons span 213..423 and 431..641, leaving an 8 px gap.
        this.viewTermsButton = new VButtonWidget(
                centerX - wideButtonWidth - (gap / 2),
                topRowY,
                wideButtonWidth,
                buttonHeight,
                class_2561.method_43471("calnotix.xessInstaller.button.viewTerms"),
                button -> class_156.method_668().method_670(XessRuntimeInstaller.XESS_LICENSE_URL)
        );
        this.viewXessPageButton = new VButtonWidget(
                centerX + (gap / 2),
                topRowY,
                wideButtonWidth,
                buttonHeight,
                class_2561.method_43471("calnotix.xessInstaller.button.viewXessPage"),
                button -> class_156.method_668().method_670(XessRuntimeInstaller.XESS_PAGE_URL)
        );
        this.installButton = new VButtonWidget(
                centerX - buttonWidth - (gap / 2),
                bottomY,
                buttonWidth,
                buttonHeight,
                class_2561.method_43471("calnotix.xessInstaller.button.install"),
                button -> this.beginInstall()
        );
        this.backButton = new VButtonWidget(
                centerX + (gap / 2),
                bottomY,
                buttonWidth,
                buttonHeight,
                class_2561.method_43471("calnotix.xessInstaller.button.back"),
                button -> this.field_22787.method_1507(this.parent)
        );

        // List order is the order the buttons are registered as children, which is also the order
        // clicks are offered to them and the order they are drawn.
        this.buttons.add(this.viewTermsButton);
        this.buttons.add(this.viewXessPageButton);
        this.buttons.add(this.installButton);
        this.buttons.add(this.backButton);

        for (VButtonWidget button : this.buttons) {
            this.method_25429(button);
        }

        // Called at the end so that buttons rebuilt while an install is still running stay
        // disabled.
        this.updateButtonState();
    }

    private void beginInstall() {
        // Presses are ignored while an install is running; a finished future is simply replaced by
        // a new one.
        if (this.installFuture != null && !this.installFuture.isDone()) {
            return;
        }

        // The flag is reset before the new future is stored so that handleInstallResult will pick
        // up this run's result.
        this.installHandled = false;
        this.statusMessage = class_2561.method_43471("calnotix.xessInstaller.status.installing");
        this.statusColor = 0xFFFFFFFF;
        // supplyAsync without an executor runs installLatest on the common ForkJoinPool, so the
        // render thread is not blocked.
        this.installFuture = CompletableFuture.supplyAsync(XessRuntimeInstaller::installLatest);
        this.updateButtonState();
    }

    private void handleInstallResult() {
        // Runs every frame, but only does work on the first frame after the future completes.
        if (this.installFuture == null || !this.installFuture.isDone() || this.installHandled) {
            return;
        }

        this.installHandled = true;
        // Because isDone was checked above, join returns at once instead of waiting.
        XessRuntimeInstaller.InstallResult result = this.installFuture.join();
        // The result message is used as literal text, unlike the fixed strings on this screen,
        // which are translation keys.
        this.statusMessage = class_2561.method_43470(result.message());
        this.statusColor = result.success() ? 0xFF98FF98 : 0xFFFF9090;
        this.updateButtonState();
    }

    private void updateButtonState() {
        // The null checks cover the case where this runs before method_25426 has created the
        // buttons.
        boolean busy = this.installFuture != null && !this.installFuture.isDone();
        if (this.viewTermsButton != null) {
            this.viewTermsButton.active = !busy;
        }
        if (this.viewXessPageButton != null) {
            this.viewXessPageButton.active = !busy;
        }
        if (this.installButton != null) {
            this.installButton.active = !busy;
        }
        if (this.backButton != null) {
            this.backButton.active = !busy;
        }
    }

    @Override
    public void method_25419() {
        // Escape goes straight back to the parent even during an install; the background task is
        // not cancelled.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The first child whose own handler accepts the click takes focus and stops the loop, so
        // only one element receives each press.
        for (class_364 element : this.method_25396()) {
            if (element.method_25402(event, doubleClick)) {
                this.method_25395(element);
                // Only button 0 starts dragging.
                if (event.method_74245() == 0) {
                    this.method_25398(true);
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Dragging is cleared before the release is passed to the element under the cursor
        // position, which is looked up from the event's coordinates.
        this.method_25398(false);
        return this.method_19355(event.comp_4798(), event.comp_4799()).filter(guiEventListener -> guiEventListener.method_25406(event)).isPresent();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        // Polling before drawing means the status text and button states on this frame already
        // reflect an install that has just finished.
        this.handleInstallResult();

        // GuiRenderer draws through this static field, so it must be set before any GuiRenderer
        // call in the frame.
        GuiRenderer.guiGraphics = guiGraphics;
        VRenderSystem.enableBlend();

        int backgroundColor = ColorUtil.ARGB.pack(0.04F, 0.04F, 0.04F, 0.96F);
        int panelColor = ColorUtil.ARGB.pack(0.02F, 0.02F, 0.02F, 0.85F);

        GuiRenderer.fill(0, 0, this.field_22789, this.field_22790, backgroundColor);

        // The panel is capped at 560 by 220, keeping 20 px side margins and 90 px of vertical
        // room. For example, an 854 by 480 screen gives panelWidth 560, panelHeight 220 and panelX
        // 147.
        int panelWidth = Math.min(560, this.field_22789 - 40);
        int panelHeight = Math.min(220, this.field_22790 - 90);
        int panelX = (this.field_22789 - panelWidth) / 2;
        int panelY = 36;

        GuiRenderer.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, panelColor);
        GuiRenderer.renderBorder(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 1, VOptionScreen.RED);

        GuiRenderer.drawCenteredString(this.field_22793, this.field_22785, this.field_22789 / 2, panelY + 10, 0xFFFFFFFF);

        int textX = panelX + 12;
        int textWidth = panelWidth - 24;
        // Paragraphs start 30 px below the panel top, under the title drawn at +10.
        int y = panelY + 30;
        y = this.drawWrappedParagraph(class_2561.method_43471("calnotix.xessInstaller.body.1"), textX, y, textWidth, 0xFFE6E6E6);
        y = this.drawWrappedParagraph(class_2561.method_43471("calnotix.xessInstaller.body.2"), textX, y, textWidth, 0xFFE6E6E6);
        y = this.drawWrappedParagraph(class_2561.method_43471("calnotix.xessInstaller.body.3"), textX, y, textWidth, 0xFFE6E6E6);
        y = this.drawWrappedParagraph(class_2561.method_43471("calnotix.xessInstaller.body.4"), textX, y, textWidth, 0xFFE6E6E6);

        // The status box is anchored 42 px above the panel bottom and does not depend on where the
        // paragraphs ended.
        int statusBoxY = panelY + panelHeight - 42;
        GuiRenderer.fill(textX - 4, statusBoxY - 4, panelX + panelWidth - 12, statusBoxY + 20,
                ColorUtil.ARGB.pack(0.08F, 0.08F, 0.08F, 0.9F));
        GuiRenderer.renderBorder(textX - 4, statusBoxY - 4, panelX + panelWidth - 12, statusBoxY + 20, 1,
                ColorUtil.ARGB.pack(0.3F, 0.0F, 0.0F, 0.8F));
        List<class_5481> statusLines = this.field_22793.method_1728(this.statusMessage, textWidth);
        int statusY = statusBoxY;
        for (class_5481 line : statusLines) {
            GuiRenderer.drawString(this.field_22793, line, textX, statusY, this.statusColor);
            statusY += 10;
        }

        // Buttons are drawn last so they sit on top of the panel.
        for (VButtonWidget button : this.buttons) {
            button.render(mouseX, mouseY);
        }
    }

    /**
     * Returns the y just below the last line plus an 8 px paragraph gap. For example, three lines
     * starting at 66 are drawn at 66, 76 and 86, and the method returns 104.
     */
    private int drawWrappedParagraph(class_2561 paragraph, int x, int y, int width, int color) {
        List<class_5481> lines = new ArrayList<>(this.field_22793.method_1728(paragraph, width));
        for (class_5481 line : lines) {
            GuiRenderer.drawString(this.field_22793, line, x, y, color);
            y += 10;
        }

        return y + 8;
    }
}
