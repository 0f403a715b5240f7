// Stand-in for Minecraft's level chunk (host); holds nothing.
package net.minecraft;

public class class_2818 {
}
