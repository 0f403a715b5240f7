/*
 * Attaches a GraphicsPipeline and an EGlProgram to a RenderPipeline through paired getters and
 * setters.
 */
package net.calnotix.interfaces.shader;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.calnotix.render.engine.EGlProgram;
import net.calnotix.vulkan.shader.GraphicsPipeline;

public interface ExtendedRenderPipeline {
    /**
     * Plain cast: throws ClassCastException if the object does not implement this interface.
     */
    static ExtendedRenderPipeline of(RenderPipeline renderPipeline) {
        return (ExtendedRenderPipeline) renderPipeline;
    }

    void setPipeline(GraphicsPipeline pipeline);

    void setProgram(EGlProgram program);

    GraphicsPipeline getPipeline();

    EGlProgram getProgram();
}
