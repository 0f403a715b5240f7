// Stand-in for Minecraft's game renderer (host); fixed render distance, camera with a plain partial tick.
package net.minecraft;

public class class_757 {
    private final Camera camera = new Camera();

    public float method_3193() {
        return 256.0f;
    }

    public Camera method_19418() {
        return camera;
    }

    public static class Camera {
        public float method_55437() {
            return 1.0f;
        }
    }
}
