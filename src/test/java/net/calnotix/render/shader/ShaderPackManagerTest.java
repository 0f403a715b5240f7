/*
 * Exercises ShaderPackManager against a shaderpacks folder inside a temporary game directory:
 * finding packs, importing under numbered names, serving shader files from the active pack, and
 * starting with a broken selection. Each test sets gameDir and runs the Initializer first, so
 * Initializer.CONFIG exists before a test edits it. TestPacks writes each entry with its own path
 * as content, which the content checks compare against.
 */
package net.calnotix.render.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.calnotix.Initializer;
import net.calnotix.TestPacks;
import net.calnotix.config.Config;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackManagerTest {
    @TempDir
    Path gameDir;
    private Path packs;

    @BeforeEach
    void start() {
        System.setProperty("gameDir", this.gameDir.toString());
        this.packs = ShaderPackManager.getShaderpacksDirectory();
        // Runs client initialization so Initializer.CONFIG is set; the broken-pack test changes it
        // and starts again.
        new Initializer().onInitializeClient();
    }

    @Test
    void detectsPackContentAtTheRootOrOneFolderDown() throws Exception {
        // Upper-case extensions still count, and content may sit at the root or one folder down;
        // too-deep.zip is two folders down, no-shaders has only txt and md files, and other.jar is
        // not a zip.
        TestPacks.zip(this.packs.resolve("Wrapped.ZIP"), "wrap/basic/Main.VSH");
        TestPacks.folder(this.packs.resolve("flat"), "include/common.json");
        TestPacks.zip(this.packs.resolve("too-deep.zip"), "a/b/include/x.glsl");
        TestPacks.folder(this.packs.resolve("no-shaders"), "include/readme.txt", "basic/notes.md");
        TestPacks.zip(this.packs.resolve("other.jar"), "include/x.glsl");

        // The order flat, Wrapped.ZIP ignores case, since a case-sensitive order would put the
        // capital W first.
        assertEquals(List.of("flat", "Wrapped.ZIP"), ShaderPackManager.enumeratePacks());
    }

    @Test
    void importKeepsExistingPacksUnderNumberedNames() throws Exception {
        Path zip = TestPacks.zip(this.gameDir.resolve("in/pack.zip"), "include/x.glsl");
        Path folder = TestPacks.folder(this.gameDir.resolve("in/.x"), "basic/a.fsh");

        assertEquals("pack.zip", ShaderPackManager.importPack(zip));
        // Each repeat import adds " (n)" from 2 upward, placed before the .zip extension.
        assertEquals("pack (2).zip", ShaderPackManager.importPack(zip));
        assertEquals("pack (3).zip", ShaderPackManager.importPack(zip));
        // The folder .x gets its suffix at the end, .x (2), so its leading dot is kept as part of
        // the name and not read as an extension.
        assertEquals(".x", ShaderPackManager.importPack(folder));
        assertEquals(".x (2)", ShaderPackManager.importPack(folder));
        assertEquals("basic/a.fsh", Files.readString(this.packs.resolve(".x (2)/basic/a.fsh")));
        // A source that does not exist throws IOException.
        assertThrows(java.io.IOException.class, () -> ShaderPackManager.importPack(this.gameDir.resolve("in/missing.zip")));
    }

    @Test
    void shaderResourcesComeOnlyFromInsideTheActivePack() throws Exception {
        // Before any pack is applied, no resource is served.
        assertNull(ShaderPackManager.openShaderResource("include/x.glsl"));
        TestPacks.zip(this.packs.resolve("p.zip"), "p/include/x.glsl", "outside.glsl");
        ShaderPackManager.applySelection("p.zip", true);

        try (InputStream in = ShaderPackManager.openShaderResource("include/x.glsl")) {
            // The pack's content is one folder down, under p/, and is still served by a
            // root-relative path.
            assertEquals("p/include/x.glsl", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A path that climbs out with .., one naming a directory, and a blank one all return null.
        assertNull(ShaderPackManager.openShaderResource("../outside.glsl"));
        assertNull(ShaderPackManager.openShaderResource("include"));
        assertNull(ShaderPackManager.openShaderResource(" "));
    }

    @Test
    void aBrokenSelectedPackFallsBackToBuiltInShadersAtStart() throws Exception {
        // broken.zip is not a valid zip, and it is selected, enabled and written to the config
        // file before starting again.
        Files.writeString(this.packs.resolve("broken.zip"), "not a zip");
        Initializer.CONFIG.shaderPackName = "broken.zip";
        Initializer.CONFIG.shaderPackEnabled = true;
        Initializer.CONFIG.write();

        new Initializer().onInitializeClient();

        assertNull(ShaderPackManager.getActivePackName());
        assertFalse(ShaderPackManager.isPackEnabled());
        // The fallback is saved: the config file now has the pack disabled.
        assertTrue(Files.readString(Config.getConfigPath()).contains("\"shaderPackEnabled\": false"));
    }
}
