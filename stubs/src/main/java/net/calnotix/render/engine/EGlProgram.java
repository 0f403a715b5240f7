// Stand-in for the Vulkan renderer's GL-style shader program (host); holds nothing.
package net.calnotix.render.engine;

public class EGlProgram {
}
