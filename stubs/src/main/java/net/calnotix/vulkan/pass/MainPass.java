// Stand-in for the Vulkan renderer's main render pass (host); never resolves before the GUI, no Vulkan calls.
package net.calnotix.vulkan.pass;

import org.lwjgl.vulkan.VkCommandBuffer;

public class MainPass {
    public boolean shouldResolveBeforeGui() {
        return false;
    }

    public void resolveForGui(VkCommandBuffer commandBuffer) {
    }

    public void beginGuiCapture(VkCommandBuffer commandBuffer) {
    }

    public void endGuiCapture(VkCommandBuffer commandBuffer) {
    }
}
