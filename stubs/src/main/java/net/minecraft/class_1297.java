// Stand-in for Minecraft's entity type (host); holds nothing.
package net.minecraft;

public class class_1297 {
}
