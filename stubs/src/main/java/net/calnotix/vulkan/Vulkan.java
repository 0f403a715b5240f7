// Stand-in for the Vulkan renderer's instance/device holder (host); no Vulkan instance or device exists here.
package net.calnotix.vulkan;

import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;

public class Vulkan {
    public static void waitIdle() {
    }

    public static VkInstance getVkInstance() {
        return null;
    }

    public static VkDevice getVkDevice() {
        return null;
    }
}
