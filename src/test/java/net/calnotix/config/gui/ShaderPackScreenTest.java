/*
 * Builds a shaderpacks folder of valid and invalid entries, opens the pack screen through the
 * options screen, and drives it by labelled buttons, clicks at list coordinates, dropped files, a
 * file dialog and the mouse wheel. Screen state is read by field name (availablePacks,
 * selectedPack, appliedPack, packEnabled, listScroll, statusMessage, fileDialogFuture) and
 * compared against ShaderPackManager, SPIRVUtils and the written config file. The setup property
 * must be set before the packs directory is looked up, and each test opens its own client through
 * openPackScreen.
 */
package net.calnotix.config.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import example.ExampleClient;
import net.calnotix.Initializer;
import net.calnotix.TestClient;
import net.calnotix.TestPacks;
import net.calnotix.config.Config;
import net.calnotix.render.shader.ShaderPackManager;
import net.calnotix.vulkan.shader.SPIRVUtils;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackScreenTest {
    // Rows of the pack list in a 640x360 screen: the first row's centre, then one row every 38.
    private static final int ROW_X = 300;
    private static final int FIRST_ROW_Y = 102;
    private static final int ROW_PITCH = 38;

    @TempDir
    Path gameDir;
    private Path packs;

    @BeforeEach
    void createPacks() throws Exception {
        // Set before getShaderpacksDirectory is called, so the packs directory is resolved after
        // the temporary game directory is in place.
        System.setProperty("gameDir", this.gameDir.toString());
        this.packs = ShaderPackManager.getShaderpacksDirectory();
        // Five entries: a folder pack, a zip with content at its root, a zip with content one
        // folder down, a zip holding only a readme, and a plain text file; only the first three
        // are expected in the list.
        TestPacks.folder(this.packs.resolve("b-pack"), "include/common.glsl");
        TestPacks.zip(this.packs.resolve("A.zip"), "include/lib.h");
        TestPacks.zip(this.packs.resolve("c.zip"), "c/basic/main.vsh");
        TestPacks.zip(this.packs.resolve("empty.zip"), "readme.txt");
        Files.writeString(this.packs.resolve("notes.txt"), "not a pack");
    }

    private class_310 openPackScreen() {
        class_310 client = TestClient.start(this.gameDir);
        TestClient.press(client, "Shader Packs");
        assertInstanceOf(VShaderPackScreen.class, client.field_1755);
        return client;
    }

    private static void clickRow(class_310 client, int row) {
        // Rows are counted in the visible list, so row 1 is clicked at y 102 + 1 * 38 = 140, and
        // after a scroll the same row index lands on a later pack.
        TestClient.click(client, ROW_X, FIRST_ROW_Y + row * ROW_PITCH);
    }

    private static String status(class_310 client) {
        // The status is read as a text object and compared by its plain string.
        class_2561 message = TestClient.read(client.field_1755, "statusMessage");
        return message.getString();
    }

    @Test
    void listsValidPacksSortedAndSelectsToggles() {
        class_310 client = this.openPackScreen();
        // The readme-only zip and the text file are left out of the list.
        assertEquals(List.of("A.zip", "b-pack", "c.zip"), TestClient.read(client.field_1755, "availablePacks"));

        clickRow(client, 1);
        assertEquals("b-pack", TestClient.read(client.field_1755, "selectedPack"));
        assertTrue(TestClient.isActive(client, "Apply"));

        // After Apply, Apply is inactive until the selection differs from what was applied.
        TestClient.press(client, "Apply");
        assertFalse(TestClient.isActive(client, "Apply"));
        // The toggle's label shows its current state: pressing the On label turns the pack off,
        // which differs from the applied state and enables Apply; pressing the Off label restores
        // the applied state and disables it again.
        TestClient.press(client, "Use selected pack: On");
        assertTrue(TestClient.isActive(client, "Apply"));
        TestClient.press(client, "Use selected pack: Off");
        assertFalse(TestClient.isActive(client, "Apply"));
        // Renders once, so drawing the screen in this state must not throw.
        TestClient.render(client);
    }

    @Test
    void applyLoadsThePackForThisAndTheNextStart() throws Exception {
        class_310 client = this.openPackScreen();
        clickRow(client, 1);
        TestClient.press(client, "Apply");

        assertEquals("Shader pack applied", status(client));
        assertEquals("b-pack", TestClient.read(client.field_1755, "appliedPack"));
        // The applied pack's include folder becomes the only external include path, given as a URI
        // string.
        assertEquals(List.of(this.packs.resolve("b-pack/include").toUri().toString()), SPIRVUtils.getExternalIncludePaths());
        String written = Files.readString(Config.getConfigPath());
        assertTrue(written.contains("\"shaderPackName\": \"b-pack\""), written);

        // A fresh Config plus a reload stands in for a restart: with default settings no pack is
        // active, and only after the client entry points run is b-pack active again, taken from
        // the config file written above.
        Initializer.CONFIG = new Config();
        ShaderPackManager.reloadSelectedPack();
        assertNull(ShaderPackManager.getActivePackName());
        ExampleClient.runClientEntrypoints();
        assertEquals("b-pack", ShaderPackManager.getActivePackName());
    }

    @Test
    void aFailedApplyKeepsThePreviousPack() throws Exception {
        class_310 client = this.openPackScreen();
        // A.zip is applied first so that a previous pack exists to be kept when the next apply
        // fails.
        clickRow(client, 0);
        TestClient.press(client, "Apply");
        String configBefore = Files.readString(Config.getConfigPath());

        clickRow(client, 1);
        try (Stream<Path> files = Files.walk(this.packs.resolve("b-pack"))) {
            // Paths are sorted by depth, deepest first, so each file is deleted before the
            // directory holding it and the b-pack folder itself goes last.
            files.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(path -> path.toFile().delete());
        }
        TestClient.press(client, "Apply");

        // The failed apply leaves the config file unchanged, A.zip active and recorded as applied,
        // and Apply still active because the selection still differs.
        assertEquals("Apply failed: Failed to apply shader pack", status(client));
        assertEquals(configBefore, Files.readString(Config.getConfigPath()));
        assertEquals("A.zip", ShaderPackManager.getActivePackName());
        assertEquals("A.zip", TestClient.read(client.field_1755, "appliedPack"));
        assertTrue(TestClient.isActive(client, "Apply"));
    }

    @Test
    void importsDroppedAndChosenPacksAndRefusesOthers() throws Exception {
        class_310 client = this.openPackScreen();
        // The outside zip has the same name as the existing A.zip and keeps its content one folder
        // down, so importing it must pick a new name.
        Path outside = TestPacks.zip(this.gameDir.resolve("downloads/A.zip"), "wrap/include/x.glsl");

        // Dropping the file imports it as A (2).zip, then selects and enables it.
        client.field_1755.method_29638(List.of(outside));
        assertTrue(Files.isRegularFile(this.packs.resolve("A (2).zip")));
        assertEquals("A (2).zip", TestClient.read(client.field_1755, "selectedPack"));
        assertEquals(true, TestClient.read(client.field_1755, "packEnabled"));
        assertEquals("Imported A (2).zip", status(client));

        // Dropping the text file is refused, and the folder still holds six entries: the five from
        // setup plus A (2).zip.
        client.field_1755.method_29638(List.of(this.packs.resolve("notes.txt")));
        assertTrue(status(client).startsWith("Import failed: Selected file is not a valid"), status(client));
        try (Stream<Path> files = Files.list(this.packs)) {
            assertEquals(6, files.count());
        }

        // The path written to the file named by ZENITY_ANSWER is what the file dialog is expected
        // to return.
        Files.writeString(Path.of(System.getenv("ZENITY_ANSWER")), outside.toString());
        TestClient.press(client, "Import Pack...");
        // The import button stays inactive while the dialog is open.
        assertFalse(TestClient.isActive(client, "Import Pack..."));
        CompletableFuture<?> dialog = TestClient.read(client.field_1755, "fileDialogFuture");
        // The result is checked only after the dialog future completes and one tick runs; the
        // second import of the same name becomes A (3).zip.
        dialog.get();
        TestClient.tick(client);
        assertEquals("A (3).zip", TestClient.read(client.field_1755, "selectedPack"));
        assertTrue(TestClient.isActive(client, "Import Pack..."));
    }

    @Test
    void openFolderHandsTheFolderToTheSystem() {
        class_310 client = this.openPackScreen();
        TestClient.press(client, "Open Pack Folder");
        // OPENED keeps what was handed to the system, and its last entry must be the packs
        // folder's URI string.
        assertEquals(this.packs.toUri().toString(), class_156.OPENED.getLast());
    }

    @Test
    void wheelScrollsWithinTheListAndClicksFollow() throws Exception {
        for (int i = 0; i < 5; i++) {
            TestPacks.folder(this.packs.resolve("more-" + i), "basic/a.fsh");
        }
        class_310 client = this.openPackScreen();
        // Eight packs are 298 tall in a 184 tall view: at most 114 of scroll, 38 a step.
        client.field_1755.method_25401(ROW_X, FIRST_ROW_Y, 0, -1);
        // One wheel step of -1 scrolls down by one row, 38.
        assertEquals(38, (int) TestClient.read(client.field_1755, "listScroll"));
        clickRow(client, 0);
        // With the list scrolled by one row, row 0 now shows the second pack, b-pack.
        assertEquals("b-pack", TestClient.read(client.field_1755, "selectedPack"));

        client.field_1755.method_25401(ROW_X, FIRST_ROW_Y, 0, -10);
        // Ten steps would be 380 but stop at the 114 limit, and ten steps back stop at 0.
        assertEquals(114, (int) TestClient.read(client.field_1755, "listScroll"));
        client.field_1755.method_25401(ROW_X, FIRST_ROW_Y, 0, 10);
        assertEquals(0, (int) TestClient.read(client.field_1755, "listScroll"));
        TestClient.render(client);
    }
}
