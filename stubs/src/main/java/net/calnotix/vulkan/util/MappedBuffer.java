// Stand-in for the Vulkan renderer's mapped uniform buffer (host): a plain native-order direct ByteBuffer, no GPU memory.
package net.calnotix.vulkan.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MappedBuffer {
    public final ByteBuffer buffer;

    public MappedBuffer(int size) {
        this.buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    public void putFloat(int byteOffset, float value) {
        buffer.putFloat(byteOffset, value);
    }
}
