// Stand-in for Minecraft's living entity (host); plain fields and defaults.
package net.minecraft;

public class class_1309 extends class_1297 {
    public int field_6235;

    public boolean method_29504() {
        return false;
    }
}
