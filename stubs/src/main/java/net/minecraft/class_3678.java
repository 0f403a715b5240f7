// Stand-in for Minecraft's window event handler (host); holds nothing.
package net.minecraft;

public class class_3678 {
}
