/*
 * Shows a screen that installs a DLSS runtime through DlssRuntimeInstaller.installLatest on a
 * background thread while the interface keeps drawing. method_25426 lays out four buttons in two
 * rows and registers them. The install button starts a CompletableFuture, and each frame
 * method_25394 polls it through handleInstallResult, which turns the finished result into a
 * colored status message. While the future is pending, updateButtonState disables all four
 * buttons. installFuture and installHandled together make sure each result is applied once.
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
import net.calnotix.vulkan.upscaling.dlss.DlssRuntimeInstaller;
import net.calnotix.vulkan.util.ColorUtil;

public class VDlssDownloadScreen extends class_437 {
    private final class_437 parent;
    /**
     * Holds the four widgets so that registration and per-frame rendering go through them in the
     * same order.
     */
    private final List<VButtonWidget> buttons = Lists.newArrayList();

    private VButtonWidget viewTermsButton;
    private VButtonWidget viewDlssPageButton;
    private VButtonWidget installButton;
    private VButtonWidget backButton;

    private class_2561 statusMessage = class_2561.method_43471("calnotix.dlssInstaller.status.idle");
    private int statusColor = 0xFFD8D8D8;
    /**
     * Stays null until the first install; a non-null future that is not done is what counts as
     * busy.
     */
    private CompletableFuture<DlssRuntimeInstaller.InstallResult> installFuture;
    /**
     * Keeps handleInstallResult from reapplying a finished result on every later frame;
     * beginInstall resets it for each new install.
     */
    private boolean installHandled;

    public VDlssDownloadScreen(class_437 parent) {
        super(class_2561.method_43471("calnotix.dlssInstaller.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Clearing first means that calling this layout again re-adds the buttons instead of
        // adding a second set.
        this.buttons.clear();
        this.method_37067();

        int buttonHeight = 20;
        int buttonWidth = 170;
        int wideButtonWidth = 210;
        int gap = 8;
        // Worked layout for a 854x240 area: bottomY 208 and topRowY 180, with centerX 427. The
        // wide buttons start at 213 and 431, and the narrow ones at 253 and 431, so each pair sits
        // 8 apart around the center.
        int bottomY = this.field_22790 - 32;
        int topRowY = bottomY - buttonHeight - gap;
        int centerX = this.field_22789 / 2;

        this.viewTermsButton = new VButtonWidget(
                centerX - wideButtonWidth - gap / 2,
                topRowY,
                wideButtonWidth,
                buttonHeight,
                class_2561.method_43471("calnotix.dlssInstaller.button.viewTerms"),
                button -> class_156.method_668().method_670(DlssRuntimeInstaller.RTX_SDK_LICENSE_URL)
        );
        this.viewDlssPageButton = new VButtonWidget(
                centerX + gap / 2,
                topRowY,
                wideButtonWidth,
                buttonHeight,
                class_2561.method_43471("calnotix.dlssInstaller.button.viewDlssPage"),
                button -> class_156.method_668().method_670(DlssRuntimeInstaller.DLSS_PAGE_URL)
        );
        this.installButton = new VButtonWidget(
                centerX - buttonWidth - gap / 2,
                bottomY,
                buttonWidth,
                buttonHeight,
                class_2561.method_43471("calnotix.dlssInstaller.button.install"),
                button -> this.beginInstall()
        );
        this.backButton = new VButtonWidget(
                centerX + gap / 2,
                bottomY,
                buttonWidth,
                buttonHeight,
                class_2561.method_43471("calnotix.dlssInstaller.button.back"),
                button -> this.field_22787.method_1507(this.parent)
        );

        this.buttons.add(this.viewTermsButton);
        this.buttons.add(this.viewDlssPageButton);
        this.buttons.add(this.installButton);
        this.buttons.add(this.backButton);

        for (VButtonWidget button : this.buttons) {
            this.method_25429(button);
        }

        // Applies the busy state right away, so a layout rebuilt during a pending install keeps
        // the buttons disabled.
        this.updateButtonState();
    }

    private void beginInstall() {
        // Ignores the request while an install is still running; a future that has finished may be
        // replaced.
        if (this.installFuture != null && !this.installFuture.isDone()) {
            return;
        }

        this.installHandled = false;
        this.statusMessage = class_2561.method_43471("calnotix.dlssInstaller.status.installing");
        this.statusColor = 0xFFFFFFFF;
        // Runs installLatest on the common ForkJoinPool rather than the calling thread; the result
        // is picked up later by polling, not by a callback.
        this.installFuture = CompletableFuture.supplyAsync(DlssRuntimeInstaller::installLatest);
        this.updateButtonState();
    }

    private void handleInstallResult() {
        // Returns early when no install was started, when it is still running, or when its result
        // was already applied.
        if (this.installFuture == null || !this.installFuture.isDone() || this.installHandled) {
            return;
        }

        this.installHandled = true;
        // The future is done here, so join returns at once. If installLatest threw, join rethrows
        // that failure wrapped in a CompletionException on this thread.
        DlssRuntimeInstaller.InstallResult result = this.installFuture.join();
        this.statusMessage = class_2561.method_43470(result.message());
        // Green tint on success and red on failure; the status message comes from the result
        // either way.
        this.statusColor = result.success() ? 0xFF98FF98 : 0xFFFF9090;
        this.updateButtonState();
    }

    private void updateButtonState() {
        // The null checks allow this to run before method_25426 has created the buttons.
        boolean busy = this.installFuture != null && !this.installFuture.isDone();
        if (this.viewTermsButton != null) {
            this.viewTermsButton.active = !busy;
        }
        if (this.viewDlssPageButton != null) {
            this.viewDlssPageButton.active = !busy;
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
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Walks the registered children in order and stops at the first that consumes the event.
        // Only then is method_25398(true) called, and only when event.method_74245() is 0.
        for (class_364 guiEventListener : this.method_25396()) {
            if (guiEventListener.method_25402(event, doubleClick)) {
                this.method_25395(guiEventListener);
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
        // Reset before dispatch, whether or not any listener under the cursor takes the event.
        this.method_25398(false);
        return this.method_19355(event.comp_4798(), event.comp_4799())
                .filter(guiEventListener -> guiEventListener.method_25406(event))
                .isPresent();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        // Polled before drawing so that a result finished since the last frame already shows in
        // this one.
        this.handleInstallResult();

        // GuiRenderer draws through this static field, so it must be set before any of the
        // GuiRenderer calls below.
        GuiRenderer.guiGraphics = guiGraphics;
        VRenderSystem.enableBlend();

        int backgroundColor = ColorUtil.ARGB.pack(0.04f, 0.04f, 0.04f, 0.96f);
        int panelColor = ColorUtil.ARGB.pack(0.02f, 0.02f, 0.02f, 0.85f);

        GuiRenderer.fill(0, 0, this.field_22789, this.field_22790, backgroundColor);

        // Clamped to the screen: at 854x240 the panel is 560x150 with its left edge at 147.
        int panelWidth = Math.min(560, this.field_22789 - 40);
        int panelHeight = Math.min(220, this.field_22790 - 90);
        int panelX = (this.field_22789 - panelWidth) / 2;
        int panelY = 36;

        GuiRenderer.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, panelColor);
        GuiRenderer.renderBorder(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 1, VOptionScreen.RED);

        GuiRenderer.drawCenteredString(this.field_22793, this.field_22785, this.field_22789 / 2, panelY + 10, 0xFFFFFFFF);

        int textX = panelX + 12;
        int textWidth = panelWidth - 24;
        int y = panelY + 30;

        y = this.drawWrappedParagraph(class_2561.method_43471("calnotix.dlssInstaller.body.1"), textX, y, textWidth, 0xFFE6E6E6);
        y = this.drawWrappedParagraph(class_2561.method_43471("calnotix.dlssInstaller.body.2"), textX, y, textWidth, 0xFFE6E6E6);
        y = this.drawWrappedParagraph(class_2561.method_43471("calnotix.dlssInstaller.body.3"), textX, y, textWidth, 0xFFE6E6E6);
        y = this.drawWrappedParagraph(class_2561.method_43471("calnotix.dlssInstaller.body.4"), textX, y, textWidth, 0xFFE6E6E6);

        // The status box is anchored 42 above the panel bottom, independent of where the body
        // paragraphs ended.
        int statusBoxY = panelY + panelHeight - 42;
        GuiRenderer.fill(textX - 4, statusBoxY - 4, panelX + panelWidth - 12, statusBoxY + 20, ColorUtil.ARGB.pack(0.08f, 0.08f, 0.08f, 0.9f));
        GuiRenderer.renderBorder(textX - 4, statusBoxY - 4, panelX + panelWidth - 12, statusBoxY + 20, 1, ColorUtil.ARGB.pack(0.3f, 0.0f, 0.0f, 0.8f));
        List<class_5481> statusLines = this.field_22793.method_1728(this.statusMessage, textWidth);
        int statusY = statusBoxY;
        for (class_5481 line : statusLines) {
            GuiRenderer.drawString(this.field_22793, line, textX, statusY, this.statusColor);
            statusY += 10;
        }

        for (VButtonWidget button : this.buttons) {
            button.render(mouseX, mouseY);
        }
    }

    /**
     * Returns the y for the next paragraph, 10 per wrapped line plus an 8 gap: three lines from y
     * 66 draw at 66, 76 and 86, then return 104.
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
