/*
 * Adds two fields to every RenderPipeline, a GraphicsPipeline and an EGlProgram, reached by
 * casting the pipeline to ExtendedRenderPipeline. Both stay null until their setter is called, and
 * each setter replaces whatever value was there before.
 */
package net.calnotix.mixin.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.calnotix.interfaces.shader.ExtendedRenderPipeline;
import net.calnotix.render.engine.EGlProgram;
import net.calnotix.vulkan.shader.GraphicsPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every RenderPipeline the Vulkan pipeline and program built for it.
 */
@Mixin(RenderPipeline.class)
public abstract class RenderPipelineM implements ExtendedRenderPipeline {
    @Unique
    private GraphicsPipeline calnotix$pipeline;
    @Unique
    private EGlProgram calnotix$program;

    @Override
    public void setPipeline(GraphicsPipeline pipeline) {
        this.calnotix$pipeline = pipeline;
    }

    @Override
    public void setProgram(EGlProgram program) {
        this.calnotix$program = program;
    }

    @Override
    public GraphicsPipeline getPipeline() {
        return this.calnotix$pipeline;
    }

    @Override
    public EGlProgram getProgram() {
        return this.calnotix$program;
    }
}
