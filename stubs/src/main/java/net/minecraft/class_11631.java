// Stand-in for Minecraft's debug-screen entries registry (host); keeps registered entries in a map.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_11631 {
    private static final Map<class_2960, class_11632> ENTRIES = new LinkedHashMap<>();

    public static synchronized class_2960 method_72763(class_2960 id, class_11632 entry) {
        ENTRIES.put(id, entry);
        return id;
    }
}
