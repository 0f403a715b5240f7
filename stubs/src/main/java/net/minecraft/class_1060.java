// Stand-in for Minecraft's texture manager (host); hands out one plain texture per location.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public synchronized class_1044 method_4619(class_2960 location) {
        return textures.computeIfAbsent(location, key -> new class_1044());
    }
}
