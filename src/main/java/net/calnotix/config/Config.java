package net.calnotix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.calnotix.Initializer;
import net.calnotix.config.upscaling.DlssQualityPreset;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, kept as JSON in the game directory's config folder.
 */
public class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public DlssQualityPreset dlssQuality = DlssQualityPreset.QUALITY;
    public boolean dlssFrameGeneration = false;
    public int dlssGeneratedFrames = 1;
    public boolean shaderPackEnabled = false;
    public String shaderPackName = null;

    public static Path getConfigPath() {
        return FabricLoader.getInstance().getGameDir().resolve("config").resolve(Initializer.MOD_ID + ".json");
    }

    /**
     * Reads the config file, or creates it with the defaults when there is none. A file that
     * cannot be read leaves the defaults in use and the file untouched.
     */
    public static Config load() {
        Path path = getConfigPath();
        if (!Files.exists(path)) {
            Config config = new Config();
            try {
                config.write();
            } catch (IOException e) {
                Initializer.LOGGER.error("Failed to create config file {}", path, e);
            }
            return config;
        }

        try {
            Config config = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Config.class);
            if (config.dlssQuality == null) {
                config.dlssQuality = DlssQualityPreset.QUALITY;
            }
            return config;
        } catch (IOException | RuntimeException e) {
            Initializer.LOGGER.error("Failed to read config file {}, using defaults", path, e);
            return new Config();
        }
    }

    public void write() throws IOException {
        Path path = getConfigPath();
        Files.createDirectories(path.getParent());
        Files.writeString(path, GSON.toJson(this), StandardCharsets.UTF_8);
    }
}
