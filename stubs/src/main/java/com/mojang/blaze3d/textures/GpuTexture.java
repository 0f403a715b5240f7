// Stand-in for Minecraft's GPU texture (host); nothing to release.
package com.mojang.blaze3d.textures;

public class GpuTexture {
    public void close() {
    }
}
