// Stand-in for Minecraft's render state shard (host); only its nested types are named, they hold nothing.
package net.minecraft;

public class class_4668 {
    public static class class_5939 {
    }

    public static class class_4683 {
    }

    public static class class_4678 {
    }
}
