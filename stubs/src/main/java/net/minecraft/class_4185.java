// Stand-in for Minecraft's button widget (host); a plain box drawn on Java2D.
package net.minecraft;

public class class_4185 implements class_364 {
    public boolean field_22763 = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final OnPress onPress;
    private class_2561 message;

    protected class_4185(int x, int y, int width, int height, class_2561 message, OnPress onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return this.message;
    }

    public int method_46426() {
        return this.x;
    }

    public int method_46427() {
        return this.y;
    }

    public int method_25368() {
        return this.width;
    }

    public int method_25364() {
        return this.height;
    }

    /** A primary press inside an active button runs its action. */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // A press only runs the action here, while the game's button also plays the click sound.
        if (!this.field_22763 || event.method_74245() != 0 || !method_25405(event.comp_4798(), event.comp_4799())) {
            return false;
        }
        this.onPress.onPress(this);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    /**
     * Flat grey boxes stand in for the game's button sprites. A message wider than the button is
     * not scrolled or clipped, as it is in the game.
     */
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        boolean hovered = this.field_22763 && method_25405(mouseX, mouseY);
        int fill = !this.field_22763 ? 0xFF2A2A2A : hovered ? 0xFF6A6A6A : 0xFF464646;
        int border = !this.field_22763 ? 0xFF1A1A1A : hovered ? 0xFFFFFFFF : 0xFF101010;
        g.method_25294(this.x, this.y, this.x + this.width, this.y + this.height, border);
        g.method_25294(this.x + 1, this.y + 1, this.x + this.width - 1, this.y + this.height - 1, fill);
        class_327 font = class_310.method_1551().field_1772;
        int textColor = this.field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0;
        g.method_27534(font, this.message, this.x + this.width / 2, this.y + (this.height - 8) / 2, textColor);
    }

    public interface OnPress {
        void onPress(class_4185 button);
    }

    public static class Builder {
        private final class_2561 message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(class_2561 message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Position and size. */
        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(this.x, this.y, this.width, this.height, this.message, this.onPress);
        }
    }
}
