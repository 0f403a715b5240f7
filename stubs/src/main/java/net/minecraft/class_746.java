// Stand-in for Minecraft's local player (host); plain fields and defaults, no effects apply.
package net.minecraft;

public class class_746 extends class_742 {
    public float field_44912;
    public float field_44911;

    public float method_66279(Object effect, float partialTick) {
        return 0.0f;
    }
}
