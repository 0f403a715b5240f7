// Stand-in for the Fabric loader's API (host): only the game directory, from the "gameDir" system property.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> Path.of(System.getProperty("gameDir", "run")).toAbsolutePath();
    }

    Path getGameDir();
}
