// Stand-in for the Vulkan renderer's frame renderer (host); no renderer runs here, so there is no instance and no Vulkan calls.
package net.calnotix.vulkan;

import net.calnotix.vulkan.framebuffer.Framebuffer;
import net.calnotix.vulkan.framebuffer.RenderPass;
import net.calnotix.vulkan.framebuffer.SwapChain;
import net.calnotix.vulkan.pass.MainPass;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import org.lwjgl.vulkan.VkCommandBuffer;

public class Renderer {
    private final MainPass mainPass = new MainPass();
    private final SwapChain swapChain = new SwapChain();

    public static Renderer getInstance() {
        return null;
    }

    public static VkCommandBuffer getCommandBuffer() {
        return null;
    }

    public MainPass getMainPass() {
        return mainPass;
    }

    public SwapChain getSwapChain() {
        return swapChain;
    }

    public long getStreamlineFrameToken() {
        return 0L;
    }

    public void beginRenderPass(RenderPass renderPass, Framebuffer framebuffer) {
    }

    public void endRenderPass() {
    }

    public void bindGraphicsPipeline(GraphicsPipeline pipeline) {
    }

    public void uploadAndBindUBOs(GraphicsPipeline pipeline) {
    }

    public void reloadShaderPipelines() {
    }
}
