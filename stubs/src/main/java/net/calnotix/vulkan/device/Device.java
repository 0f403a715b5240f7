// Stand-in for the Vulkan renderer's GPU device description (host); no GPU, so no vendor and no extensions.
package net.calnotix.vulkan.device;

public class Device {
    public boolean isNvidia() {
        return false;
    }

    public boolean supportsExtension(String extensionName) {
        return false;
    }
}
