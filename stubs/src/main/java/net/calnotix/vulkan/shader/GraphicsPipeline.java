// Stand-in for the Vulkan renderer's graphics pipeline (host); holds nothing.
package net.calnotix.vulkan.shader;

public class GraphicsPipeline {
}
