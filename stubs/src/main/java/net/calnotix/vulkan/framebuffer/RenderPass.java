// Stand-in for the Vulkan renderer's render pass (host): keeps the attachment settings; no Vulkan calls.
package net.calnotix.vulkan.framebuffer;

public class RenderPass {
    private RenderPass() {
    }

    public static Builder builder(Framebuffer framebuffer) {
        return new Builder();
    }

    public void cleanUp() {
    }

    public static class Builder {
        private final AttachmentInfo colorAttachmentInfo = new AttachmentInfo();
        private final AttachmentInfo depthAttachmentInfo = new AttachmentInfo();

        private Builder() {
        }

        public AttachmentInfo getColorAttachmentInfo() {
            return colorAttachmentInfo;
        }

        public AttachmentInfo getDepthAttachmentInfo() {
            return depthAttachmentInfo;
        }

        /**
         * The framebuffer and attachment settings are ignored here, while the renderer builds a
         * Vulkan render pass from them.
         */
        public RenderPass build() {
            return new RenderPass();
        }
    }

    public static class AttachmentInfo {
        private int loadOp;
        private int storeOp;
        private int finalLayout;

        private AttachmentInfo() {
        }

        public AttachmentInfo setOps(int loadOp, int storeOp) {
            this.loadOp = loadOp;
            this.storeOp = storeOp;
            return this;
        }

        public AttachmentInfo setFinalLayout(int finalLayout) {
            this.finalLayout = finalLayout;
            return this;
        }
    }
}
