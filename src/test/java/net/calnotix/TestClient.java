package net.calnotix;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;

import example.ExampleClient;
import net.calnotix.config.gui.widget.ActionOptionWidget;
import net.calnotix.config.gui.widget.VAbstractWidget;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Drives the mod as the example client does: starts it on a game directory, then presses, draws
 * and ticks the current screen.
 */
public final class TestClient {
    private TestClient() {
    }

    /** Runs the mod's client entrypoint on the game directory and opens its options screen. */
    public static class_310 start(Path gameDir) {
        System.setProperty("gameDir", gameDir.toString());
        ExampleClient.runClientEntrypoints();
        class_310 client = new class_310(640, 360);
        ExampleClient.openConfigScreen(client);
        return client;
    }

    public static void click(class_310 client, double x, double y) {
        class_11909 event = new class_11909(x, y, 0);
        client.field_1755.method_25402(event, false);
        if (client.field_1755 != null) {
            client.field_1755.method_25406(event);
        }
    }

    /** Presses the centre of the button whose label (or, for an option row, whose name) is given. */
    public static void press(class_310 client, String label) {
        for (class_364 child : client.field_1755.method_25396()) {
            if (child instanceof class_4185 button && button.method_25369().getString().equals(label)) {
                click(client, button.method_46426() + button.method_25368() / 2.0, button.method_46427() + button.method_25364() / 2.0);
                return;
            }
            if (child instanceof VAbstractWidget widget && widget.message.getString().equals(label)) {
                // An option row's button is its right half.
                int x = widget instanceof ActionOptionWidget ? widget.x + widget.width * 3 / 4 : widget.x + widget.width / 2;
                click(client, x, widget.y + widget.height / 2.0);
                return;
            }
        }
        throw new AssertionError("No button labelled " + label);
    }

    public static boolean isActive(class_310 client, String label) {
        for (class_364 child : client.field_1755.method_25396()) {
            if (child instanceof class_4185 button && button.method_25369().getString().equals(label)) {
                return button.field_22763;
            }
            if (child instanceof VAbstractWidget widget && widget.message.getString().equals(label)) {
                return widget.active;
            }
        }
        throw new AssertionError("No button labelled " + label);
    }

    /** Draws the current screen as one frame of the window. */
    public static BufferedImage render(class_310 client) {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        client.field_1755.method_25394(new class_332(g), 0, 0, 0f);
        g.dispose();
        return image;
    }

    public static void tick(class_310 client) {
        client.field_1755.method_25393();
    }

    /** Reads a screen's private state that is shown only as drawn text. */
    @SuppressWarnings("unchecked")
    public static <T> T read(class_437 screen, String fieldName) {
        try {
            Field field = screen.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
