// Stand-in for Minecraft's abstract texture (host); the setters do nothing, no GPU work.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

public class class_1044 {
    private final GpuTextureView view = new GpuTextureView();

    public void method_70950(boolean flag) {
    }

    public void method_4527(boolean blur, boolean mipmap) {
    }

    public void method_65924(boolean clamp) {
    }

    public GpuTextureView method_71659() {
        return view;
    }
}
