// Stand-in for Minecraft's debug-screen displayer (host): receives groups of F3 lines.
package net.minecraft;

import java.util.List;

public interface class_11630 {
    void method_72744(class_2960 group, List<String> lines);
}
