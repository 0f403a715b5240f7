/*
 * Runs the client entrypoints on a fresh game directory whose config names a pack that does not
 * exist. It then checks that the shader pack folder exists, shader packs are turned off, and the
 * pack name is gone both from the rewritten config and from the active pack.
 */
package net.calnotix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import example.ExampleClient;
import net.calnotix.config.Config;
import net.calnotix.render.shader.ShaderPackManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void clientEntrypointCreatesThePackFolderAndDropsAMissingPack() throws Exception {
        // Points the game directory at the temporary folder before any path is resolved.
        System.setProperty("gameDir", this.gameDir.toString());
        Path configFile = Config.getConfigPath();
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, "{\"shaderPackEnabled\": true, \"shaderPackName\": \"gone.zip\"}");

        ExampleClient.runClientEntrypoints();

        assertTrue(Files.isDirectory(ShaderPackManager.getShaderpacksDirectory()));
        JsonObject written = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        assertFalse(written.get("shaderPackEnabled").getAsBoolean());
        // Absent rather than null, because the config's Gson was built without serializeNulls and
        // so leaves null fields out.
        assertFalse(written.has("shaderPackName"));
        assertNull(ShaderPackManager.getActivePackName());
    }
}
