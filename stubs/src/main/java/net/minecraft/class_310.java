// Stand-in for Minecraft's client (host): the font, the current screen and a few game-state fields.
package net.minecraft;

public class class_310 {
    private static volatile class_310 instance;

    public class_327 field_1772;
    public class_437 field_1755;
    public class_757 field_1773;
    public Object field_1687;
    public class_746 field_1724;
    public class_315 field_1690 = new class_315();

    private final int guiWidth;
    private final int guiHeight;
    private final class_1060 textureManager = new class_1060();

    public class_310(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.field_1772 = new class_327();
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Shows the screen (null: none). */
    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            screen.init(this, this.guiWidth, this.guiHeight);
        }
    }

    /** Texture manager. */
    public class_1060 method_1531() {
        return this.textureManager;
    }

    /** Whether the game is paused. */
    public boolean method_1493() {
        return false;
    }

    /** Overlay (none). */
    public Object method_18506() {
        return null;
    }

    /** Camera entity (none). */
    public class_1297 method_1560() {
        return null;
    }
}
