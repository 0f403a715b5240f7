/*
 * Starts the mod on the client. It loads the settings into the shared CONFIG, sets up shader
 * packs, then logs the mod id and version. The version is read from the class path on first use
 * and cached after that.
 */
package net.calnotix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.calnotix.config.Config;
import net.calnotix.render.shader.ShaderPackManager;
import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's client entrypoint. It holds the logger and the config that the rest of the mod reads.
 */
public class Initializer implements ClientModInitializer {
    public static final String MOD_ID = "calnotix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Null until onInitializeClient has run.
     */
    public static Config CONFIG;

    private static String version;

    @Override
    public void onInitializeClient() {
        // Loaded before shader packs are set up. The start test expects that, when the loaded
        // config names a missing pack, the pack is dropped from the written file.
        CONFIG = Config.load();
        ShaderPackManager.initialize();
        LOGGER.info("Initialized {} {}", MOD_ID, getVersion());
    }

    /**
     * The version written in this mod's fabric.mod.json, or "unknown" when it cannot be read.
     */
    public static String getVersion() {
        // Every path through readVersion returns a non-null string, so the class-path scan runs
        // only on the first call.
        if (version == null) {
            version = readVersion();
        }
        return version;
    }

    private static String readVersion() {
        try {
            // Several jars can each ship a fabric.mod.json, so each copy is checked in turn and
            // the first whose id equals MOD_ID wins.
            for (URL url : Collections.list(Initializer.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject metadata = JsonParser.parseReader(reader).getAsJsonObject();
                    if (MOD_ID.equals(metadata.get("id").getAsString())) {
                        return metadata.get("version").getAsString();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read the mod version", e);
        }
        return "unknown";
    }
}
