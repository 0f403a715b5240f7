// Stand-in for Minecraft's GPU texture view (host); nothing to release.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    public void close() {
    }
}
