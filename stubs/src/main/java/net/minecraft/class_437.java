// Stand-in for Minecraft's screen (host): children, focus, input routing and drawing of buttons.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class class_437 {
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    protected class_2561 field_22785;

    private final List<class_364> children = new ArrayList<>();
    private final List<class_4185> renderables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Host entry: the screen is shown (or resized) at this GUI size. */
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    /** Init hook: builds the widgets. */
    protected void method_25426() {
    }

    /** Removes every child and drawn widget. */
    protected void method_37067() {
        this.children.clear();
        this.renderables.clear();
        this.focused = null;
    }

    /** Adds an input listener. */
    protected <T extends class_364> T method_25429(T child) {
        this.children.add(child);
        return child;
    }

    /** Adds an input listener that is drawn too (a button). */
    protected <T extends class_364> T method_37063(T child) {
        this.children.add(child);
        if (child instanceof class_4185 button) {
            this.renderables.add(button);
        }
        return child;
    }

    /** Close: back to no screen. */
    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    /** Tick, 20 times a second. */
    public void method_25393() {
    }

    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        for (class_4185 button : List.copyOf(this.renderables)) {
            button.method_25394(g, mouseX, mouseY, partialTick);
        }
    }

    public boolean method_25402(class_11909 event, boolean doubleClick) {
        for (class_364 child : method_25396()) {
            if (child.method_25402(event, doubleClick)) {
                method_25395(child);
                if (event.method_74245() == 0) {
                    method_25398(true);
                }
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(class_11909 event) {
        method_25398(false);
        return method_19355(event.comp_4798(), event.comp_4799())
                .filter(child -> child.method_25406(event))
                .isPresent();
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return method_19355(mouseX, mouseY)
                .filter(child -> child.method_25401(mouseX, mouseY, scrollX, scrollY))
                .isPresent();
    }

    /** The children, as a snapshot (safe to iterate while handlers rebuild the screen). */
    public List<? extends class_364> method_25396() {
        return List.copyOf(this.children);
    }

    public void method_25395(class_364 focused) {
        this.focused = focused;
    }

    public void method_25398(boolean dragging) {
        this.dragging = dragging;
    }

    /** The first child under the pointer. */
    public Optional<class_364> method_19355(double x, double y) {
        for (class_364 child : method_25396()) {
            if (child.method_25405(x, y)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    /** Files dropped on the window. */
    public void method_29638(List<Path> paths) {
    }
}
