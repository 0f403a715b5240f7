// Stand-in for Minecraft's render pipeline (host); holds nothing, not final so it can be extended.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
