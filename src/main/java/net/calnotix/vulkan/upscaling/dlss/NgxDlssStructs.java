/*
 * Declares the fixed off-heap memory layouts that the backend fills and passes to NgxDlssNative,
 * together with the integer result, quality and creation-flag constants those calls use. Each
 * struct class computes its field offsets once, in a static initializer, from an LWJGL
 * Struct.Layout. It then reads and writes fields directly at the struct's address through
 * MemoryUtil. Instances are allocated on a caller's MemoryStack, so each lives only until that
 * stack frame pops. EvalInfo embeds four ImageInfo blocks inline, so ImageInfo's size and
 * alignment must be computed before EvalInfo's layout is built.
 */
package net.calnotix.vulkan.upscaling.dlss;

import java.nio.ByteBuffer;

import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.NativeResource;
import org.lwjgl.system.Pointer;
import org.lwjgl.system.Struct;

import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_COLOR_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_DEPTH_BIT;

final class NgxDlssStructs {
    /**
     * Native calls report success with this value; the backend treats any other return as failure
     * and logs the number it got.
     */
    static final int RESULT_SUCCESS = 1;

    /**
     * Quality codes written into the quality slot of OptimalQueryInfo and CreateInfo; the backend
     * maps each of its six presets to one of these.
     */
    static final int QUALITY_MAX_PERFORMANCE = 0;
    static final int QUALITY_BALANCED = 1;
    static final int QUALITY_MAX_QUALITY = 2;
    static final int QUALITY_ULTRA_PERFORMANCE = 3;
    static final int QUALITY_ULTRA_QUALITY = 4;
    static final int QUALITY_DLAA = 5;

    /**
     * The flags occupy distinct bits, so they can be ORed into CreateInfo's flag word, as the
     * backend does with the low-res, jittered and auto-exposure bits.
     */
    static final int CREATE_FLAG_NONE = 0x00;
    static final int CREATE_FLAG_MV_LOW_RES = 0x02;
    static final int CREATE_FLAG_MV_JITTERED = 0x04;
    static final int CREATE_FLAG_AUTO_EXPOSURE = 0x40;

    private NgxDlssStructs() {
    }

    /**
     * Holds two path pointers, a path count, a reserved int and five pointer-sized address slots.
     * With 8-byte pointers the offsets are 0, 8, 16, 20, 24, 32, 40, 48 and 56, for 64 bytes in
     * all. The two ints together fill one pointer slot, so the addresses after them stay 8-byte
     * aligned.
     */
    static final class InitInfo extends Struct<InitInfo> implements NativeResource {
        static final int SIZEOF;
        private static final int ALIGNOF;

        private static final int APP_DATA_PATH;
        private static final int FEATURE_PATHS;
        private static final int FEATURE_PATH_COUNT;
        private static final int RESERVED;
        private static final int INSTANCE;
        private static final int PHYSICAL_DEVICE;
        private static final int DEVICE;
        private static final int INSTANCE_PROC_ADDR;
        private static final int DEVICE_PROC_ADDR;

        static {
            // Entry order defines the offsets; offsetof(i) refers to the i-th entry, so reordering
            // entries without updating the indices below would shift every write.
            Struct.Layout layout = __struct(
                    __member(Pointer.POINTER_SIZE),
                    __member(Pointer.POINTER_SIZE),
                    __member(4),
                    __member(4),
                    __member(Pointer.POINTER_SIZE),
                    __member(Pointer.POINTER_SIZE),
                    __member(Pointer.POINTER_SIZE),
                    __member(Pointer.POINTER_SIZE),
                    __member(Pointer.POINTER_SIZE)
            );

            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            APP_DATA_PATH = layout.offsetof(0);
            FEATURE_PATHS = layout.offsetof(1);
            FEATURE_PATH_COUNT = layout.offsetof(2);
            RESERVED = layout.offsetof(3);
            INSTANCE = layout.offsetof(4);
            PHYSICAL_DEVICE = layout.offsetof(5);
            DEVICE = layout.offsetof(6);
            INSTANCE_PROC_ADDR = layout.offsetof(7);
            DEVICE_PROC_ADDR = layout.offsetof(8);
        }

        /**
         * A null container means the struct owns no buffer; the memory's lifetime belongs to
         * whoever allocated the address.
         */
        InitInfo(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected InitInfo create(long address, ByteBuffer container) {
            return new InitInfo(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * Writes every field, including RESERVED, because memory from MemoryStack.nmalloc is not
         * cleared and an unwritten field would keep whatever bytes the stack held before.
         */
        InitInfo set(long appDataPathAddress,
                     long featurePathsAddress,
                     int featurePathCount,
                     long instanceAddress,
                     long physicalDeviceAddress,
                     long deviceAddress,
                     long instanceProcAddrAddress,
                     long deviceProcAddrAddress) {
            MemoryUtil.memPutAddress(address() + APP_DATA_PATH, appDataPathAddress);
            MemoryUtil.memPutAddress(address() + FEATURE_PATHS, featurePathsAddress);
            MemoryUtil.memPutInt(address() + FEATURE_PATH_COUNT, featurePathCount);
            MemoryUtil.memPutInt(address() + RESERVED, 0);
            MemoryUtil.memPutAddress(address() + INSTANCE, instanceAddress);
            MemoryUtil.memPutAddress(address() + PHYSICAL_DEVICE, physicalDeviceAddress);
            MemoryUtil.memPutAddress(address() + DEVICE, deviceAddress);
            MemoryUtil.memPutAddress(address() + INSTANCE_PROC_ADDR, instanceProcAddrAddress);
            MemoryUtil.memPutAddress(address() + DEVICE_PROC_ADDR, deviceProcAddrAddress);
            return this;
        }

        /**
         * Allocates SIZEOF bytes aligned to ALIGNOF on the given stack; the struct is valid only
         * until that stack frame is popped.
         */
        static InitInfo malloc(MemoryStack stack) {
            return new InitInfo(stack.nmalloc(ALIGNOF, SIZEOF), null);
        }
    }

    /**
     * Ten consecutive 4-byte ints, 40 bytes in all: output width, height and quality are inputs,
     * and the seven slots after them are read back after a native call, though only the optimal
     * width and height have getters here.
     */
    static final class OptimalQueryInfo extends Struct<OptimalQueryInfo> implements NativeResource {
        static final int SIZEOF;
        private static final int ALIGNOF;

        private static final int OUTPUT_WIDTH;
        private static final int OUTPUT_HEIGHT;
        private static final int QUALITY;
        private static final int OPTIMAL_WIDTH;
        private static final int OPTIMAL_HEIGHT;
        private static final int MAX_WIDTH;
        private static final int MAX_HEIGHT;
        private static final int MIN_WIDTH;
        private static final int MIN_HEIGHT;
        private static final int SHARPNESS;

        static {
            Struct.Layout layout = __struct(
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4)
            );

            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            OUTPUT_WIDTH = layout.offsetof(0);
            OUTPUT_HEIGHT = layout.offsetof(1);
            QUALITY = layout.offsetof(2);
            OPTIMAL_WIDTH = layout.offsetof(3);
            OPTIMAL_HEIGHT = layout.offsetof(4);
            MAX_WIDTH = layout.offsetof(5);
            MAX_HEIGHT = layout.offsetof(6);
            MIN_WIDTH = layout.offsetof(7);
            MIN_HEIGHT = layout.offsetof(8);
            SHARPNESS = layout.offsetof(9);
        }

        OptimalQueryInfo(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected OptimalQueryInfo create(long address, ByteBuffer container) {
            return new OptimalQueryInfo(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * Fills only the three input slots; the other seven keep whatever the stack held until
         * something writes them, so the getters are meaningful only after a native call has run.
         */
        OptimalQueryInfo set(int outputWidth, int outputHeight, int quality) {
            MemoryUtil.memPutInt(address() + OUTPUT_WIDTH, outputWidth);
            MemoryUtil.memPutInt(address() + OUTPUT_HEIGHT, outputHeight);
            MemoryUtil.memPutInt(address() + QUALITY, quality);
            return this;
        }

        /**
         * Reads native memory on every call rather than caching, so it reflects whatever was last
         * written at that offset.
         */
        int optimalWidth() {
            return MemoryUtil.memGetInt(address() + OPTIMAL_WIDTH);
        }

        int optimalHeight() {
            return MemoryUtil.memGetInt(address() + OPTIMAL_HEIGHT);
        }

        static OptimalQueryInfo malloc(MemoryStack stack) {
            return new OptimalQueryInfo(stack.nmalloc(ALIGNOF, SIZEOF), null);
        }
    }

    /**
     * Six 4-byte ints, 24 bytes with 4-byte alignment: render size, output size, quality code and
     * flag word. The backend builds one whenever any of the first five values differs from the
     * last successful creation.
     */
    static final class CreateInfo extends Struct<CreateInfo> implements NativeResource {
        static final int SIZEOF;
        private static final int ALIGNOF;

        private static final int INPUT_WIDTH;
        private static final int INPUT_HEIGHT;
        private static final int OUTPUT_WIDTH;
        private static final int OUTPUT_HEIGHT;
        private static final int QUALITY;
        private static final int CREATE_FLAGS;

        static {
            Struct.Layout layout = __struct(
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4)
            );

            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            INPUT_WIDTH = layout.offsetof(0);
            INPUT_HEIGHT = layout.offsetof(1);
            OUTPUT_WIDTH = layout.offsetof(2);
            OUTPUT_HEIGHT = layout.offsetof(3);
            QUALITY = layout.offsetof(4);
            CREATE_FLAGS = layout.offsetof(5);
        }

        CreateInfo(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected CreateInfo create(long address, ByteBuffer container) {
            return new CreateInfo(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * All six fields are written, so no stale stack bytes remain; createFlags is stored as
         * given.
         */
        CreateInfo set(int inputWidth,
                       int inputHeight,
                       int outputWidth,
                       int outputHeight,
                       int quality,
                       int createFlags) {
            MemoryUtil.memPutInt(address() + INPUT_WIDTH, inputWidth);
            MemoryUtil.memPutInt(address() + INPUT_HEIGHT, inputHeight);
            MemoryUtil.memPutInt(address() + OUTPUT_WIDTH, outputWidth);
            MemoryUtil.memPutInt(address() + OUTPUT_HEIGHT, outputHeight);
            MemoryUtil.memPutInt(address() + QUALITY, quality);
            MemoryUtil.memPutInt(address() + CREATE_FLAGS, createFlags);
            return this;
        }

        static CreateInfo malloc(MemoryStack stack) {
            return new CreateInfo(stack.nmalloc(ALIGNOF, SIZEOF), null);
        }
    }

    /**
     * Describes one image: the view and image handles in pointer-sized slots, then aspect mask,
     * format, width, height and a read/write int. With 8-byte pointers the offsets are 0, 8, 16,
     * 20, 24, 28 and 32. The 36 bytes round up to 40, so a following block stays 8-byte aligned.
     */
    static final class ImageInfo extends Struct<ImageInfo> implements NativeResource {
        static final int SIZEOF;
        /**
         * Package-visible so EvalInfo can embed ImageInfo blocks using this alignment and SIZEOF.
         */
        static final int ALIGNOF;

        private static final int IMAGE_VIEW;
        private static final int IMAGE;
        private static final int ASPECT_MASK;
        private static final int FORMAT;
        private static final int WIDTH;
        private static final int HEIGHT;
        private static final int READ_WRITE;

        static {
            Struct.Layout layout = __struct(
                    __member(Pointer.POINTER_SIZE),
                    __member(Pointer.POINTER_SIZE),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4)
            );

            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            IMAGE_VIEW = layout.offsetof(0);
            IMAGE = layout.offsetof(1);
            ASPECT_MASK = layout.offsetof(2);
            FORMAT = layout.offsetof(3);
            WIDTH = layout.offsetof(4);
            HEIGHT = layout.offsetof(5);
            READ_WRITE = layout.offsetof(6);
        }

        ImageInfo(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected ImageInfo create(long address, ByteBuffer container) {
            return new ImageInfo(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * depthAspect switches both the view (sampled view instead of the plain view) and the
         * aspect mask (depth instead of color), so the two always agree. Example: depthAspect true
         * and readWrite false store the sampled view, VK_IMAGE_ASPECT_DEPTH_BIT and 0.
         */
        ImageInfo set(VulkanImage image, boolean depthAspect, boolean readWrite) {
            long address = address();
            MemoryUtil.memPutAddress(address + IMAGE_VIEW, depthAspect ? image.getSampledImageView() : image.getImageView());
            MemoryUtil.memPutAddress(address + IMAGE, image.getId());
            MemoryUtil.memPutInt(address + ASPECT_MASK, depthAspect ? VK_IMAGE_ASPECT_DEPTH_BIT : VK_IMAGE_ASPECT_COLOR_BIT);
            MemoryUtil.memPutInt(address + FORMAT, image.format);
            MemoryUtil.memPutInt(address + WIDTH, image.width);
            MemoryUtil.memPutInt(address + HEIGHT, image.height);
            MemoryUtil.memPutInt(address + READ_WRITE, readWrite ? 1 : 0);
            return this;
        }

        /**
         * Wraps memory that already exists, such as a slot inside an EvalInfo, without allocating;
         * writes through it land directly in the enclosing struct.
         */
        static ImageInfo at(long address) {
            return new ImageInfo(address, null);
        }
    }

    /**
     * Holds four inline ImageInfo blocks (color, output, motion vectors, depth), then jitter X/Y
     * and motion-vector scale X/Y as floats, then render width, height and a reset int. With
     * 40-byte image blocks these sit at 0, 40, 80 and 120, and the scalars at 160 through 184. The
     * 188 bytes round up to 192.
     */
    static final class EvalInfo extends Struct<EvalInfo> implements NativeResource {
        static final int SIZEOF;
        private static final int ALIGNOF;

        private static final int COLOR;
        private static final int OUTPUT;
        private static final int MOTION_VECTORS;
        private static final int DEPTH;
        private static final int JITTER_X;
        private static final int JITTER_Y;
        private static final int MV_SCALE_X;
        private static final int MV_SCALE_Y;
        private static final int RENDER_WIDTH;
        private static final int RENDER_HEIGHT;
        private static final int RESET;

        static {
            // Reading ImageInfo.SIZEOF here makes the JVM run ImageInfo's static initializer
            // first, so the embedded size and alignment are already set.
            Struct.Layout layout = __struct(
                    __member(ImageInfo.SIZEOF, ImageInfo.ALIGNOF),
                    __member(ImageInfo.SIZEOF, ImageInfo.ALIGNOF),
                    __member(ImageInfo.SIZEOF, ImageInfo.ALIGNOF),
                    __member(ImageInfo.SIZEOF, ImageInfo.ALIGNOF),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4),
                    __member(4)
            );

            SIZEOF = layout.getSize();
            ALIGNOF = layout.getAlignment();
            COLOR = layout.offsetof(0);
            OUTPUT = layout.offsetof(1);
            MOTION_VECTORS = layout.offsetof(2);
            DEPTH = layout.offsetof(3);
            JITTER_X = layout.offsetof(4);
            JITTER_Y = layout.offsetof(5);
            MV_SCALE_X = layout.offsetof(6);
            MV_SCALE_Y = layout.offsetof(7);
            RENDER_WIDTH = layout.offsetof(8);
            RENDER_HEIGHT = layout.offsetof(9);
            RESET = layout.offsetof(10);
        }

        EvalInfo(long address, ByteBuffer container) {
            super(address, container);
        }

        @Override
        protected EvalInfo create(long address, ByteBuffer container) {
            return new EvalInfo(address, container);
        }

        @Override
        public int sizeof() {
            return SIZEOF;
        }

        /**
         * Each image block is written in place through ImageInfo.at. Only the output is marked
         * read/write, and only depth uses the depth aspect and sampled view.
         */
        EvalInfo set(VulkanImage color,
                     VulkanImage output,
                     VulkanImage velocity,
                     VulkanImage depth,
                     float jitterOffsetX,
                     float jitterOffsetY,
                     float motionVectorScaleX,
                     float motionVectorScaleY,
                     int renderWidth,
                     int renderHeight,
                     boolean reset) {
            ImageInfo.at(address() + COLOR).set(color, false, false);
            ImageInfo.at(address() + OUTPUT).set(output, false, true);
            ImageInfo.at(address() + MOTION_VECTORS).set(velocity, false, false);
            ImageInfo.at(address() + DEPTH).set(depth, true, false);
            // Floats go into the 4-byte slots as 32-bit IEEE values; reset is stored as int 1 or
            // 0.
            MemoryUtil.memPutFloat(address() + JITTER_X, jitterOffsetX);
            MemoryUtil.memPutFloat(address() + JITTER_Y, jitterOffsetY);
            MemoryUtil.memPutFloat(address() + MV_SCALE_X, motionVectorScaleX);
            MemoryUtil.memPutFloat(address() + MV_SCALE_Y, motionVectorScaleY);
            MemoryUtil.memPutInt(address() + RENDER_WIDTH, renderWidth);
            MemoryUtil.memPutInt(address() + RENDER_HEIGHT, renderHeight);
            MemoryUtil.memPutInt(address() + RESET, reset ? 1 : 0);
            return this;
        }

        /**
         * Called inside execute's try-with-resources stack frame, so the block is freed as soon as
         * that method returns.
         */
        static EvalInfo malloc(MemoryStack stack) {
            return new EvalInfo(stack.nmalloc(ALIGNOF, SIZEOF), null);
        }
    }
}
