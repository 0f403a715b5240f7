// Stand-in for Minecraft's debug-screen entry (host): one F3 entry that adds its lines.
package net.minecraft;

public interface class_11632 {
    void method_72751(class_11630 displayer, class_1937 level, class_2818 clientChunk, class_2818 serverChunk);
}
