// Stand-in for Minecraft's frame delta tracker (host); holds nothing.
package net.minecraft;

public class class_9779 {
}
