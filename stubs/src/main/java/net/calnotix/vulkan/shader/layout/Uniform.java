// Stand-in for the Vulkan renderer's shader uniform (host); only the uniform's name is kept.
package net.calnotix.vulkan.shader.layout;

public class Uniform {
    public static class Info {
        public String name;

        public Info(String name) {
            this.name = name;
        }
    }
}
