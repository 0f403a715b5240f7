// Stand-in for Minecraft's client-side player entity (host); holds nothing.
package net.minecraft;

public class class_742 extends class_1297 {
}
