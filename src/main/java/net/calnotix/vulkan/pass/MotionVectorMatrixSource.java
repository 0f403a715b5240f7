package net.calnotix.vulkan.pass;

import org.joml.Matrix4f;

/**
 * The matrices an upscaler keeps for motion vectors. Each method copies one into dest and returns
 * dest.
 */
public interface MotionVectorMatrixSource {
    Matrix4f getPreviousViewProjection(Matrix4f dest);

    Matrix4f getCurrentViewProjection(Matrix4f dest);

    Matrix4f getPreviousProjection(Matrix4f dest);

    Matrix4f getCurrentProjection(Matrix4f dest);

    Matrix4f getCurrentJitteredInverseViewProjection(Matrix4f dest);
}
