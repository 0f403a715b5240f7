// Stand-in for Minecraft's GPU device (host); no GPU here.
package com.mojang.blaze3d.systems;

public interface GpuDevice {
}
