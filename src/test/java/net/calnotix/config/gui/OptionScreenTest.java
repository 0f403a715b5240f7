/*
 * Starts a test client in a temporary game directory, then presses buttons by label and checks
 * which screen object field_1755 holds after each press. The options object captured at the start
 * must be the same instance after leaving each sub-screen, so returning from a sub-screen goes
 * back to that object and does not build a new one. Done is the only step that leaves field_1755
 * null.
 */
package net.calnotix.config.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.calnotix.TestClient;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionScreenTest {
    @TempDir
    Path gameDir;

    @Test
    void eachActionOpensItsScreenAndBackReturns() {
        class_310 client = TestClient.start(this.gameDir);
        class_437 options = assertInstanceOf(VOptionScreen.class, client.field_1755);

        TestClient.press(client, "Shader Packs");
        assertInstanceOf(VShaderPackScreen.class, client.field_1755);
        TestClient.press(client, "Back");
        assertSame(options, client.field_1755);

        TestClient.press(client, "NVIDIA DLSS Runtime");
        assertInstanceOf(VDlssDownloadScreen.class, client.field_1755);
        TestClient.press(client, "Back");
        assertSame(options, client.field_1755);

        TestClient.press(client, "Intel XeSS Runtime");
        assertInstanceOf(VXessDownloadScreen.class, client.field_1755);
        // Here the sub-screen's method_25419 is called directly instead of pressing a button, and
        // it must also restore the same options instance.
        client.field_1755.method_25419();
        assertSame(options, client.field_1755);

        TestClient.press(client, "Done");
        assertNull(client.field_1755);
    }
}
