// Stand-in for Minecraft's level (host); holds nothing.
package net.minecraft;

public class class_1937 {
}
