// Stand-in for Minecraft's render type (host); only its nested types are named, they hold nothing.
package net.minecraft;

public class class_1921 {
    public static class class_4688 {
    }

    public static class class_4750 {
    }
}
