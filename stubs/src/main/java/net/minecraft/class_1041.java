// Stand-in for Minecraft's window type (host); only a mixin target here, holds nothing.
package net.minecraft;

public class class_1041 {
}
