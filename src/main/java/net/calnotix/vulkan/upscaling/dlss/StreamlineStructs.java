/*
 * Builds the native-memory records that a C upscaling and frame-generation SDK reads and writes,
 * as LWJGL Struct subclasses over MemoryStack allocations. Each record type works out its field
 * offsets once in a static block, either from fixed numbers for 8-byte and 4-byte pointers or from
 * an LWJGL Layout. Its set or init method then writes the shared header through putHeader and
 * fills the fields with MemoryUtil puts. A caller allocates with malloc(stack), calls set or init
 * first, then any further setters, and passes address() to native code; the record lives only as
 * long as that stack frame. DlssgState, DlssOptimalSettings and FeatureRequirements read back
 * fields the native side fills in.
 */
package net.calnotix.vulkan.upscaling.dlss;

import static org.lwjgl.system.MemoryUtil.*;
import static org.lwjgl.system.Pointer.POINTER_SIZE;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.NativeResource;
import org.lwjgl.system.Struct;

/**
 * Holds no state of its own: only static constants, shared write helpers and the nested record
 * types that use them.
 */
final class StreamlineStructs {
	static final long SDK_VERSION = 0x0002000A0003FEDCL;
	/**
	 * Log level that Preferences.set writes into the LOG_LEVEL field.
	 */
	static final int LOG_LEVEL_VERBOSE = 2;

	/**
	 * Bits that are OR-ed together into the Preferences flags field; Preferences.set uses all
	 * three, giving 1 | 4 | 128 = 133.
	 */
	static final int PREFERENCE_FLAG_DISABLE_CL_STATE_TRACKING = 1;
	static final int PREFERENCE_FLAG_USE_MANUAL_HOOKING = 1 << 2;
	static final int PREFERENCE_FLAG_USE_FRAME_BASED_RESOURCE_TAGGING = 1 << 7;

	/**
	 * Fixed engine and render API values that Preferences.set writes.
	 */
	static final int ENGINE_TYPE_CUSTOM = 0;
	static final int RENDER_API_VULKAN = 2;

	/**
	 * Feature ids for the array whose address and count Preferences.set stores; the numbering has
	 * gaps, so pass these names rather than computed values.
	 */
	static final int FEATURE_DLSS = 0;
	static final int FEATURE_REFLEX = 3;
	static final int FEATURE_PCL = 4;
	static final int FEATURE_DLSS_G = 1000;

	/**
	 * Resource.set always writes TEX_2D as the type, and ResourceTag.setNull always uses
	 * ONLY_VALID_NOW as the lifecycle.
	 */
	static final int RESOURCE_TYPE_TEX_2D = 0;
	static final int RESOURCE_LIFECYCLE_ONLY_VALID_NOW = 0;
	static final int RESOURCE_LIFECYCLE_VALID_UNTIL_PRESENT = 1;
	static final int RESOURCE_LIFECYCLE_VALID_UNTIL_EVALUATE = 2;

	/**
	 * Buffer roles stored in ResourceTag's TYPE field; the numbers are not contiguous, so use the
	 * names.
	 */
	static final int BUFFER_TYPE_DEPTH = 0;
	static final int BUFFER_TYPE_MOTION_VECTORS = 1;
	static final int BUFFER_TYPE_HUDLESS_COLOR = 2;
	static final int BUFFER_TYPE_SCALING_INPUT_COLOR = 3;
	static final int BUFFER_TYPE_SCALING_OUTPUT_COLOR = 4;
	static final int BUFFER_TYPE_UI_COLOR_AND_ALPHA = 23;
	static final int BUFFER_TYPE_INVALID_DEPTH_MOTION_HINT = 33;
	static final int BUFFER_TYPE_BIDIRECTIONAL_DISTORTION_FIELD = 50;
	static final int BUFFER_TYPE_BACKBUFFER = 53;
	static final int BUFFER_TYPE_NO_WARP_MASK = 54;

	/**
	 * One-byte tri-state used for every native boolean field here. BOOLEAN_INVALID marks a field
	 * left undecided, as Constants.init does for four flags and DlssgOptions.set does for its
	 * reserved bytes. The readers in this file treat only BOOLEAN_TRUE as true.
	 */
	static final byte BOOLEAN_FALSE = 0;
	static final byte BOOLEAN_TRUE = 1;
	static final byte BOOLEAN_INVALID = 2;

	/**
	 * Codes to compare native call results against; RESULT_OK is the only zero value.
	 */
	static final int RESULT_OK = 0;
	static final int RESULT_ERROR_OS_DISABLED_HWS = 4;
	static final int RESULT_ERROR_MISSING_INPUT_PARAMETER = 20;

	/**
	 * Values for DlssOptions' MODE field; DlssOptions.set stores whatever mode it is given without
	 * checking it.
	 */
	static final int DLSS_MODE_OFF = 0;
	static final int DLSS_MODE_MAX_PERFORMANCE = 1;
	static final int DLSS_MODE_BALANCED = 2;
	static final int DLSS_MODE_MAX_QUALITY = 3;
	static final int DLSS_MODE_ULTRA_PERFORMANCE = 4;
	static final int DLSS_MODE_ULTRA_QUALITY = 5;
	static final int DLSS_MODE_DLAA = 6;

	/**
	 * DlssgOptions.set maps its boolean to ON or OFF only, so it never writes AUTO itself.
	 */
	static final int DLSS_G_MODE_OFF = 0;
	static final int DLSS_G_MODE_ON = 1;
	static final int DLSS_G_MODE_AUTO = 2;
	static final int DLSS_G_STATUS_OK = 0;
	/**
	 * Each status flag is its own power of two, so the mask returned by DlssgState.status() can
	 * carry several failures at once; test them with a bitwise AND.
	 */
	static final int DLSS_G_STATUS_FAIL_RESOLUTION_TOO_LOW = 1 << 0;
	static final int DLSS_G_STATUS_FAIL_REFLEX_NOT_DETECTED_AT_RUNTIME = 1 << 1;
	static final int DLSS_G_STATUS_FAIL_HDR_FORMAT_NOT_SUPPORTED = 1 << 2;
	static final int DLSS_G_STATUS_FAIL_COMMON_CONSTANTS_INVALID = 1 << 3;
	static final int DLSS_G_STATUS_FAIL_GET_CURRENT_BACK_BUFFER_INDEX_NOT_CALLED = 1 << 4;
	/**
	 * Bits a caller can OR into the flags argument of DlssgOptions.set, for example 2 | 8 = 10 for
	 * dynamic resolution plus retained resources.
	 */
	static final int DLSS_G_FLAG_DYNAMIC_RESOLUTION_ENABLED = 1 << 1;
	static final int DLSS_G_FLAG_RETAIN_RESOURCES_WHEN_OFF = 1 << 3;
	static final int DLSS_G_FLAG_ENABLE_FULLSCREEN_MENU_DETECTION = 1 << 4;
	/**
	 * DlssgOptions.set always writes the presenting-client-queue value (0).
	 */
	static final int DLSS_G_QUEUE_PARALLELISM_BLOCK_PRESENTING_CLIENT_QUEUE = 0;
	static final int DLSS_G_QUEUE_PARALLELISM_BLOCK_NO_CLIENT_QUEUES = 1;

	/**
	 * Modes accepted by ReflexOptions.set, which stores the given value unchanged.
	 */
	static final int REFLEX_MODE_OFF = 0;
	static final int REFLEX_MODE_LOW_LATENCY = 1;
	static final int REFLEX_MODE_LOW_LATENCY_WITH_BOOST = 2;

	/**
	 * Marker ids numbered 0 to 5 in start/end pairs.
	 */
	static final int PCL_MARKER_SIMULATION_START = 0;
	static final int PCL_MARKER_SIMULATION_END = 1;
	static final int PCL_MARKER_RENDER_SUBMIT_START = 2;
	static final int PCL_MARKER_RENDER_SUBMIT_END = 3;
	static final int PCL_MARKER_PRESENT_START = 4;
	static final int PCL_MARKER_PRESENT_END = 5;

	/**
	 * Header versions passed to putHeader. Each record's set or init uses a fixed one, for example
	 * 2 for Constants and 4 for DlssgOptions, and a mismatch changes what the native side expects
	 * to find.
	 */
	private static final int STRUCT_VERSION_1 = 1;
	private static final int STRUCT_VERSION_2 = 2;
	private static final int STRUCT_VERSION_3 = 3;
	private static final int STRUCT_VERSION_4 = 4;

	private StreamlineStructs() {
	}

	/**
	 * Writes the 16-byte struct-type identifier: a 32-bit value at 0, two 16-bit values at 4 and
	 * 6, then eight single bytes at 8 to 15. The casts keep only the low bits, so an int argument
	 * of 0xD402 becomes the 16-bit value with those bits. The int and shorts are stored in native
	 * byte order, while the eight trailing bytes keep the order they are passed in.
	 */
	private static void putStructType(long address, int data1, int data2, int data3, int d4a, int d4b, int d4c, int d4d,
			int d4e, int d4f, int d4g, int d4h) {
		memPutInt(address, data1);
		memPutShort(address + 4L, (short) data2);
		memPutShort(address + 6L, (short) data3);
		memPutByte(address + 8L, (byte) d4a);
		memPutByte(address + 9L, (byte) d4b);
		memPutByte(address + 10L, (byte) d4c);
		memPutByte(address + 11L, (byte) d4d);
		memPutByte(address + 12L, (byte) d4e);
		memPutByte(address + 13L, (byte) d4f);
		memPutByte(address + 14L, (byte) d4g);
		memPutByte(address + 15L, (byte) d4h);
	}

	/**
	 * Writes the header that starts every record in this file: a null next pointer at 0, the type
	 * identifier at POINTER_SIZE, and the version at POINTER_SIZE + 16 in a pointer-wide slot.
	 * With 8-byte pointers that is next 0..7, type 8..23 and version 24..31, so the first field
	 * sits at 32. With 4-byte pointers it is 0..3, 4..19 and 20..23, so fields start at 24. This
	 * is why every hard-coded offset table starts at 32 or 24. Write any chain pointer after this
	 * call, because this call resets offset 0.
	 */
	private static void putHeader(long address, int data1, int data2, int data3, int d4a, int d4b, int d4c, int d4d,
			int d4e, int d4f, int d4g, int d4h, int version) {
		memPutAddress(address, NULL);
		putStructType(address + POINTER_SIZE, data1, data2, data3, d4a, d4b, d4c, d4d, d4e, d4f, d4g, d4h);
		// The version slot is as wide as a pointer, so on 64-bit the int is widened into a long
		// without sign extension.
		if (POINTER_SIZE == Long.BYTES) {
			memPutLong(address + POINTER_SIZE + 16L, Integer.toUnsignedLong(version));
		} else {
			memPutInt(address + POINTER_SIZE + 16L, version);
		}
	}

	/**
	 * Writes 16 floats row by row. In JOML's mColumnRow naming, m00, m10, m20, m30 is row 0, so
	 * the first 16 bytes hold row 0 and the native side gets row-major order rather than JOML's
	 * column-major storage. The target must have 64 writable bytes.
	 */
	private static void putMatrix(long address, Matrix4f matrix) {
		memPutFloat(address, matrix.m00());
		memPutFloat(address + 4L, matrix.m10());
		memPutFloat(address + 8L, matrix.m20());
		memPutFloat(address + 12L, matrix.m30());
		memPutFloat(address + 16L, matrix.m01());
		memPutFloat(address + 20L, matrix.m11());
		memPutFloat(address + 24L, matrix.m21());
		memPutFloat(address + 28L, matrix.m31());
		memPutFloat(address + 32L, matrix.m02());
		memPutFloat(address + 36L, matrix.m12());
		memPutFloat(address + 40L, matrix.m22());
		memPutFloat(address + 44L, matrix.m32());
		memPutFloat(address + 48L, matrix.m03());
		memPutFloat(address + 52L, matrix.m13());
		memPutFloat(address + 56L, matrix.m23());
		memPutFloat(address + 60L, matrix.m33());
	}

	/**
	 * Two packed floats (8 bytes), used for jitter, motion-vector scale and pinhole offset in
	 * Constants.
	 */
	private static void putFloat2(long address, float x, float y) {
		memPutFloat(address, x);
		memPutFloat(address + 4L, y);
	}

	/**
	 * Three packed floats (12 bytes), used for the camera position and the three camera axes in
	 * Constants.
	 */
	private static void putFloat3(long address, float x, float y, float z) {
		memPutFloat(address, x);
		memPutFloat(address + 4L, y);
		memPutFloat(address + 8L, z);
	}

	/**
	 * Formats the Resource at address for logging by reading each field back at the offsets fixed
	 * in Resource's static block, so the text shows what the native side will read, including any
	 * chain pointer. The size printed is the class's SIZEOF constant, not a value stored in
	 * memory. The type is read as one unsigned byte at TYPE.
	 */
	static String describeResource(long address) {
		return "Resource{" +
				"size=" + Resource.SIZEOF +
				", next=0x" + Long.toHexString(memGetAddress(address)) +
				", version=" + readStructVersion(address) +
				", type=" + Byte.toUnsignedInt(memGetByte(address + Resource.TYPE)) +
				", native=0x" + Long.toHexString(memGetAddress(address + Resource.NATIVE)) +
				", memory=0x" + Long.toHexString(memGetAddress(address + Resource.MEMORY)) +
				", view=0x" + Long.toHexString(memGetAddress(address + Resource.VIEW)) +
				", state=" + memGetInt(address + Resource.STATE) +
				", width=" + memGetInt(address + Resource.WIDTH) +
				", height=" + memGetInt(address + Resource.HEIGHT) +
				", format=" + memGetInt(address + Resource.NATIVE_FORMAT) +
				", mipLevels=" + memGetInt(address + Resource.MIP_LEVELS) +
				", arrayLayers=" + memGetInt(address + Resource.ARRAY_LAYERS) +
				", gpuVA=0x" + Long.toHexString(memGetLong(address + Resource.GPU_VIRTUAL_ADDRESS)) +
				", flags=" + memGetInt(address + Resource.FLAGS) +
				", usage=" + memGetInt(address + Resource.USAGE) +
				", reserved=" + memGetInt(address + Resource.RESERVED) +
				"}";
	}

	/**
	 * Reads a ResourceTag back the same way. The four extent ints are labelled top, left, width
	 * and height in memory order, which matches Extent.set storing top at offset 0 and left at
	 * offset 4. The resource field is only the raw pointer; pass it to describeResource to see the
	 * tagged image.
	 */
	static String describeResourceTag(long address) {
		return "ResourceTag{" +
				"size=" + ResourceTag.SIZEOF +
				", next=0x" + Long.toHexString(memGetAddress(address)) +
				", version=" + readStructVersion(address) +
				", resource=0x" + Long.toHexString(memGetAddress(address + ResourceTag.RESOURCE)) +
				", type=" + memGetInt(address + ResourceTag.TYPE) +
				", lifecycle=" + memGetInt(address + ResourceTag.LIFECYCLE) +
				", top=" + memGetInt(address + ResourceTag.EXTENT) +
				", left=" + memGetInt(address + ResourceTag.EXTENT + 4L) +
				", width=" + memGetInt(address + ResourceTag.EXTENT + 8L) +
				", height=" + memGetInt(address + ResourceTag.EXTENT + 12L) +
				"}";
	}

	/**
	 * Reads the version slot that putHeader wrote, using the same width rule: a full long with
	 * 8-byte pointers, or an int widened without sign extension with 4-byte pointers. For example,
	 * STRUCT_VERSION_3 reads back as 3 either way.
	 */
	private static long readStructVersion(long address) {
		long versionAddress = address + POINTER_SIZE + 16L;
		return POINTER_SIZE == Long.BYTES
				? memGetLong(versionAddress)
				: Integer.toUnsignedLong(memGetInt(versionAddress));
	}

	/**
	 * Image subresource range: aspect mask, first mip, mip count, first layer and layer count, as
	 * five ints after the header. On 64-bit they occupy 32..51 and the size pads to 56 for 8-byte
	 * alignment; on 32-bit they occupy 24..43 and the size is 44.
	 */
	static final class SubresourceRange extends Struct<SubresourceRange> implements NativeResource {
		static int SIZEOF;
		static int ALIGNOF;
		private static int ASPECT_MASK;
		private static int BASE_MIP_LEVEL;
		private static int LEVEL_COUNT;
		private static int BASE_ARRAY_LAYER;
		private static int LAYER_COUNT;

		static {
			if (POINTER_SIZE == Long.BYTES) {
				ALIGNOF = 8;
				SIZEOF = 56;
				ASPECT_MASK = 32;
				BASE_MIP_LEVEL = 36;
				LEVEL_COUNT = 40;
				BASE_ARRAY_LAYER = 44;
				LAYER_COUNT = 48;
			} else {
				ALIGNOF = 4;
				SIZEOF = 44;
				ASPECT_MASK = 24;
				BASE_MIP_LEVEL = 28;
				LEVEL_COUNT = 32;
				BASE_ARRAY_LAYER = 36;
				LAYER_COUNT = 40;
			}
		}

		SubresourceRange(long address, ByteBuffer container) {
			super(address, container);
		}

		/**
		 * Factory that the LWJGL Struct base uses to wrap another address as this type. Every
		 * malloc in this file passes a null container, so no ByteBuffer holds the memory.
		 */
		@Override
		protected SubresourceRange create(long address, ByteBuffer container) {
			return new SubresourceRange(address, container);
		}

		/**
		 * Returns the size chosen for the current pointer width in the static block.
		 */
		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Clears all SIZEOF bytes before writing the header and fields, so padding and any earlier
		 * stack contents are zero. The five values are stored as given, with no range checks.
		 */
		SubresourceRange set(int aspectMask, int baseMipLevel, int levelCount, int baseArrayLayer, int layerCount) {
			memSet(address(), 0, SIZEOF);
			putHeader(address(), 0x8D4C316C, 0xD402, 0x4524, 0x89, 0xA7, 0x14, 0xE7, 0x9E, 0x63, 0x8E, 0x3A,
					STRUCT_VERSION_1);
			memPutInt(address() + ASPECT_MASK, aspectMask);
			memPutInt(address() + BASE_MIP_LEVEL, baseMipLevel);
			memPutInt(address() + LEVEL_COUNT, levelCount);
			memPutInt(address() + BASE_ARRAY_LAYER, baseArrayLayer);
			memPutInt(address() + LAYER_COUNT, layerCount);
			return this;
		}

		/**
		 * Takes SIZEOF bytes at ALIGNOF from the given stack without clearing them. Call set
		 * before handing the address out; the memory is reclaimed when the stack frame is popped.
		 */
		static SubresourceRange malloc(MemoryStack stack) {
			return new SubresourceRange(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Image description for the native side: a type tag, the native image handle, a memory handle
	 * and a view handle, then state, size, format, mip and layer counts, a 64-bit GPU address,
	 * flags, usage and a reserved int.
	 */
	static final class Resource extends Struct<Resource> implements NativeResource {
		static int SIZEOF;
		private static int ALIGNOF;
		private static int TYPE;
		private static int NATIVE;
		private static int MEMORY;
		private static int VIEW;
		private static int STATE;
		private static int WIDTH;
		private static int HEIGHT;
		private static int NATIVE_FORMAT;
		private static int MIP_LEVELS;
		private static int ARRAY_LAYERS;
		private static int GPU_VIRTUAL_ADDRESS;
		private static int FLAGS;
		private static int USAGE;
		private static int RESERVED;

		static {
			// With 8-byte pointers the type at 32 is followed by padding, so the image handle
			// starts at 40. The GPU address at 88 is 8-aligned, and after RESERVED at 104..107 the
			// size rounds up to 112.
			if (POINTER_SIZE == Long.BYTES) {
				ALIGNOF = 8;
				SIZEOF = 112;
				TYPE = 32;
				NATIVE = 40;
				MEMORY = 48;
				VIEW = 56;
				STATE = 64;
				WIDTH = 68;
				HEIGHT = 72;
				NATIVE_FORMAT = 76;
				MIP_LEVELS = 80;
				ARRAY_LAYERS = 84;
				GPU_VIRTUAL_ADDRESS = 88;
				FLAGS = 96;
				USAGE = 100;
				RESERVED = 104;
			} else {
				// The order of __member entries must match the offsetof indexes below. Index 3 is
				// the type byte, and the __padding entry after it takes index 4.
				Layout layout = __struct(
						__member(POINTER_SIZE),
						__member(16, 4),
						__member(POINTER_SIZE),
						__member(1),
						__padding(3, true),
						__member(POINTER_SIZE),
						__member(POINTER_SIZE),
						__member(POINTER_SIZE),
						__member(4),
						__member(4),
						__member(4),
						__member(4),
						__member(4),
						__member(4),
						__member(8),
						__member(4),
						__member(4),
						__member(4));
				// Traced with 4-byte pointers: the header takes 0..23, the type byte is at 24 with
				// padding at 25..27, and the handles are at 28, 32 and 36. Six ints fill 40..63,
				// the 8-byte GPU address sits at 64, and flags, usage and reserved follow at 72,
				// 76 and 80. That gives 84 bytes, which rounds up to 88 because the 8-byte member
				// sets the alignment.
				SIZEOF = layout.getSize();
				ALIGNOF = layout.getAlignment();
				// Index 4 is the padding entry, so the native handle is index 5 and every later
				// index is one more than the field's position among the real fields.
				TYPE = layout.offsetof(3);
				NATIVE = layout.offsetof(5);
				MEMORY = layout.offsetof(6);
				VIEW = layout.offsetof(7);
				STATE = layout.offsetof(8);
				WIDTH = layout.offsetof(9);
				HEIGHT = layout.offsetof(10);
				NATIVE_FORMAT = layout.offsetof(11);
				MIP_LEVELS = layout.offsetof(12);
				ARRAY_LAYERS = layout.offsetof(13);
				GPU_VIRTUAL_ADDRESS = layout.offsetof(14);
				FLAGS = layout.offsetof(15);
				USAGE = layout.offsetof(16);
				RESERVED = layout.offsetof(17);
			}
		}

		Resource(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected Resource create(long address, ByteBuffer container) {
			return new Resource(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Clears the record, writes the header with a null next pointer, and fills in a 2D image.
		 * The layout argument goes to STATE. The memory handle, GPU address, flags and reserved
		 * are zero, and usage, mip and layer counts are copied as given. The TYPE write is 4 bytes
		 * wide, so it covers the type byte and the padding after it. Call chain only after set,
		 * because set resets the next pointer.
		 */
		Resource set(long nativeHandle, long viewHandle, int layout, int width, int height, int format, int usage,
				int mipLevels, int arrayLayers) {
			memSet(address(), 0, SIZEOF);
			putHeader(address(), 0x3A9D70CF, 0x2418, 0x4B72, 0x83, 0x91, 0x13, 0xF8, 0x72, 0x1C, 0x72,
					0x61, STRUCT_VERSION_1);
			memPutInt(address() + TYPE, RESOURCE_TYPE_TEX_2D);
			memPutAddress(address() + NATIVE, nativeHandle);
			memPutAddress(address() + MEMORY, NULL);
			memPutAddress(address() + VIEW, viewHandle);
			memPutInt(address() + STATE, layout);
			memPutInt(address() + WIDTH, width);
			memPutInt(address() + HEIGHT, height);
			memPutInt(address() + NATIVE_FORMAT, format);
			memPutInt(address() + MIP_LEVELS, mipLevels);
			memPutInt(address() + ARRAY_LAYERS, arrayLayers);
			memPutLong(address() + GPU_VIRTUAL_ADDRESS, 0L);
			memPutInt(address() + FLAGS, 0);
			memPutInt(address() + USAGE, usage);
			memPutInt(address() + RESERVED, 0);
			return this;
		}

		/**
		 * Links another record into this one by storing its address in the header's next pointer
		 * at offset 0. The linked record must stay allocated for as long as this one is passed to
		 * native code.
		 */
		Resource chain(long nextAddress) {
			memPutAddress(address(), nextAddress);
			return this;
		}

		static Resource malloc(MemoryStack stack) {
			return new Resource(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Binds a Resource to a buffer role: a pointer to the Resource, a BUFFER_TYPE_* value, a
	 * RESOURCE_LIFECYCLE_* value and an embedded Extent. On 64-bit these sit at 32, 40, 44 and
	 * 48..63, for a size of 64. On 32-bit the Layout places the pointer at 24, the ints at 28 and
	 * 32, and the extent at 36..51, for a size of 52.
	 */
	static final class ResourceTag extends Struct<ResourceTag> implements NativeResource {
		static int SIZEOF;
		static int ALIGNOF;
		private static int RESOURCE;
		private static int TYPE;
		private static int LIFECYCLE;
		private static int EXTENT;

		static {
			if (POINTER_SIZE == Long.BYTES) {
				ALIGNOF = 8;
				SIZEOF = 64;
				RESOURCE = 32;
				TYPE = 40;
				LIFECYCLE = 44;
				EXTENT = 48;
			} else {
				Layout layout = __struct(
						__member(POINTER_SIZE),
						__member(16, 4),
						__member(POINTER_SIZE),
						__member(POINTER_SIZE),
						__member(4),
						__member(4),
						__member(Extent.SIZEOF, 4));
				SIZEOF = layout.getSize();
				ALIGNOF = layout.getAlignment();
				RESOURCE = layout.offsetof(3);
				TYPE = layout.offsetof(4);
				LIFECYCLE = layout.offsetof(5);
				EXTENT = layout.offsetof(6);
			}
		}

		ResourceTag(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected ResourceTag create(long address, ByteBuffer container) {
			return new ResourceTag(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Zeroes the tag, writes the header, then fills the extent in place by wrapping address()
		 * + EXTENT in an Extent view instead of allocating one. The extent origin is always 0,0.
		 * For example, a 1920 by 1080 tag stores top 0, left 0, width 1920 and height 1080.
		 */
		ResourceTag set(long resourceAddress, int type, int lifecycle, int width, int height) {
			memSet(address(), 0, SIZEOF);
			putHeader(address(), 0x4C6A5AAD, 0xB445, 0x496C, 0x87, 0xFF, 0x1A, 0xF3, 0x84, 0x5B, 0xE6,
					0x53, STRUCT_VERSION_1);
			memPutAddress(address() + RESOURCE, resourceAddress);
			memPutInt(address() + TYPE, type);
			memPutInt(address() + LIFECYCLE, lifecycle);
			new Extent(address() + EXTENT, null).set(0, 0, width, height);
			return this;
		}

		/**
		 * Tags a buffer role with no resource: a null pointer, the ONLY_VALID_NOW lifecycle and a
		 * 0 by 0 extent. It goes through set, so the header is still written.
		 */
		ResourceTag setNull(int type) {
			return set(NULL, type, RESOURCE_LIFECYCLE_ONLY_VALID_NOW, 0, 0);
		}

		static ResourceTag malloc(MemoryStack stack) {
			return new ResourceTag(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Four ints making 16 bytes with 4-byte alignment. It has no header of its own and is embedded
	 * inside ResourceTag.
	 */
	static final class Extent extends Struct<Extent> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;

		static {
			Layout layout = __struct(
					__member(4),
					__member(4),
					__member(4),
					__member(4));
			SIZEOF = layout.getSize();
			ALIGNOF = layout.getAlignment();
		}

		Extent(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected Extent create(long address, ByteBuffer container) {
			return new Extent(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * The parameters arrive as left then top, but memory order is top at 0 then left at 4,
		 * matching the labels in describeResourceTag. Width and height follow at 8 and 12. Nothing
		 * is cleared first, and the four writes cover the whole record.
		 */
		Extent set(int left, int top, int width, int height) {
			memPutInt(address(), top);
			memPutInt(address() + 4L, left);
			memPutInt(address() + 8L, width);
			memPutInt(address() + 12L, height);
			return this;
		}

		static Extent malloc(MemoryStack stack) {
			return new Extent(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Per-frame camera data: five 4x4 matrices, jitter, motion-vector scale, pinhole offset, four
	 * camera vectors, near/far/fov/aspect, a motion-vector invalid value, seven one-byte tri-state
	 * flags and a trailing depth-separation float. The offsets come from the Layout, so inserting
	 * a member shifts every later offsetof index.
	 */
	static final class Constants extends Struct<Constants> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int CAMERA_VIEW_TO_CLIP;
		private static final int CLIP_TO_CAMERA_VIEW;
		private static final int CLIP_TO_LENS_CLIP;
		private static final int CLIP_TO_PREV_CLIP;
		private static final int PREV_CLIP_TO_CLIP;
		private static final int JITTER_OFFSET;
		private static final int MVEC_SCALE;
		private static final int CAMERA_PINHOLE_OFFSET;
		private static final int CAMERA_POS;
		private static final int CAMERA_UP;
		private static final int CAMERA_RIGHT;
		private static final int CAMERA_FWD;
		private static final int CAMERA_NEAR;
		private static final int CAMERA_FAR;
		private static final int CAMERA_FOV;
		private static final int CAMERA_ASPECT_RATIO;
		private static final int MOTION_VECTORS_INVALID_VALUE;
		private static final int DEPTH_INVERTED;
		private static final int CAMERA_MOTION_INCLUDED;
		private static final int MOTION_VECTORS_3D;
		private static final int RESET;
		private static final int ORTHOGRAPHIC_PROJECTION;
		private static final int MOTION_VECTORS_DILATED;
		private static final int MOTION_VECTORS_JITTERED;
		private static final int MIN_RELATIVE_LINEAR_DEPTH_OBJECT_SEPARATION;

		static {
			Layout layout = __struct(
					__member(POINTER_SIZE),
					__member(16, 4),
					__member(POINTER_SIZE),
					__member(64, 4),
					__member(64, 4),
					__member(64, 4),
					__member(64, 4),
					__member(64, 4),
					__member(8),
					__member(8),
					__member(8),
					__member(12, 4),
					__member(12, 4),
					__member(12, 4),
					__member(12, 4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(1),
					__member(1),
					__member(1),
					__member(1),
					__member(1),
					__member(1),
					__member(1),
					__padding(1, true),
					__member(4));
			// Index 27 is the padding byte after the seven flag bytes at indices 20..26, which is
			// why the final float is read from index 28. Seven flag bytes plus one padding byte
			// make 8, so that float stays 4-aligned. With 8-byte pointers the matrices start at 32
			// and take 64 bytes each, so jitter lands at 32 + 5 * 64 = 352.
			SIZEOF = layout.getSize();
			ALIGNOF = layout.getAlignment();
			CAMERA_VIEW_TO_CLIP = layout.offsetof(3);
			CLIP_TO_CAMERA_VIEW = layout.offsetof(4);
			CLIP_TO_LENS_CLIP = layout.offsetof(5);
			CLIP_TO_PREV_CLIP = layout.offsetof(6);
			PREV_CLIP_TO_CLIP = layout.offsetof(7);
			JITTER_OFFSET = layout.offsetof(8);
			MVEC_SCALE = layout.offsetof(9);
			CAMERA_PINHOLE_OFFSET = layout.offsetof(10);
			CAMERA_POS = layout.offsetof(11);
			CAMERA_UP = layout.offsetof(12);
			CAMERA_RIGHT = layout.offsetof(13);
			CAMERA_FWD = layout.offsetof(14);
			CAMERA_NEAR = layout.offsetof(15);
			CAMERA_FAR = layout.offsetof(16);
			CAMERA_FOV = layout.offsetof(17);
			CAMERA_ASPECT_RATIO = layout.offsetof(18);
			MOTION_VECTORS_INVALID_VALUE = layout.offsetof(19);
			DEPTH_INVERTED = layout.offsetof(20);
			CAMERA_MOTION_INCLUDED = layout.offsetof(21);
			MOTION_VECTORS_3D = layout.offsetof(22);
			RESET = layout.offsetof(23);
			ORTHOGRAPHIC_PROJECTION = layout.offsetof(24);
			MOTION_VECTORS_DILATED = layout.offsetof(25);
			MOTION_VECTORS_JITTERED = layout.offsetof(26);
			MIN_RELATIVE_LINEAR_DEPTH_OBJECT_SEPARATION = layout.offsetof(28);
		}

		Constants(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected Constants create(long address, ByteBuffer container) {
			return new Constants(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Must run before the other setters, because it zeroes the whole block and writes the
		 * version-2 header. It leaves four flags as BOOLEAN_INVALID and three as BOOLEAN_FALSE,
		 * and stores 40.0 as the depth-separation value. Everything else, including the matrices
		 * and jitter, stays zero until a setter writes it. Calling init again erases earlier
		 * setter calls.
		 */
		Constants init() {
			memSet(address(), 0, SIZEOF);
			putHeader(address(), 0xDCD35AD7, 0x4E4A, 0x4BAD, 0xA9, 0x0C, 0xE0, 0xC4, 0x9E, 0xB2, 0x3A,
					0xFE, STRUCT_VERSION_2);
			memPutByte(address() + DEPTH_INVERTED, BOOLEAN_INVALID);
			memPutByte(address() + CAMERA_MOTION_INCLUDED, BOOLEAN_INVALID);
			memPutByte(address() + MOTION_VECTORS_3D, BOOLEAN_INVALID);
			memPutByte(address() + RESET, BOOLEAN_INVALID);
			memPutByte(address() + ORTHOGRAPHIC_PROJECTION, BOOLEAN_FALSE);
			memPutByte(address() + MOTION_VECTORS_DILATED, BOOLEAN_FALSE);
			memPutByte(address() + MOTION_VECTORS_JITTERED, BOOLEAN_FALSE);
			memPutFloat(address() + MIN_RELATIVE_LINEAR_DEPTH_OBJECT_SEPARATION, 40.0f);
			return this;
		}

		/**
		 * Each matrix goes through putMatrix, so it is stored row by row in consecutive 64-byte
		 * slots. All five arguments are read, so none may be null.
		 */
		Constants setMatrices(Matrix4f cameraViewToClip, Matrix4f clipToCameraView, Matrix4f clipToLensClip,
				Matrix4f clipToPrevClip, Matrix4f prevClipToClip) {
			putMatrix(address() + CAMERA_VIEW_TO_CLIP, cameraViewToClip);
			putMatrix(address() + CLIP_TO_CAMERA_VIEW, clipToCameraView);
			putMatrix(address() + CLIP_TO_LENS_CLIP, clipToLensClip);
			putMatrix(address() + CLIP_TO_PREV_CLIP, clipToPrevClip);
			putMatrix(address() + PREV_CLIP_TO_CLIP, prevClipToClip);
			return this;
		}

		/**
		 * Stores the jitter pair unchanged; no scaling or sign change is applied here.
		 */
		Constants setJitter(float jitterX, float jitterY) {
			putFloat2(address() + JITTER_OFFSET, jitterX, jitterY);
			return this;
		}

		/**
		 * Stores the two motion-vector scale factors as given.
		 */
		Constants setMotionVectorScale(float scaleX, float scaleY) {
			putFloat2(address() + MVEC_SCALE, scaleX, scaleY);
			return this;
		}

		Constants setCameraPinholeOffset(float x, float y) {
			putFloat2(address() + CAMERA_PINHOLE_OFFSET, x, y);
			return this;
		}

		/**
		 * Writes four 12-byte vectors in parameter order: position, up, right, forward.
		 */
		Constants setCameraVectors(float posX, float posY, float posZ, float upX, float upY, float upZ,
				float rightX, float rightY, float rightZ, float fwdX, float fwdY, float fwdZ) {
			putFloat3(address() + CAMERA_POS, posX, posY, posZ);
			putFloat3(address() + CAMERA_UP, upX, upY, upZ);
			putFloat3(address() + CAMERA_RIGHT, rightX, rightY, rightZ);
			putFloat3(address() + CAMERA_FWD, fwdX, fwdY, fwdZ);
			return this;
		}

		/**
		 * Besides the four projection values, this also stores Float.MAX_VALUE as the
		 * motion-vector invalid value. That field stays at zero from init until this method runs.
		 */
		Constants setCameraProjectionInfo(float nearPlane, float farPlane, float fov, float aspectRatio) {
			memPutFloat(address() + CAMERA_NEAR, nearPlane);
			memPutFloat(address() + CAMERA_FAR, farPlane);
			memPutFloat(address() + CAMERA_FOV, fov);
			memPutFloat(address() + CAMERA_ASPECT_RATIO, aspectRatio);
			memPutFloat(address() + MOTION_VECTORS_INVALID_VALUE, Float.MAX_VALUE);
			return this;
		}

		/**
		 * Rewrites all seven flag bytes as BOOLEAN_TRUE or BOOLEAN_FALSE, replacing the
		 * BOOLEAN_INVALID values that init left. The 3D-motion-vector and orthographic flags are
		 * always written false here.
		 */
		Constants setFlags(boolean depthInverted, boolean cameraMotionIncluded, boolean reset,
				boolean motionVectorsDilated, boolean motionVectorsJittered) {
			memPutByte(address() + DEPTH_INVERTED, depthInverted ? BOOLEAN_TRUE : BOOLEAN_FALSE);
			memPutByte(address() + CAMERA_MOTION_INCLUDED, cameraMotionIncluded ? BOOLEAN_TRUE : BOOLEAN_FALSE);
			memPutByte(address() + MOTION_VECTORS_3D, BOOLEAN_FALSE);
			memPutByte(address() + RESET, reset ? BOOLEAN_TRUE : BOOLEAN_FALSE);
			memPutByte(address() + ORTHOGRAPHIC_PROJECTION, BOOLEAN_FALSE);
			memPutByte(address() + MOTION_VECTORS_DILATED, motionVectorsDilated ? BOOLEAN_TRUE : BOOLEAN_FALSE);
			memPutByte(address() + MOTION_VECTORS_JITTERED, motionVectorsJittered ? BOOLEAN_TRUE : BOOLEAN_FALSE);
			return this;
		}

		static Constants malloc(MemoryStack stack) {
			return new Constants(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Start-up settings record with fixed offsets for each pointer width. Pointer fields are 8
	 * bytes on 64-bit and 4 on 32-bit, but FLAGS is 8 bytes on both. For example, FLAGS fills
	 * 88..95 with the features pointer at 96 on 64-bit, and fills 56..63 with the pointer at 64 on
	 * 32-bit.
	 */
	static final class Preferences extends Struct<Preferences> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int SHOW_CONSOLE;
		private static final int LOG_LEVEL;
		private static final int PATHS_TO_PLUGINS;
		private static final int NUM_PATHS_TO_PLUGINS;
		private static final int PATH_TO_LOGS_AND_DATA;
		private static final int ALLOCATE_CALLBACK;
		private static final int RELEASE_CALLBACK;
		private static final int LOG_MESSAGE_CALLBACK;
		private static final int FLAGS;
		private static final int FEATURES_TO_LOAD;
		private static final int NUM_FEATURES_TO_LOAD;
		private static final int APPLICATION_ID;
		private static final int ENGINE;
		private static final int ENGINE_VERSION;
		private static final int PROJECT_ID;
		private static final int RENDER_API;

		static {
			ALIGNOF = POINTER_SIZE;
			SIZEOF = POINTER_SIZE == Long.BYTES ? 144 : 92;
			SHOW_CONSOLE = POINTER_SIZE == Long.BYTES ? 32 : 24;
			LOG_LEVEL = POINTER_SIZE == Long.BYTES ? 36 : 28;
			PATHS_TO_PLUGINS = POINTER_SIZE == Long.BYTES ? 40 : 32;
			NUM_PATHS_TO_PLUGINS = POINTER_SIZE == Long.BYTES ? 48 : 36;
			PATH_TO_LOGS_AND_DATA = POINTER_SIZE == Long.BYTES ? 56 : 40;
			ALLOCATE_CALLBACK = POINTER_SIZE == Long.BYTES ? 64 : 44;
			RELEASE_CALLBACK = POINTER_SIZE == Long.BYTES ? 72 : 48;
			LOG_MESSAGE_CALLBACK = POINTER_SIZE == Long.BYTES ? 80 : 52;
			FLAGS = POINTER_SIZE == Long.BYTES ? 88 : 56;
			FEATURES_TO_LOAD = POINTER_SIZE == Long.BYTES ? 96 : 64;
			NUM_FEATURES_TO_LOAD = POINTER_SIZE == Long.BYTES ? 104 : 68;
			APPLICATION_ID = POINTER_SIZE == Long.BYTES ? 108 : 72;
			ENGINE = POINTER_SIZE == Long.BYTES ? 112 : 76;
			ENGINE_VERSION = POINTER_SIZE == Long.BYTES ? 120 : 80;
			PROJECT_ID = POINTER_SIZE == Long.BYTES ? 128 : 84;
			RENDER_API = POINTER_SIZE == Long.BYTES ? 136 : 88;
		}

		Preferences(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected Preferences create(long address, ByteBuffer container) {
			return new Preferences(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Fills every named field: console off, verbose logging, plugin paths and count, logs
		 * path, three null callbacks, flags, feature list and count, application id 0, the custom
		 * engine type, engine-version and project-id pointers, and the Vulkan render API. The
		 * address arguments are only stored, so the memory they point to must stay alive through
		 * the native call that reads this record.
		 */
		Preferences set(long featuresAddress, int featureCount, long pluginPathsAddress, int pluginPathCount,
				long logsPathAddress, long engineVersionAddress, long projectIdAddress) {
			putHeader(address(), 0x1CA10965, 0xBF8E, 0x432B, 0x8D, 0xA1, 0x67, 0x16, 0xD8, 0x79, 0xFB,
					0x14, STRUCT_VERSION_1);
			memPutByte(address() + SHOW_CONSOLE, BOOLEAN_FALSE);
			memPutInt(address() + LOG_LEVEL, LOG_LEVEL_VERBOSE);
			memPutAddress(address() + PATHS_TO_PLUGINS, pluginPathsAddress);
			memPutInt(address() + NUM_PATHS_TO_PLUGINS, pluginPathCount);
			memPutAddress(address() + PATH_TO_LOGS_AND_DATA, logsPathAddress);
			memPutAddress(address() + ALLOCATE_CALLBACK, NULL);
			memPutAddress(address() + RELEASE_CALLBACK, NULL);
			memPutAddress(address() + LOG_MESSAGE_CALLBACK, NULL);
			// Written with memPutLong because the flags slot is 8 bytes wide on both pointer
			// widths.
			memPutLong(address() + FLAGS, PREFERENCE_FLAG_DISABLE_CL_STATE_TRACKING
					| PREFERENCE_FLAG_USE_MANUAL_HOOKING
					| PREFERENCE_FLAG_USE_FRAME_BASED_RESOURCE_TAGGING);
			memPutAddress(address() + FEATURES_TO_LOAD, featuresAddress);
			memPutInt(address() + NUM_FEATURES_TO_LOAD, featureCount);
			memPutInt(address() + APPLICATION_ID, 0);
			memPutInt(address() + ENGINE, ENGINE_TYPE_CUSTOM);
			memPutAddress(address() + ENGINE_VERSION, engineVersionAddress);
			memPutAddress(address() + PROJECT_ID, projectIdAddress);
			memPutInt(address() + RENDER_API, RENDER_API_VULKAN);
			return this;
		}

		static Preferences malloc(MemoryStack stack) {
			return new Preferences(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Upscaling options: mode, output size, sharpness and exposure values, three flag bytes, six
	 * per-mode preset ints, and two more flag bytes, after the header.
	 */
	static final class DlssOptions extends Struct<DlssOptions> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int MODE;
		private static final int OUTPUT_WIDTH;
		private static final int OUTPUT_HEIGHT;
		private static final int SHARPNESS;
		private static final int PRE_EXPOSURE;
		private static final int EXPOSURE_SCALE;
		private static final int COLOR_BUFFERS_HDR;
		private static final int INDICATOR_INVERT_AXIS_X;
		private static final int INDICATOR_INVERT_AXIS_Y;
		private static final int DLAA_PRESET;
		private static final int QUALITY_PRESET;
		private static final int BALANCED_PRESET;
		private static final int PERFORMANCE_PRESET;
		private static final int ULTRA_PERFORMANCE_PRESET;
		private static final int ULTRA_QUALITY_PRESET;
		private static final int USE_AUTO_EXPOSURE;
		private static final int ALPHA_UPSCALING_ENABLED;

		static {
			Layout layout = __struct(
					__member(POINTER_SIZE),
					__member(16, 4),
					__member(POINTER_SIZE),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(1),
					__member(1),
					__member(1),
					__padding(1, true),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(1),
					__member(1));
			// With 8-byte pointers: mode at 32, output size at 36 and 40, three floats at 44..55,
			// flag bytes at 56..58, the padding byte 59 (index 12), six preset ints at 60..83, and
			// two flag bytes at 84 and 85. The size is 88 after rounding to 8.
			SIZEOF = layout.getSize();
			ALIGNOF = layout.getAlignment();
			MODE = layout.offsetof(3);
			OUTPUT_WIDTH = layout.offsetof(4);
			OUTPUT_HEIGHT = layout.offsetof(5);
			SHARPNESS = layout.offsetof(6);
			PRE_EXPOSURE = layout.offsetof(7);
			EXPOSURE_SCALE = layout.offsetof(8);
			COLOR_BUFFERS_HDR = layout.offsetof(9);
			INDICATOR_INVERT_AXIS_X = layout.offsetof(10);
			INDICATOR_INVERT_AXIS_Y = layout.offsetof(11);
			DLAA_PRESET = layout.offsetof(13);
			QUALITY_PRESET = layout.offsetof(14);
			BALANCED_PRESET = layout.offsetof(15);
			PERFORMANCE_PRESET = layout.offsetof(16);
			ULTRA_PERFORMANCE_PRESET = layout.offsetof(17);
			ULTRA_QUALITY_PRESET = layout.offsetof(18);
			USE_AUTO_EXPOSURE = layout.offsetof(19);
			ALPHA_UPSCALING_ENABLED = layout.offsetof(20);
		}

		DlssOptions(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected DlssOptions create(long address, ByteBuffer container) {
			return new DlssOptions(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Writes the version-3 header and a full set of values; the caller chooses only mode and
		 * output size. Sharpness is 0, pre-exposure and exposure scale are 1, all presets are 0,
		 * auto exposure is on, and HDR, indicator inversion and alpha upscaling are off.
		 */
		DlssOptions set(int mode, int outputWidth, int outputHeight) {
			putHeader(address(), 0x6AC826E4, 0x4C61, 0x4101, 0xA9, 0x2D, 0x63, 0x8D, 0x42, 0x10, 0x57,
					0xB8, STRUCT_VERSION_3);
			memPutInt(address() + MODE, mode);
			memPutInt(address() + OUTPUT_WIDTH, outputWidth);
			memPutInt(address() + OUTPUT_HEIGHT, outputHeight);
			memPutFloat(address() + SHARPNESS, 0.0f);
			memPutFloat(address() + PRE_EXPOSURE, 1.0f);
			memPutFloat(address() + EXPOSURE_SCALE, 1.0f);
			memPutByte(address() + COLOR_BUFFERS_HDR, BOOLEAN_FALSE);
			memPutByte(address() + INDICATOR_INVERT_AXIS_X, BOOLEAN_FALSE);
			memPutByte(address() + INDICATOR_INVERT_AXIS_Y, BOOLEAN_FALSE);
			memPutInt(address() + DLAA_PRESET, 0);
			memPutInt(address() + QUALITY_PRESET, 0);
			memPutInt(address() + BALANCED_PRESET, 0);
			memPutInt(address() + PERFORMANCE_PRESET, 0);
			memPutInt(address() + ULTRA_PERFORMANCE_PRESET, 0);
			memPutInt(address() + ULTRA_QUALITY_PRESET, 0);
			memPutByte(address() + USE_AUTO_EXPOSURE, BOOLEAN_TRUE);
			memPutByte(address() + ALPHA_UPSCALING_ENABLED, BOOLEAN_FALSE);
			return this;
		}

		static DlssOptions malloc(MemoryStack stack) {
			return new DlssOptions(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Record the native side fills in: seven ints after the header, of which only the first two,
	 * the optimal render width and height, have getters here.
	 */
	static final class DlssOptimalSettings extends Struct<DlssOptimalSettings> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int OPTIMAL_RENDER_WIDTH;
		private static final int OPTIMAL_RENDER_HEIGHT;

		static {
			Layout layout = __struct(
					__member(POINTER_SIZE),
					__member(16, 4),
					__member(POINTER_SIZE),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4));
			SIZEOF = layout.getSize();
			ALIGNOF = layout.getAlignment();
			OPTIMAL_RENDER_WIDTH = layout.offsetof(3);
			OPTIMAL_RENDER_HEIGHT = layout.offsetof(4);
		}

		DlssOptimalSettings(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected DlssOptimalSettings create(long address, ByteBuffer container) {
			return new DlssOptimalSettings(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Zeroes the record and writes the header so the native side can fill it; until that
		 * happens both getters return 0.
		 */
		DlssOptimalSettings init() {
			memSet(address(), 0, SIZEOF);
			putHeader(address(), 0xEF1D0957, 0xFD58, 0x4DF7, 0xB5, 0x04, 0x8B, 0x69, 0xD8, 0xAA, 0x6B,
					0x76, STRUCT_VERSION_1);
			return this;
		}

		int optimalRenderWidth() {
			return memGetInt(address() + OPTIMAL_RENDER_WIDTH);
		}

		int optimalRenderHeight() {
			return memGetInt(address() + OPTIMAL_RENDER_HEIGHT);
		}

		static DlssOptimalSettings malloc(MemoryStack stack) {
			return new DlssOptimalSettings(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Frame-generation options: fifteen ints covering mode, frame count, flags, sizes and formats,
	 * then an error-callback pointer, a reserved byte, a queue-parallelism int and another
	 * reserved byte.
	 */
	static final class DlssgOptions extends Struct<DlssgOptions> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int MODE;
		private static final int NUM_FRAMES_TO_GENERATE;
		private static final int FLAGS;
		private static final int DYNAMIC_RES_WIDTH;
		private static final int DYNAMIC_RES_HEIGHT;
		private static final int NUM_BACK_BUFFERS;
		private static final int MVEC_DEPTH_WIDTH;
		private static final int MVEC_DEPTH_HEIGHT;
		private static final int COLOR_WIDTH;
		private static final int COLOR_HEIGHT;
		private static final int COLOR_BUFFER_FORMAT;
		private static final int MVEC_BUFFER_FORMAT;
		private static final int DEPTH_BUFFER_FORMAT;
		private static final int HUDLESS_BUFFER_FORMAT;
		private static final int UI_BUFFER_FORMAT;
		private static final int ON_ERROR_CALLBACK;
		private static final int RESERVED_15;
		private static final int QUEUE_PARALLELISM_MODE;
		private static final int RESERVED_16;

		static {
			Layout layout = __struct(
					__member(POINTER_SIZE),
					__member(16, 4),
					__member(POINTER_SIZE),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(POINTER_SIZE),
					__member(1),
					__padding(3, true),
					__member(4),
					__member(1),
					__padding(3, true));
			// Traced with 8-byte pointers: the fifteen ints fill 32..91 and the callback pointer
			// aligns to 96. A byte sits at 104 with padding to 108, the parallelism int is at 108,
			// and a byte at 112 pads to 116, giving a size of 120. The padding entries at indices
			// 20 and 23 are why the parallelism mode is index 21 and the last byte is index 22.
			SIZEOF = layout.getSize();
			ALIGNOF = layout.getAlignment();
			MODE = layout.offsetof(3);
			NUM_FRAMES_TO_GENERATE = layout.offsetof(4);
			FLAGS = layout.offsetof(5);
			DYNAMIC_RES_WIDTH = layout.offsetof(6);
			DYNAMIC_RES_HEIGHT = layout.offsetof(7);
			NUM_BACK_BUFFERS = layout.offsetof(8);
			MVEC_DEPTH_WIDTH = layout.offsetof(9);
			MVEC_DEPTH_HEIGHT = layout.offsetof(10);
			COLOR_WIDTH = layout.offsetof(11);
			COLOR_HEIGHT = layout.offsetof(12);
			COLOR_BUFFER_FORMAT = layout.offsetof(13);
			MVEC_BUFFER_FORMAT = layout.offsetof(14);
			DEPTH_BUFFER_FORMAT = layout.offsetof(15);
			HUDLESS_BUFFER_FORMAT = layout.offsetof(16);
			UI_BUFFER_FORMAT = layout.offsetof(17);
			ON_ERROR_CALLBACK = layout.offsetof(18);
			RESERVED_15 = layout.offsetof(19);
			QUEUE_PARALLELISM_MODE = layout.offsetof(21);
			RESERVED_16 = layout.offsetof(22);
		}

		DlssgOptions(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected DlssgOptions create(long address, ByteBuffer container) {
			return new DlssgOptions(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Writes the version-4 header and every field without clearing first; enabled maps to
		 * DLSS_G_MODE_ON or DLSS_G_MODE_OFF. Sizes and formats are copied as given.
		 */
		DlssgOptions set(boolean enabled, int numFramesToGenerate, int flags, int dynamicResWidth, int dynamicResHeight,
				int backBufferCount, int mvecDepthWidth, int mvecDepthHeight, int colorWidth, int colorHeight,
				int colorFormat, int mvecFormat, int depthFormat, int hudlessFormat, int uiFormat) {
			putHeader(address(), 0xFAC5F1CB, 0x2DFD, 0x4F36, 0xA1, 0xE6, 0x3A, 0x9E, 0x86, 0x52, 0x56,
					0xC5, STRUCT_VERSION_4);
			memPutInt(address() + MODE, enabled ? DLSS_G_MODE_ON : DLSS_G_MODE_OFF);
			// Clamped to at least 1: 0 or -2 becomes 1, while 3 stays 3.
			memPutInt(address() + NUM_FRAMES_TO_GENERATE, Math.max(1, numFramesToGenerate));
			memPutInt(address() + FLAGS, flags);
			memPutInt(address() + DYNAMIC_RES_WIDTH, dynamicResWidth);
			memPutInt(address() + DYNAMIC_RES_HEIGHT, dynamicResHeight);
			memPutInt(address() + NUM_BACK_BUFFERS, backBufferCount);
			memPutInt(address() + MVEC_DEPTH_WIDTH, mvecDepthWidth);
			memPutInt(address() + MVEC_DEPTH_HEIGHT, mvecDepthHeight);
			memPutInt(address() + COLOR_WIDTH, colorWidth);
			memPutInt(address() + COLOR_HEIGHT, colorHeight);
			memPutInt(address() + COLOR_BUFFER_FORMAT, colorFormat);
			memPutInt(address() + MVEC_BUFFER_FORMAT, mvecFormat);
			memPutInt(address() + DEPTH_BUFFER_FORMAT, depthFormat);
			memPutInt(address() + HUDLESS_BUFFER_FORMAT, hudlessFormat);
			memPutInt(address() + UI_BUFFER_FORMAT, uiFormat);
			// The error callback is null, both reserved bytes are BOOLEAN_INVALID, and queue
			// parallelism is always the presenting-client-queue mode.
			memPutAddress(address() + ON_ERROR_CALLBACK, NULL);
			memPutByte(address() + RESERVED_15, BOOLEAN_INVALID);
			memPutInt(address() + QUEUE_PARALLELISM_MODE, DLSS_G_QUEUE_PARALLELISM_BLOCK_PRESENTING_CLIENT_QUEUE);
			memPutByte(address() + RESERVED_16, BOOLEAN_INVALID);
			return this;
		}

		static DlssgOptions malloc(MemoryStack stack) {
			return new DlssgOptions(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Frame-generation state the native side fills in: a VRAM estimate, four ints, two flag bytes,
	 * a fence pointer and a 64-bit fence value.
	 */
	static final class DlssgState extends Struct<DlssgState> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int ESTIMATED_VRAM_USAGE_IN_BYTES;
		private static final int STATUS;
		private static final int MIN_WIDTH_OR_HEIGHT;
		private static final int NUM_FRAMES_ACTUALLY_PRESENTED;
		private static final int NUM_FRAMES_TO_GENERATE_MAX;
		private static final int B_IS_VSYNC_SUPPORT_AVAILABLE;
		private static final int INPUTS_PROCESSING_COMPLETION_FENCE;
		private static final int LAST_PRESENT_INPUTS_PROCESSING_COMPLETION_FENCE_VALUE;

		static {
			Layout layout = __struct(
					__member(POINTER_SIZE),
					__member(16, 4),
					__member(POINTER_SIZE),
					__member(8),
					__member(4),
					__member(4),
					__member(4),
					__member(4),
					__member(1),
					__member(1),
					__padding(POINTER_SIZE == Long.BYTES ? 6 : 2, true),
					__member(POINTER_SIZE),
					__member(8));
			// With 8-byte pointers: the VRAM estimate at 32..39, four ints at 40..55, flag bytes
			// at 56 and 57, six padding bytes up to 64 for the pointer, and the fence value at 72,
			// for a size of 80. With 4-byte pointers the 8-byte estimate aligns to 24, the bytes
			// land at 48 and 49, two padding bytes reach 52 for the pointer, and the final long
			// aligns to 56.
			SIZEOF = layout.getSize();
			ALIGNOF = layout.getAlignment();
			ESTIMATED_VRAM_USAGE_IN_BYTES = layout.offsetof(3);
			STATUS = layout.offsetof(4);
			MIN_WIDTH_OR_HEIGHT = layout.offsetof(5);
			NUM_FRAMES_ACTUALLY_PRESENTED = layout.offsetof(6);
			NUM_FRAMES_TO_GENERATE_MAX = layout.offsetof(7);
			B_IS_VSYNC_SUPPORT_AVAILABLE = layout.offsetof(9);
			INPUTS_PROCESSING_COMPLETION_FENCE = layout.offsetof(11);
			LAST_PRESENT_INPUTS_PROCESSING_COMPLETION_FENCE_VALUE = layout.offsetof(12);
		}

		DlssgState(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected DlssgState create(long address, ByteBuffer container) {
			return new DlssgState(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Must run before the record is passed to native code. It zeroes every field, so the
		 * getters return 0 or false until the native side writes them.
		 */
		DlssgState init() {
			memSet(address(), 0, SIZEOF);
			putHeader(address(), 0xCC8AC8E1, 0xA179, 0x44F5, 0x97, 0xFA, 0xE7, 0x41, 0x12, 0xF9, 0xBC,
					0x61, STRUCT_VERSION_3);
			return this;
		}

		/**
		 * A mask of DLSS_G_STATUS_FAIL_* bits, where 0 is DLSS_G_STATUS_OK. For example, 5 = 1 | 4
		 * means both resolution too low and HDR format not supported.
		 */
		int status() {
			return memGetInt(address() + STATUS);
		}

		int minWidthOrHeight() {
			return memGetInt(address() + MIN_WIDTH_OR_HEIGHT);
		}

		int numFramesActuallyPresented() {
			return memGetInt(address() + NUM_FRAMES_ACTUALLY_PRESENTED);
		}

		int numFramesToGenerateMax() {
			return memGetInt(address() + NUM_FRAMES_TO_GENERATE_MAX);
		}

		/**
		 * Only BOOLEAN_TRUE counts, so BOOLEAN_INVALID (2) or any other byte reads as false.
		 */
		boolean isVsyncSupportAvailable() {
			return memGetByte(address() + B_IS_VSYNC_SUPPORT_AVAILABLE) == BOOLEAN_TRUE;
		}

		/**
		 * Read as a pointer-sized value, so only 4 bytes are read with 4-byte pointers.
		 */
		long inputsProcessingCompletionFence() {
			return memGetAddress(address() + INPUTS_PROCESSING_COMPLETION_FENCE);
		}

		long lastPresentInputsProcessingCompletionFenceValue() {
			return memGetLong(address() + LAST_PRESENT_INPUTS_PROCESSING_COMPLETION_FENCE_VALUE);
		}

		static DlssgState malloc(MemoryStack stack) {
			return new DlssgState(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Latency options with fixed offsets: mode, frame limit, a marker byte, a 2-byte virtual key
	 * and a thread id. On 64-bit these are at 32, 36, 40, 42 and 44, for a size of 48.
	 */
	static final class ReflexOptions extends Struct<ReflexOptions> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int MODE;
		private static final int FRAME_LIMIT_US;
		private static final int USE_MARKERS_TO_OPTIMIZE;
		private static final int VIRTUAL_KEY;
		private static final int ID_THREAD;

		static {
			ALIGNOF = POINTER_SIZE;
			SIZEOF = POINTER_SIZE == Long.BYTES ? 48 : 40;
			MODE = POINTER_SIZE == Long.BYTES ? 32 : 24;
			FRAME_LIMIT_US = POINTER_SIZE == Long.BYTES ? 36 : 28;
			USE_MARKERS_TO_OPTIMIZE = POINTER_SIZE == Long.BYTES ? 40 : 32;
			VIRTUAL_KEY = POINTER_SIZE == Long.BYTES ? 42 : 34;
			ID_THREAD = POINTER_SIZE == Long.BYTES ? 44 : 36;
		}

		ReflexOptions(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected ReflexOptions create(long address, ByteBuffer container) {
			return new ReflexOptions(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Writes the header and the chosen mode. The frame limit, virtual key and thread id are 0
		 * and marker optimization is off. The key is written as a 2-byte short to fit the slot
		 * between the marker byte and the thread id.
		 */
		ReflexOptions set(int mode) {
			putHeader(address(), 0xF03AF81A, 0x6D0B, 0x4902, 0xA6, 0x51, 0xC4, 0x96, 0x5E, 0x21, 0x54,
					0x34, STRUCT_VERSION_1);
			memPutInt(address() + MODE, mode);
			memPutInt(address() + FRAME_LIMIT_US, 0);
			memPutByte(address() + USE_MARKERS_TO_OPTIMIZE, BOOLEAN_FALSE);
			memPutShort(address() + VIRTUAL_KEY, (short) 0);
			memPutInt(address() + ID_THREAD, 0);
			return this;
		}

		static ReflexOptions malloc(MemoryStack stack) {
			return new ReflexOptions(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Requirement record the native side fills in. Only FLAGS and the Vulkan block, which starts
	 * at 104 on 64-bit or 72 on 32-bit, have offsets here. init clears the bytes in between, and
	 * no getter reads them.
	 */
	static final class FeatureRequirements extends Struct<FeatureRequirements> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int FLAGS;
		private static final int VK_NUM_COMPUTE_QUEUES_REQUIRED;
		private static final int VK_NUM_GRAPHICS_QUEUES_REQUIRED;
		private static final int VK_NUM_DEVICE_EXTENSIONS;
		private static final int VK_DEVICE_EXTENSIONS;
		private static final int VK_NUM_INSTANCE_EXTENSIONS;
		private static final int VK_INSTANCE_EXTENSIONS;
		private static final int VK_NUM_FEATURES_12;
		private static final int VK_FEATURES_12;
		private static final int VK_NUM_FEATURES_13;
		private static final int VK_FEATURES_13;
		private static final int VK_NUM_OPTICAL_FLOW_QUEUES_REQUIRED;

		static {
			ALIGNOF = POINTER_SIZE;
			SIZEOF = POINTER_SIZE == Long.BYTES ? 184 : 128;
			FLAGS = POINTER_SIZE == Long.BYTES ? 32 : 24;
			VK_NUM_COMPUTE_QUEUES_REQUIRED = POINTER_SIZE == Long.BYTES ? 104 : 72;
			VK_NUM_GRAPHICS_QUEUES_REQUIRED = POINTER_SIZE == Long.BYTES ? 108 : 76;
			VK_NUM_DEVICE_EXTENSIONS = POINTER_SIZE == Long.BYTES ? 112 : 80;
			VK_DEVICE_EXTENSIONS = POINTER_SIZE == Long.BYTES ? 120 : 84;
			VK_NUM_INSTANCE_EXTENSIONS = POINTER_SIZE == Long.BYTES ? 128 : 88;
			VK_INSTANCE_EXTENSIONS = POINTER_SIZE == Long.BYTES ? 136 : 92;
			VK_NUM_FEATURES_12 = POINTER_SIZE == Long.BYTES ? 144 : 96;
			VK_FEATURES_12 = POINTER_SIZE == Long.BYTES ? 152 : 100;
			VK_NUM_FEATURES_13 = POINTER_SIZE == Long.BYTES ? 160 : 104;
			VK_FEATURES_13 = POINTER_SIZE == Long.BYTES ? 168 : 108;
			VK_NUM_OPTICAL_FLOW_QUEUES_REQUIRED = POINTER_SIZE == Long.BYTES ? 176 : 112;
		}

		FeatureRequirements(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected FeatureRequirements create(long address, ByteBuffer container) {
			return new FeatureRequirements(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Zeroes all SIZEOF bytes and writes the version-2 header, so every count and address
		 * getter returns 0 until the native side fills the record.
		 */
		FeatureRequirements init() {
			memSet(address(), 0, SIZEOF);
			putHeader(address(), 0x66714097, 0xAC6D, 0x4BC6, 0x89, 0x15, 0x1E, 0x0F, 0x55, 0xA6, 0xB6,
					0x1F, STRUCT_VERSION_2);
			return this;
		}

		int flags() {
			return memGetInt(address() + FLAGS);
		}

		/**
		 * Each count getter pairs with the address getter below it; an address is the raw value
		 * stored and may be zero when its count is 0 after init.
		 */
		int extraComputeQueues() {
			return memGetInt(address() + VK_NUM_COMPUTE_QUEUES_REQUIRED);
		}

		int extraGraphicsQueues() {
			return memGetInt(address() + VK_NUM_GRAPHICS_QUEUES_REQUIRED);
		}

		int extraOpticalFlowQueues() {
			return memGetInt(address() + VK_NUM_OPTICAL_FLOW_QUEUES_REQUIRED);
		}

		int instanceExtensionCount() {
			return memGetInt(address() + VK_NUM_INSTANCE_EXTENSIONS);
		}

		/**
		 * Raw address as stored by the native side; its element count is instanceExtensionCount().
		 */
		long instanceExtensions() {
			return memGetAddress(address() + VK_INSTANCE_EXTENSIONS);
		}

		int deviceExtensionCount() {
			return memGetInt(address() + VK_NUM_DEVICE_EXTENSIONS);
		}

		long deviceExtensions() {
			return memGetAddress(address() + VK_DEVICE_EXTENSIONS);
		}

		int feature12Count() {
			return memGetInt(address() + VK_NUM_FEATURES_12);
		}

		long feature12Names() {
			return memGetAddress(address() + VK_FEATURES_12);
		}

		int feature13Count() {
			return memGetInt(address() + VK_NUM_FEATURES_13);
		}

		long feature13Names() {
			return memGetAddress(address() + VK_FEATURES_13);
		}

		static FeatureRequirements malloc(MemoryStack stack) {
			return new FeatureRequirements(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Identifies the adapter by Vulkan physical device rather than by LUID: set writes a null LUID
	 * pointer with size 0.
	 */
	static final class AdapterInfo extends Struct<AdapterInfo> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int DEVICE_LUID;
		private static final int DEVICE_LUID_SIZE;
		private static final int VK_PHYSICAL_DEVICE;

		static {
			ALIGNOF = POINTER_SIZE;
			SIZEOF = POINTER_SIZE == Long.BYTES ? 56 : 36;
			DEVICE_LUID = POINTER_SIZE == Long.BYTES ? 32 : 24;
			DEVICE_LUID_SIZE = POINTER_SIZE == Long.BYTES ? 40 : 28;
			VK_PHYSICAL_DEVICE = POINTER_SIZE == Long.BYTES ? 48 : 32;
		}

		AdapterInfo(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected AdapterInfo create(long address, ByteBuffer container) {
			return new AdapterInfo(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Writes the header, the null LUID pointer, the 0 LUID size and the physical-device
		 * handle; there is no memSet, so only these fields are written.
		 */
		AdapterInfo set(long physicalDeviceAddress) {
			putHeader(address(), 0x0677315F, 0xA746, 0x4492, 0x9F, 0x42, 0xCB, 0x61, 0x42, 0xC9,
					0xC3, 0xD4, STRUCT_VERSION_1);
			memPutAddress(address() + DEVICE_LUID, NULL);
			memPutInt(address() + DEVICE_LUID_SIZE, 0);
			memPutAddress(address() + VK_PHYSICAL_DEVICE, physicalDeviceAddress);
			return this;
		}

		static AdapterInfo malloc(MemoryStack stack) {
			return new AdapterInfo(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * Vulkan context for the native side: device, instance and physical-device handles,
	 * index/family pairs for the compute, graphics and optical-flow queues, a native optical-flow
	 * byte and three queue-create flag ints.
	 */
	static final class VulkanInfo extends Struct<VulkanInfo> implements NativeResource {
		static final int SIZEOF;
		private static final int ALIGNOF;
		private static final int DEVICE;
		private static final int INSTANCE;
		private static final int PHYSICAL_DEVICE;
		private static final int COMPUTE_QUEUE_INDEX;
		private static final int COMPUTE_QUEUE_FAMILY;
		private static final int GRAPHICS_QUEUE_INDEX;
		private static final int GRAPHICS_QUEUE_FAMILY;
		private static final int OPTICAL_FLOW_QUEUE_INDEX;
		private static final int OPTICAL_FLOW_QUEUE_FAMILY;
		private static final int USE_NATIVE_OPTICAL_FLOW_MODE;
		private static final int COMPUTE_QUEUE_CREATE_FLAGS;
		private static final int GRAPHICS_QUEUE_CREATE_FLAGS;
		private static final int OPTICAL_FLOW_QUEUE_CREATE_FLAGS;

		static {
			ALIGNOF = POINTER_SIZE;
			SIZEOF = POINTER_SIZE == Long.BYTES ? 96 : 76;
			DEVICE = POINTER_SIZE == Long.BYTES ? 32 : 24;
			INSTANCE = POINTER_SIZE == Long.BYTES ? 40 : 28;
			PHYSICAL_DEVICE = POINTER_SIZE == Long.BYTES ? 48 : 32;
			COMPUTE_QUEUE_INDEX = POINTER_SIZE == Long.BYTES ? 56 : 36;
			COMPUTE_QUEUE_FAMILY = POINTER_SIZE == Long.BYTES ? 60 : 40;
			GRAPHICS_QUEUE_INDEX = POINTER_SIZE == Long.BYTES ? 64 : 44;
			GRAPHICS_QUEUE_FAMILY = POINTER_SIZE == Long.BYTES ? 68 : 48;
			OPTICAL_FLOW_QUEUE_INDEX = POINTER_SIZE == Long.BYTES ? 72 : 52;
			OPTICAL_FLOW_QUEUE_FAMILY = POINTER_SIZE == Long.BYTES ? 76 : 56;
			USE_NATIVE_OPTICAL_FLOW_MODE = POINTER_SIZE == Long.BYTES ? 80 : 60;
			COMPUTE_QUEUE_CREATE_FLAGS = POINTER_SIZE == Long.BYTES ? 84 : 64;
			GRAPHICS_QUEUE_CREATE_FLAGS = POINTER_SIZE == Long.BYTES ? 88 : 68;
			OPTICAL_FLOW_QUEUE_CREATE_FLAGS = POINTER_SIZE == Long.BYTES ? 92 : 72;
		}

		VulkanInfo(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected VulkanInfo create(long address, ByteBuffer container) {
			return new VulkanInfo(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Copies the three handles and the compute and graphics queue pairs, with each queue's
		 * index before its family to match field order. The optical-flow queue values, native
		 * optical-flow mode and all three create-flag ints are written as zero or false.
		 */
		VulkanInfo set(long deviceAddress, long instanceAddress, long physicalDeviceAddress, int computeQueueIndex,
				int computeQueueFamily, int graphicsQueueIndex, int graphicsQueueFamily) {
			putHeader(address(), 0x0EED6FD5, 0x82CD, 0x43A9, 0xBD, 0xB5, 0x47, 0xA5, 0xBA, 0x2F, 0x45,
					0xD6, STRUCT_VERSION_3);
			memPutAddress(address() + DEVICE, deviceAddress);
			memPutAddress(address() + INSTANCE, instanceAddress);
			memPutAddress(address() + PHYSICAL_DEVICE, physicalDeviceAddress);
			memPutInt(address() + COMPUTE_QUEUE_INDEX, computeQueueIndex);
			memPutInt(address() + COMPUTE_QUEUE_FAMILY, computeQueueFamily);
			memPutInt(address() + GRAPHICS_QUEUE_INDEX, graphicsQueueIndex);
			memPutInt(address() + GRAPHICS_QUEUE_FAMILY, graphicsQueueFamily);
			memPutInt(address() + OPTICAL_FLOW_QUEUE_INDEX, 0);
			memPutInt(address() + OPTICAL_FLOW_QUEUE_FAMILY, 0);
			memPutByte(address() + USE_NATIVE_OPTICAL_FLOW_MODE, BOOLEAN_FALSE);
			memPutInt(address() + COMPUTE_QUEUE_CREATE_FLAGS, 0);
			memPutInt(address() + GRAPHICS_QUEUE_CREATE_FLAGS, 0);
			memPutInt(address() + OPTICAL_FLOW_QUEUE_CREATE_FLAGS, 0);
			return this;
		}

		static VulkanInfo malloc(MemoryStack stack) {
			return new VulkanInfo(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}

	/**
	 * A header followed by one int id. On 64-bit the value is at 32 and the size rounds to 40; on
	 * 32-bit the value is at 24 and the size is 28.
	 */
	static final class ViewportHandle extends Struct<ViewportHandle> implements NativeResource {
		static int SIZEOF;
		private static int ALIGNOF;
		private static int VALUE;

		static {
			if (POINTER_SIZE == Long.BYTES) {
				ALIGNOF = 8;
				SIZEOF = 40;
				VALUE = 32;
			} else {
				ALIGNOF = 4;
				SIZEOF = 28;
				VALUE = 24;
			}
		}

		ViewportHandle(long address, ByteBuffer container) {
			super(address, container);
		}

		@Override
		protected ViewportHandle create(long address, ByteBuffer container) {
			return new ViewportHandle(address, container);
		}

		@Override
		public int sizeof() {
			return SIZEOF;
		}

		/**
		 * Clears the record first, so on 64-bit the four bytes after the value are zero as well.
		 */
		ViewportHandle set(int value) {
			memSet(address(), 0, SIZEOF);
			putHeader(address(), 0x171B6435, 0x9B3C, 0x4FC8, 0x99, 0x94, 0xFB, 0xE5, 0x25, 0x69, 0xAA,
					0xA4, STRUCT_VERSION_1);
			memPutInt(address() + VALUE, value);
			return this;
		}

		static ViewportHandle malloc(MemoryStack stack) {
			return new ViewportHandle(stack.nmalloc(ALIGNOF, SIZEOF), null);
		}
	}
}
