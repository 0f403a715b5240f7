/*
 * Builds, as LWJGL Struct views over off-heap memory, the init and execute parameter blocks used
 * by the xess upscaling code, together with the result codes, quality values and init flag bits
 * that go with them. Each struct computes its field offsets once in a static block from a Layout,
 * and a struct that embeds another reads the inner type's SIZEOF and ALIGNOF, so inner layouts are
 * settled before outer ones. Extent2D, InitParams and ExecuteParams are allocated zero-filled on a
 * MemoryStack through mallocZeroed. SubresourceRange and ImageViewInfo are only created with at(),
 * as views into a parent's memory, and every block is filled through set().
 */
package net.calnotix.vulkan.upscaling.xess;

import java.nio.ByteBuffer;

import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.NativeResource;
import org.lwjgl.system.Pointer;
import org.lwjgl.system.Struct;

import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_COLOR_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_DEPTH_BIT;

final class XessStructs {
    /**
     * RESULT_SUCCESS is zero, the warning value is positive and both error values are negative, so
     * callers compare a returned int against these exact constants.
     */
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_WARNING_OLD_DRIVER = 2;
    static final int RESULT_ERROR_UNSUPPORTED_DEVICE = -1;
    static final int RESULT_ERROR_UNSUPPORTED_DRIVER = -2;

    /**
     * The quality values run consecutively from 100 to 106 and are written unchanged into the
     * quality field of InitParams.
     */
    static final int QUALITY_ULTRA_PERFORMANCE = 100;
    static final int QUALITY_PERFORMANCE = 101;
    static final int QUALITY_BALANCED = 102;
    static final int QUALITY_QUALITY = 103;
    static final int QUALITY_ULTRA_QUALITY = 104;
    static final int QUALITY_ULTRA_QUALITY_PLUS = 105;
    static final int QUALITY_AA = 106;

    /**
     * Each flag is a single distinct bit meant to be OR'd into the initFlags argument of
     * InitParams.set; for example INIT_FLAG_INVERTED_DEPTH | INIT_FLAG_JITTERED_MV is 2 | 128 =
     * 130, and INIT_FLAG_NONE sets no bit.
     */
    static final int INIT_FLAG_NONE = 0;
    static final int INIT_FLAG_HIGH_RES_MV = 1 << 0;
    static final int INIT_FLAG_INVERTED_DEPTH = 1 << 1;
    static final int INIT_FLAG_EXPOSURE_SCALE_TEXTURE = 1 << 2;
    static final int INIT_FLAG_RESPONSIVE_PIXEL_MASK = 1 << 3;
    static final int INIT_FLAG_USE_NDC_VELOCITY = 1 << 4;
    static final int INIT_FLAG_EXTERNAL_DESCRIPTOR_HEAP = 1 << 5;
    static final int INIT_FLAG_LDR_INPUT_COLOR = 1 << 6;
    static final int INIT_FLAG_JITTERED_MV = 1 << 7;
    static final int INIT_FLAG_ENABLE_AUTOEXPOSURE = 1 << 8;

    /**
     * The private constructor keeps the holder from being instantiated, leaving only its constants
     * and nested types in use.
     */
    private XessStructs() {
    }

    /**
     * Two consecutive ints with 4-byte alignment, used on its own and embedded in InitParams and
     * ExecuteParams.
     */
    static final class Extent2D extends Struct<Extent2D> implements NativeResource {
        static final int SIZEOF;
        private static final int ALIGNOF;
        private static final int X;
        private static final int Y;

        static {
            // Each __member given only a size is aligned to that size, so the ints land at offsets
            // 0 and 4 and SIZEOF comes out as 8.
            Layout layout = __struct(
                    __member(Integer.BYTES),
                    __member(Integer.BYTES)
            );
            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            X = layout.offsetof(0);
            Y = layout.offsetof(1);
        }

        /**
         * Every factory in this file passes a null container, so the struct holds only a raw
         * address and the memory belongs to the stack or to the enclosing struct.
         */
        Extent2D(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected Extent2D create(long address, ByteBuffer container) {
            return new Extent2D(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * Writes straight to native memory with no bounds check, so the address must cover at
         * least SIZEOF writable bytes; returning this allows chaining.
         */
        Extent2D set(int x, int y) {
            MemoryUtil.memPutInt(address() + X, x);
            MemoryUtil.memPutInt(address() + Y, y);
            return this;
        }

        int x() {
            return MemoryUtil.memGetInt(address() + X);
        }

        int y() {
            return MemoryUtil.memGetInt(address() + Y);
        }

        /**
         * Wraps existing memory without allocating, which is how an extent embedded inside a
         * larger struct is written in place.
         */
        static Extent2D at(long address) {
            return new Extent2D(address, null);
        }

        /**
         * The returned struct is valid only until the MemoryStack frame it came from is popped.
         */
        static Extent2D malloc(MemoryStack stack) {
            return new Extent2D(mallocZeroed(stack, ALIGNOF, SIZEOF), null);
        }
    }

    /**
     * Five ints at offsets 0, 4, 8, 12 and 16, giving SIZEOF 20 with 4-byte alignment; it is only
     * reached through at() as part of ImageViewInfo.
     */
    static final class SubresourceRange extends Struct<SubresourceRange> implements NativeResource {
        static final int SIZEOF;
        /**
         * Package-visible because the ImageViewInfo layout needs the alignment to place its
         * embedded range.
         */
        static final int ALIGNOF;
        private static final int ASPECT_MASK;
        private static final int BASE_MIP_LEVEL;
        private static final int LEVEL_COUNT;
        private static final int BASE_ARRAY_LAYER;
        private static final int LAYER_COUNT;

        static {
            Layout layout = __struct(
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES)
            );
            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            ASPECT_MASK = layout.offsetof(0);
            BASE_MIP_LEVEL = layout.offsetof(1);
            LEVEL_COUNT = layout.offsetof(2);
            BASE_ARRAY_LAYER = layout.offsetof(3);
            LAYER_COUNT = layout.offsetof(4);
        }

        SubresourceRange(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected SubresourceRange create(long address, ByteBuffer container) {
            return new SubresourceRange(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * All five fields are overwritten on every call, so no earlier contents survive.
         */
        SubresourceRange set(int aspectMask, int baseMipLevel, int levelCount, int baseArrayLayer, int layerCount) {
            MemoryUtil.memPutInt(address() + ASPECT_MASK, aspectMask);
            MemoryUtil.memPutInt(address() + BASE_MIP_LEVEL, baseMipLevel);
            MemoryUtil.memPutInt(address() + LEVEL_COUNT, levelCount);
            MemoryUtil.memPutInt(address() + BASE_ARRAY_LAYER, baseArrayLayer);
            MemoryUtil.memPutInt(address() + LAYER_COUNT, layerCount);
            return this;
        }

        static SubresourceRange at(long address) {
            return new SubresourceRange(address, null);
        }
    }

    /**
     * Two pointer-sized handles, an embedded SubresourceRange and three ints; with 8-byte pointers
     * the offsets are 0, 8, 16, 36, 40 and 44, giving SIZEOF 48 with 8-byte alignment.
     */
    static final class ImageViewInfo extends Struct<ImageViewInfo> implements NativeResource {
        static final int SIZEOF;
        static final int ALIGNOF;
        private static final int IMAGE_VIEW;
        private static final int IMAGE;
        private static final int SUBRESOURCE_RANGE;
        private static final int FORMAT;
        private static final int WIDTH;
        private static final int HEIGHT;

        static {
            // Reading SubresourceRange.SIZEOF here initializes that class first, so its computed
            // size and alignment are ready before this layout is built.
            Layout layout = __struct(
                    __member(Pointer.POINTER_SIZE),
                    __member(Pointer.POINTER_SIZE),
                    __member(SubresourceRange.SIZEOF, SubresourceRange.ALIGNOF),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES)
            );
            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            IMAGE_VIEW = layout.offsetof(0);
            IMAGE = layout.offsetof(1);
            SUBRESOURCE_RANGE = layout.offsetof(2);
            FORMAT = layout.offsetof(3);
            WIDTH = layout.offsetof(4);
            HEIGHT = layout.offsetof(5);
        }

        ImageViewInfo(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected ImageViewInfo create(long address, ByteBuffer container) {
            return new ImageViewInfo(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * A null image zeroes all SIZEOF bytes, embedded range included, marking the slot as
         * having no texture. With depth true the sampled view and the depth aspect are used;
         * otherwise the regular view and the color aspect.
         */
        ImageViewInfo set(VulkanImage image, boolean depth) {
            if (image == null) {
                MemoryUtil.memSet(address(), 0, SIZEOF);
                return this;
            }

            // Vulkan handles are stored as pointer-sized values through memPutAddress, matching
            // the POINTER_SIZE members of the layout.
            MemoryUtil.memPutAddress(address() + IMAGE_VIEW, depth ? image.getSampledImageView() : image.getImageView());
            MemoryUtil.memPutAddress(address() + IMAGE, image.getId());
            // The range always starts at mip level 0 and array layer 0 and covers exactly one
            // level and one layer.
            SubresourceRange.at(address() + SUBRESOURCE_RANGE).set(depth ? VK_IMAGE_ASPECT_DEPTH_BIT : VK_IMAGE_ASPECT_COLOR_BIT, 0, 1, 0, 1);
            // Format, width and height are copied from the image's fields at call time, so later
            // changes to the image are not reflected in this block.
            MemoryUtil.memPutInt(address() + FORMAT, image.format);
            MemoryUtil.memPutInt(address() + WIDTH, image.width);
            MemoryUtil.memPutInt(address() + HEIGHT, image.height);
            return this;
        }

        static ImageViewInfo at(long address) {
            return new ImageViewInfo(address, null);
        }
    }

    /**
     * With 8-byte pointers the fields sit at 0 (extent), 8 (quality), 12 (flags), 16 and 20 (node
     * masks), 24 (pointer), 32 (long), 40 (pointer), 48 (long) and 56 (pointer), giving SIZEOF 64.
     */
    static final class InitParams extends Struct<InitParams> implements NativeResource {
        static final int SIZEOF;
        private static final int ALIGNOF;
        private static final int OUTPUT_RESOLUTION;
        private static final int QUALITY_SETTING;
        private static final int INIT_FLAGS;
        private static final int CREATION_NODE_MASK;
        private static final int VISIBLE_NODE_MASK;
        private static final int TEMP_BUFFER_HEAP;
        private static final int BUFFER_HEAP_OFFSET;
        private static final int TEMP_TEXTURE_HEAP;
        private static final int TEXTURE_HEAP_OFFSET;
        private static final int PIPELINE_CACHE;

        static {
            Layout layout = __struct(
                    __member(Extent2D.SIZEOF, Extent2D.ALIGNOF),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Pointer.POINTER_SIZE),
                    __member(Long.BYTES),
                    __member(Pointer.POINTER_SIZE),
                    __member(Long.BYTES),
                    __member(Pointer.POINTER_SIZE)
            );
            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            OUTPUT_RESOLUTION = layout.offsetof(0);
            QUALITY_SETTING = layout.offsetof(1);
            INIT_FLAGS = layout.offsetof(2);
            CREATION_NODE_MASK = layout.offsetof(3);
            VISIBLE_NODE_MASK = layout.offsetof(4);
            TEMP_BUFFER_HEAP = layout.offsetof(5);
            BUFFER_HEAP_OFFSET = layout.offsetof(6);
            TEMP_TEXTURE_HEAP = layout.offsetof(7);
            TEXTURE_HEAP_OFFSET = layout.offsetof(8);
            PIPELINE_CACHE = layout.offsetof(9);
        }

        InitParams(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected InitParams create(long address, ByteBuffer container) {
            return new InitParams(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * Only the output size, quality and flags come from the caller; every other field is
         * written as zero or a null address, so a reused block is fully overwritten apart from
         * padding.
         */
        InitParams set(int outputWidth, int outputHeight, int qualitySetting, int initFlags) {
            // The output resolution is written in place through an Extent2D view at the start of
            // the block.
            Extent2D.at(address() + OUTPUT_RESOLUTION).set(outputWidth, outputHeight);
            MemoryUtil.memPutInt(address() + QUALITY_SETTING, qualitySetting);
            MemoryUtil.memPutInt(address() + INIT_FLAGS, initFlags);
            MemoryUtil.memPutInt(address() + CREATION_NODE_MASK, 0);
            MemoryUtil.memPutInt(address() + VISIBLE_NODE_MASK, 0);
            MemoryUtil.memPutAddress(address() + TEMP_BUFFER_HEAP, 0L);
            MemoryUtil.memPutLong(address() + BUFFER_HEAP_OFFSET, 0L);
            MemoryUtil.memPutAddress(address() + TEMP_TEXTURE_HEAP, 0L);
            MemoryUtil.memPutLong(address() + TEXTURE_HEAP_OFFSET, 0L);
            MemoryUtil.memPutAddress(address() + PIPELINE_CACHE, 0L);
            return this;
        }

        static InitParams malloc(MemoryStack stack) {
            return new InitParams(mallocZeroed(stack, ALIGNOF, SIZEOF), null);
        }
    }

    /**
     * With 8-byte pointers, six 48-byte ImageViewInfo blocks fill bytes 0 to 287, three floats
     * follow at 288, 292 and 296, three ints at 300, 304 and 308, and six extents run from 312 to
     * 359, giving SIZEOF 360.
     */
    static final class ExecuteParams extends Struct<ExecuteParams> implements NativeResource {
        static final int SIZEOF;
        private static final int ALIGNOF;
        private static final int COLOR_TEXTURE;
        private static final int VELOCITY_TEXTURE;
        private static final int DEPTH_TEXTURE;
        private static final int EXPOSURE_SCALE_TEXTURE;
        private static final int RESPONSIVE_PIXEL_MASK_TEXTURE;
        private static final int OUTPUT_TEXTURE;
        private static final int JITTER_OFFSET_X;
        private static final int JITTER_OFFSET_Y;
        private static final int EXPOSURE_SCALE;
        private static final int RESET_HISTORY;
        private static final int INPUT_WIDTH;
        private static final int INPUT_HEIGHT;
        private static final int INPUT_COLOR_BASE;
        private static final int INPUT_MOTION_VECTOR_BASE;
        private static final int INPUT_DEPTH_BASE;
        private static final int INPUT_RESPONSIVE_MASK_BASE;
        private static final int RESERVED0;
        private static final int OUTPUT_COLOR_BASE;

        static {
            Layout layout = __struct(
                    __member(ImageViewInfo.SIZEOF, ImageViewInfo.ALIGNOF),
                    __member(ImageViewInfo.SIZEOF, ImageViewInfo.ALIGNOF),
                    __member(ImageViewInfo.SIZEOF, ImageViewInfo.ALIGNOF),
                    __member(ImageViewInfo.SIZEOF, ImageViewInfo.ALIGNOF),
                    __member(ImageViewInfo.SIZEOF, ImageViewInfo.ALIGNOF),
                    __member(ImageViewInfo.SIZEOF, ImageViewInfo.ALIGNOF),
                    __member(Float.BYTES),
                    __member(Float.BYTES),
                    __member(Float.BYTES),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Integer.BYTES),
                    __member(Extent2D.SIZEOF, Extent2D.ALIGNOF),
                    __member(Extent2D.SIZEOF, Extent2D.ALIGNOF),
                    __member(Extent2D.SIZEOF, Extent2D.ALIGNOF),
                    __member(Extent2D.SIZEOF, Extent2D.ALIGNOF),
                    __member(Extent2D.SIZEOF, Extent2D.ALIGNOF),
                    __member(Extent2D.SIZEOF, Extent2D.ALIGNOF)
            );
            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            COLOR_TEXTURE = layout.offsetof(0);
            VELOCITY_TEXTURE = layout.offsetof(1);
            DEPTH_TEXTURE = layout.offsetof(2);
            EXPOSURE_SCALE_TEXTURE = layout.offsetof(3);
            RESPONSIVE_PIXEL_MASK_TEXTURE = layout.offsetof(4);
            OUTPUT_TEXTURE = layout.offsetof(5);
            JITTER_OFFSET_X = layout.offsetof(6);
            JITTER_OFFSET_Y = layout.offsetof(7);
            EXPOSURE_SCALE = layout.offsetof(8);
            RESET_HISTORY = layout.offsetof(9);
            INPUT_WIDTH = layout.offsetof(10);
            INPUT_HEIGHT = layout.offsetof(11);
            INPUT_COLOR_BASE = layout.offsetof(12);
            INPUT_MOTION_VECTOR_BASE = layout.offsetof(13);
            INPUT_DEPTH_BASE = layout.offsetof(14);
            INPUT_RESPONSIVE_MASK_BASE = layout.offsetof(15);
            RESERVED0 = layout.offsetof(16);
            OUTPUT_COLOR_BASE = layout.offsetof(17);
        }

        ExecuteParams(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected ExecuteParams create(long address, ByteBuffer container) {
            return new ExecuteParams(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * The texture slots are filled in layout order: color, velocity, depth, exposure scale,
         * responsive mask and output; a null image argument leaves its slot zeroed.
         */
        ExecuteParams set(VulkanImage colorImage, VulkanImage velocityImage, VulkanImage depthImage, VulkanImage outputImage,
                          float jitterOffsetX, float jitterOffsetY, float exposureScale, boolean resetHistory,
                          int inputWidth, int inputHeight) {
            ImageViewInfo.at(address() + COLOR_TEXTURE).set(colorImage, false);
            ImageViewInfo.at(address() + VELOCITY_TEXTURE).set(velocityImage, false);
            // Depth is the only slot passed true, so it receives the sampled view and the depth
            // aspect.
            ImageViewInfo.at(address() + DEPTH_TEXTURE).set(depthImage, true);
            // The exposure-scale and responsive-mask slots are always zeroed by this method, so no
            // texture is supplied for them.
            ImageViewInfo.at(address() + EXPOSURE_SCALE_TEXTURE).set(null, false);
            ImageViewInfo.at(address() + RESPONSIVE_PIXEL_MASK_TEXTURE).set(null, false);
            ImageViewInfo.at(address() + OUTPUT_TEXTURE).set(outputImage, false);

            MemoryUtil.memPutFloat(address() + JITTER_OFFSET_X, jitterOffsetX);
            MemoryUtil.memPutFloat(address() + JITTER_OFFSET_Y, jitterOffsetY);
            MemoryUtil.memPutFloat(address() + EXPOSURE_SCALE, exposureScale);
            // The boolean is stored as an int, 1 for true and 0 for false.
            MemoryUtil.memPutInt(address() + RESET_HISTORY, resetHistory ? 1 : 0);
            MemoryUtil.memPutInt(address() + INPUT_WIDTH, inputWidth);
            MemoryUtil.memPutInt(address() + INPUT_HEIGHT, inputHeight);

            // Every one of the six base offsets, RESERVED0 included, is written as (0, 0) on each
            // call.
            Extent2D.at(address() + INPUT_COLOR_BASE).set(0, 0);
            Extent2D.at(address() + INPUT_MOTION_VECTOR_BASE).set(0, 0);
            Extent2D.at(address() + INPUT_DEPTH_BASE).set(0, 0);
            Extent2D.at(address() + INPUT_RESPONSIVE_MASK_BASE).set(0, 0);
            Extent2D.at(address() + RESERVED0).set(0, 0);
            Extent2D.at(address() + OUTPUT_COLOR_BASE).set(0, 0);
            return this;
        }

        /**
         * Zero-filling at allocation covers padding bytes that set() never touches.
         */
        static ExecuteParams malloc(MemoryStack stack) {
            return new ExecuteParams(mallocZeroed(stack, ALIGNOF, SIZEOF), null);
        }
    }

    /**
     * nmalloc returns an address aligned to align from the stack's current frame; memSet then
     * clears size bytes because stack memory can still hold data from earlier frames. The stack
     * owns the memory, and it is released when that frame is popped.
     */
    private static long mallocZeroed(MemoryStack stack, int align, int size) {
        long address = stack.nmalloc(align, size);
        MemoryUtil.memSet(address, 0, size);
        return address;
    }
}
