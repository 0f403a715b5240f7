// Stand-in for the Vulkan renderer's pipeline manager (host); hands out one empty pipeline.
package net.calnotix.render;

import net.calnotix.vulkan.shader.GraphicsPipeline;

public class PipelineManager {
    private static final GraphicsPipeline CAMERA_MOTION_PIPELINE = new GraphicsPipeline();

    public static GraphicsPipeline getCameraMotionPipeline() {
        return CAMERA_MOTION_PIPELINE;
    }
}
