// Stand-in for Minecraft's render system (host): holds the device the host sets and the shader textures; no GPU calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RenderSystem {
    private static volatile GpuDevice device;
    private static final Map<Integer, GpuTextureView> SHADER_TEXTURES = new ConcurrentHashMap<>();

    public static GpuDevice getDevice() {
        return device;
    }

    public static void setDevice(GpuDevice newDevice) {
        device = newDevice;
    }

    public static void setShaderTexture(int unit, GpuTextureView view) {
        if (view == null) {
            SHADER_TEXTURES.remove(unit);
        } else {
            SHADER_TEXTURES.put(unit, view);
        }
    }
}
