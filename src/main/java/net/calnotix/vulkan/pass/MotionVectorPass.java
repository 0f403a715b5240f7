/*
 * Builds a per-frame screen-space velocity image with two 16-bit float channels and keeps the
 * camera and sky history needed to fill it. The owner calls ensureResources to size the image,
 * then draw each frame. draw uploads the current and previous-frame uniforms and rebuilds the
 * framebuffer around the caller's depth image when needed. It then fills the whole target with
 * camera-only motion and overlays terrain motion inside one render pass, and adds entity motion
 * after that pass. The uniform buffers are static and handed to shaders by name through
 * getUniformSupplier, so every instance writes to the same buffers. When historyValid is false,
 * each "previous" value copies the current one, so those deltas are zero.
 */
package net.calnotix.vulkan.pass;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.calnotix.render.PipelineManager;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.render.engine.VkGpuDevice;
import net.calnotix.render.engine.VkGpuTexture;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.framebuffer.Framebuffer;
import net.calnotix.vulkan.framebuffer.RenderPass;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.shader.layout.Uniform;
import net.calnotix.vulkan.texture.VTextureSelector;
import net.calnotix.vulkan.texture.VulkanImage;
import net.calnotix.vulkan.util.MappedBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.vulkan.VK11;

import static org.lwjgl.vulkan.VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE;
import static org.lwjgl.vulkan.VK10.VK_ATTACHMENT_LOAD_OP_LOAD;
import static org.lwjgl.vulkan.VK10.VK_ATTACHMENT_STORE_OP_STORE;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_R16G16_SFLOAT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_SAMPLED_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_STORAGE_BIT;

/**
 * Each instance owns its velocity image, texture view, framebuffer and render pass, but the
 * uniform buffers are shared by the whole class, so whichever instance last ran
 * updateMotionUniforms decides what the shaders read.
 */
public final class MotionVectorPass {
   /**
    * Bound to texture slot 0 for the camera-motion background pipeline.
    */
   private static final class_2960 CLOUD_TEXTURE_LOCATION = class_2960.method_60655("calnotix", "textures/effects/makeup_clouds.png");
   /**
    * 64 bytes hold one 4x4 float matrix (16 floats of 4 bytes), 12 bytes hold three floats, and 4
    * bytes hold one float.
    */
   private static final MappedBuffer INVERSE_JITTERED_VIEW_PROJECTION_BUFFER = new MappedBuffer(64);
   private static final MappedBuffer CURRENT_VIEW_PROJECTION_BUFFER = new MappedBuffer(64);
   private static final MappedBuffer PREVIOUS_VIEW_PROJECTION_BUFFER = new MappedBuffer(64);
   private static final MappedBuffer CURRENT_JITTERED_VIEW_PROJECTION_BUFFER = new MappedBuffer(64);
   private static final MappedBuffer CURRENT_CAMERA_POSITION_BUFFER = new MappedBuffer(12);
   private static final MappedBuffer PREVIOUS_CAMERA_POSITION_BUFFER = new MappedBuffer(12);
   private static final MappedBuffer CURRENT_RAIN_STRENGTH_BUFFER = new MappedBuffer(4);
   private static final MappedBuffer PREVIOUS_RAIN_STRENGTH_BUFFER = new MappedBuffer(4);
   private static final MappedBuffer CURRENT_SKY_CLOUD_TIME_BUFFER = new MappedBuffer(4);
   private static final MappedBuffer PREVIOUS_SKY_CLOUD_TIME_BUFFER = new MappedBuffer(4);
   /**
    * Reused for every matrix query in updateMotionUniforms, so each query overwrites what the
    * previous one left in it.
    */
   private static final Matrix4f SCRATCH_MATRIX = new Matrix4f();
   private Framebuffer framebuffer;
   private RenderPass renderPass;
   private VulkanImage velocityImage;
   private VkGpuTexture velocityTexture;
   private GpuTextureView velocityTextureView;
   private VulkanImage depthAttachmentImage;
   /**
    * These hold the values seen by the last completed draw and become the "previous" uniforms of
    * the next one.
    */
   private final Vector3f previousCameraPosition = new Vector3f();
   private float previousRainStrength;
   private float previousSkyCloudTime;
   /**
    * False at start, after a resize and after invalidateHistory; only a completed draw sets it to
    * true.
    */
   private boolean historyValid;

   /**
    * Recreates resources only when the size changes, for example from 1920x1080 to 1280x720. The
    * framebuffer is freed before the image because it was built on that image.
    */
   void ensureResources(int width, int height) {
      if (this.velocityImage == null || this.velocityImage.width != width || this.velocityImage.height != height) {
         this.cleanupFramebuffer();
         this.cleanupVelocityImage();
         this.velocityImage = VulkanImage.builder(width, height)
            .setName("Motion Vectors")
            .setFormat(VK_FORMAT_R16G16_SFLOAT)
            .setUsage(VK_IMAGE_USAGE_SAMPLED_BIT | VK_IMAGE_USAGE_STORAGE_BIT | VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT)
            .setLinearFiltering(false)
            .setClamp(true)
            .createVulkanImage();
         // The cast throws ClassCastException if the active device is not a VkGpuDevice.
         VkGpuDevice device = (VkGpuDevice)RenderSystem.getDevice();
         this.velocityTexture = device.gpuTextureFromVulkanImage(this.velocityImage);
         this.velocityTextureView = device.createTextureView(this.velocityTexture);
         // A new image has no earlier frame to compare against, so the next draw treats previous
         // values as equal to current ones.
         this.historyValid = false;
      }
   }

   /**
    * Reports the same size test as ensureResources without allocating anything. It returns false
    * before the first ensureResources call.
    */
   boolean matches(int width, int height) {
      return this.velocityImage != null && this.velocityImage.width == width && this.velocityImage.height == height;
   }

   VulkanImage getVelocityImage() {
      return this.velocityImage;
   }

   GpuTextureView getVelocityTextureView() {
      return this.velocityTextureView;
   }

   /**
    * Does nothing, and leaves the history untouched, when any argument or the velocity resources
    * are null, for example before ensureResources has run.
    */
   void draw(GpuTextureView depthTextureView, VulkanImage depthImage, MotionVectorMatrixSource matrixSource) {
      if (this.velocityImage != null
         && this.velocityTextureView != null
         && depthTextureView != null
         && depthImage != null
         && matrixSource != null) {
         // Runs first so the "previous" uniforms still come from the last frame; the history
         // fields are only overwritten at the end of this method.
         this.updateMotionUniforms(matrixSource);
         this.ensureFramebuffer(depthImage);
         Renderer renderer = Renderer.getInstance();
         renderer.beginRenderPass(this.renderPass, this.framebuffer);

         // The finally block ends the render pass and restores depth and cull state even if
         // terrain drawing throws.
         try {
            // The background runs first and covers the whole target, because the color attachment
            // is loaded with DONT_CARE and its old contents are undefined. Terrain motion is then
            // drawn on top.
            this.drawCameraMotionBackground();
            WorldRenderer worldRenderer = WorldRenderer.getInstance();
            if (worldRenderer != null) {
               worldRenderer.renderTerrainMotionVectors(matrixSource);
            }
         } finally {
            renderer.endRenderPass();
            restoreDefaultState();
         }

         // Entity motion is drawn after the pass has ended and gets both the velocity and depth
         // views to work with.
         WorldRenderer worldRenderer = WorldRenderer.getInstance();
         if (worldRenderer != null) {
            worldRenderer.renderEntityMotionVectors(matrixSource, this.velocityTextureView, depthTextureView);
         }

         // Remember this frame's state for the next frame's "previous" uniforms
         class_243 currentCameraPos = WorldRenderer.getCameraPos();
         // If no camera position is available, the older stored position is kept, yet history is
         // still marked valid below.
         if (currentCameraPos != null) {
            this.previousCameraPosition.set((float)currentCameraPos.method_10216(), (float)currentCameraPos.method_10214(), (float)currentCameraPos.method_10215());
         }

         this.previousRainStrength = VRenderSystem.skyRainStrength;
         this.previousSkyCloudTime = VRenderSystem.skyCloudTime;
         this.historyValid = true;
      }
   }

   /**
    * Zeroes the stored values and clears the entity history too. Because historyValid is false,
    * the next draw copies current values into previous ones and ignores these zeros.
    */
   void invalidateHistory() {
      this.historyValid = false;
      this.previousCameraPosition.zero();
      this.previousRainStrength = 0.0F;
      this.previousSkyCloudTime = 0.0F;
      WorldRenderer worldRenderer = WorldRenderer.getInstance();
      if (worldRenderer != null) {
         worldRenderer.invalidateEntityMotionHistory();
      }
   }

   /**
    * Frees the framebuffer before the image it references, then resets history so a later rebuild
    * starts without motion from stale values.
    */
   void cleanup() {
      this.cleanupFramebuffer();
      this.cleanupVelocityImage();
      this.invalidateHistory();
   }

   /**
    * Returns null for names it does not know. Each supplier returns the same static buffer every
    * time, so a shader upload reads whatever updateMotionUniforms last wrote. ScreenSize is
    * delegated to VRenderSystem.
    */
   public static Supplier<MappedBuffer> getUniformSupplier(Uniform.Info uniformInfo) {
      Supplier<MappedBuffer> supplier = null;
      switch (uniformInfo.name) {
         case "InverseJitteredViewProjection" -> supplier = () -> INVERSE_JITTERED_VIEW_PROJECTION_BUFFER;
         case "CurrentViewProjection" -> supplier = () -> CURRENT_VIEW_PROJECTION_BUFFER;
         case "PreviousViewProjection" -> supplier = () -> PREVIOUS_VIEW_PROJECTION_BUFFER;
         case "CurrentJitteredViewProjection" -> supplier = () -> CURRENT_JITTERED_VIEW_PROJECTION_BUFFER;
         case "CurrentCameraPosition" -> supplier = () -> CURRENT_CAMERA_POSITION_BUFFER;
         case "PreviousCameraPosition" -> supplier = () -> PREVIOUS_CAMERA_POSITION_BUFFER;
         case "CurrentRainStrength" -> supplier = () -> CURRENT_RAIN_STRENGTH_BUFFER;
         case "PreviousRainStrength" -> supplier = () -> PREVIOUS_RAIN_STRENGTH_BUFFER;
         case "CurrentSkyCloudTime" -> supplier = () -> CURRENT_SKY_CLOUD_TIME_BUFFER;
         case "PreviousSkyCloudTime" -> supplier = () -> PREVIOUS_SKY_CLOUD_TIME_BUFFER;
         case "ScreenSize" -> supplier = VRenderSystem::getScreenSize;
         default -> {
         }
      }

      return supplier;
   }

   /**
    * Rebuilds when the depth image is a different object (a reference comparison) or the sizes
    * differ. Callers must already hold a non-null velocityImage, which draw checks.
    */
   private void ensureFramebuffer(VulkanImage depthImage) {
      if (this.framebuffer == null
         || this.renderPass == null
         || this.depthAttachmentImage != depthImage
         || this.framebuffer.getWidth() != this.velocityImage.width
         || this.framebuffer.getHeight() != this.velocityImage.height) {
         this.cleanupFramebuffer();
         this.framebuffer = Framebuffer.builder(this.velocityImage, depthImage).build();
         RenderPass.Builder builder = RenderPass.builder(this.framebuffer);
         // Color is DONT_CARE on load because the background overwrites every pixel. Depth is
         // loaded so the depth written earlier by the caller is kept and stored back.
         builder.getColorAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_DONT_CARE, VK_ATTACHMENT_STORE_OP_STORE);
         builder.getColorAttachmentInfo().setFinalLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
         builder.getDepthAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_LOAD, VK_ATTACHMENT_STORE_OP_STORE);
         builder.getDepthAttachmentInfo().setFinalLayout(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
         this.renderPass = builder.build();
         // Remembered so a later call with the same depth image reuses this framebuffer.
         this.depthAttachmentImage = depthImage;
      }
   }

   /**
    * Each matrix is written as 16 floats through a fresh FloatBuffer view whose position is reset
    * to 0, so it always fills the start of its 64-byte buffer.
    */
   private void updateMotionUniforms(MotionVectorMatrixSource matrixSource) {
      matrixSource.getCurrentJitteredInverseViewProjection(SCRATCH_MATRIX).get(INVERSE_JITTERED_VIEW_PROJECTION_BUFFER.buffer.asFloatBuffer().clear());
      matrixSource.getCurrentViewProjection(SCRATCH_MATRIX).get(CURRENT_VIEW_PROJECTION_BUFFER.buffer.asFloatBuffer().clear());
      matrixSource.getPreviousViewProjection(SCRATCH_MATRIX).get(PREVIOUS_VIEW_PROJECTION_BUFFER.buffer.asFloatBuffer().clear());
      // The jittered view projection is recovered by inverting the jittered inverse
      matrixSource.getCurrentJitteredInverseViewProjection(SCRATCH_MATRIX);
      // The copy is inverted so SCRATCH_MATRIX itself is not changed by the inversion.
      new Matrix4f(SCRATCH_MATRIX).invert().get(CURRENT_JITTERED_VIEW_PROJECTION_BUFFER.buffer.asFloatBuffer().clear());
      class_243 currentCameraPos = WorldRenderer.getCameraPos();
      // With no camera position, the current position is uploaded as the origin.
      float currentCameraX = currentCameraPos != null ? (float)currentCameraPos.method_10216() : 0.0F;
      float currentCameraY = currentCameraPos != null ? (float)currentCameraPos.method_10214() : 0.0F;
      float currentCameraZ = currentCameraPos != null ? (float)currentCameraPos.method_10215() : 0.0F;
      // Without valid history, previous equals current. A first frame at (100, 64, -20) puts (100,
      // 64, -20) in both buffers, so their difference is zero.
      float previousCameraX = this.historyValid ? this.previousCameraPosition.x : currentCameraX;
      float previousCameraY = this.historyValid ? this.previousCameraPosition.y : currentCameraY;
      float previousCameraZ = this.historyValid ? this.previousCameraPosition.z : currentCameraZ;
      // The three components sit at byte offsets 0, 4 and 8 of the 12-byte buffer.
      CURRENT_CAMERA_POSITION_BUFFER.putFloat(0, currentCameraX);
      CURRENT_CAMERA_POSITION_BUFFER.putFloat(4, currentCameraY);
      CURRENT_CAMERA_POSITION_BUFFER.putFloat(8, currentCameraZ);
      PREVIOUS_CAMERA_POSITION_BUFFER.putFloat(0, previousCameraX);
      PREVIOUS_CAMERA_POSITION_BUFFER.putFloat(4, previousCameraY);
      PREVIOUS_CAMERA_POSITION_BUFFER.putFloat(8, previousCameraZ);
      float currentRainStrength = VRenderSystem.skyRainStrength;
      // Rain strength and cloud time below follow the same rule as the camera: without history,
      // previous is set to current.
      float previousRainStrength = this.historyValid ? this.previousRainStrength : currentRainStrength;
      CURRENT_RAIN_STRENGTH_BUFFER.putFloat(0, currentRainStrength);
      PREVIOUS_RAIN_STRENGTH_BUFFER.putFloat(0, previousRainStrength);
      float currentSkyCloudTime = VRenderSystem.skyCloudTime;
      float previousSkyCloudTime = this.historyValid ? this.previousSkyCloudTime : currentSkyCloudTime;
      CURRENT_SKY_CLOUD_TIME_BUFFER.putFloat(0, currentSkyCloudTime);
      PREVIOUS_SKY_CLOUD_TIME_BUFFER.putFloat(0, previousSkyCloudTime);
   }

   /**
    * Binds the pipeline, sets fixed-function state, binds the cloud texture and the uniforms, then
    * records a three-vertex draw.
    */
   private void drawCameraMotionBackground() {
      Renderer renderer = Renderer.getInstance();
      GraphicsPipeline pipeline = PipelineManager.getCameraMotionPipeline();
      renderer.bindGraphicsPipeline(pipeline);
      // With depth testing and depth writes off, every pixel receives background motion and the
      // loaded depth stays unchanged.
      VRenderSystem.disableDepthTest();
      VRenderSystem.depthMask(false);
      VRenderSystem.disableCull();
      VRenderSystem.disableBlend();
      VRenderSystem.setPrimitiveTopologyGL(4);
      VRenderSystem.setPolygonModeGL(6914);
      class_1060 textureManager = class_310.method_1551().method_1531();
      class_1044 cloudTexture = textureManager.method_4619(CLOUD_TEXTURE_LOCATION);
      cloudTexture.method_70950(false);
      cloudTexture.method_4527(true, false);
      cloudTexture.method_65924(false);
      // Must come before bindShaderTextures so slot 0 already holds the cloud texture when the
      // pipeline's textures are bound.
      RenderSystem.setShaderTexture(0, cloudTexture.method_71659());
      VTextureSelector.bindShaderTextures(pipeline);
      // Uploads the uniforms, including the motion buffers filled by updateMotionUniforms earlier
      // in draw.
      renderer.uploadAndBindUBOs(pipeline);
      // Fullscreen triangle
      VK11.vkCmdDraw(Renderer.getCommandBuffer(), 3, 1, 0, 0);
   }

   /**
    * Clearing depthAttachmentImage makes the next ensureFramebuffer rebuild, even if it is passed
    * the same depth image.
    */
   private void cleanupFramebuffer() {
      if (this.renderPass != null) {
         this.renderPass.cleanUp();
         this.renderPass = null;
      }

      if (this.framebuffer != null) {
         this.framebuffer.cleanUp(false);
         this.framebuffer = null;
      }

      this.depthAttachmentImage = null;
   }

   /**
    * The view is closed before its texture, and the texture before the image it wraps is freed.
    */
   private void cleanupVelocityImage() {
      if (this.velocityTextureView != null) {
         this.velocityTextureView.close();
         this.velocityTextureView = null;
      }

      if (this.velocityTexture != null) {
         this.velocityTexture.close();
         this.velocityTexture = null;
      }

      if (this.velocityImage != null) {
         this.velocityImage.free();
         this.velocityImage = null;
      }
   }

   /**
    * Only depth testing, depth writes and culling are turned back on. Blending, topology and
    * polygon mode stay as the background draw set them.
    */
   private static void restoreDefaultState() {
      VRenderSystem.enableDepthTest();
      VRenderSystem.depthMask(true);
      VRenderSystem.enableCull();
   }

   static {
      // Gives all four matrix buffers identity values, so any read before the first
      // updateMotionUniforms sees a defined matrix.
      new Matrix4f().identity().get(INVERSE_JITTERED_VIEW_PROJECTION_BUFFER.buffer.asFloatBuffer().clear());
      new Matrix4f().identity().get(CURRENT_VIEW_PROJECTION_BUFFER.buffer.asFloatBuffer().clear());
      new Matrix4f().identity().get(PREVIOUS_VIEW_PROJECTION_BUFFER.buffer.asFloatBuffer().clear());
      new Matrix4f().identity().get(CURRENT_JITTERED_VIEW_PROJECTION_BUFFER.buffer.asFloatBuffer().clear());
   }
}
