// Stand-in for the Vulkan renderer's device holder (host); no device is picked here, both stay null.
package net.calnotix.vulkan.device;

import org.lwjgl.vulkan.VkPhysicalDevice;

public class DeviceManager {
    public static Device device;
    public static VkPhysicalDevice physicalDevice;
}
