// Stand-in for Minecraft's status-effect holder (host); the effect is a plain marker object.
package net.minecraft;

public class class_1294 {
    public static final Object field_5916 = new Object();
}
