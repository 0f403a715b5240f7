// Stand-in for Minecraft's game options (host); fixed default values.
package net.minecraft;

/**
 * Only defaults are held here, while the game loads these from its options file.
 */
public class class_315 {
    private final class_7172<Boolean> viewBobbing = new class_7172<>(true);
    private final class_7172<Double> damageTilt = new class_7172<>(1.0);
    private final class_7172<Double> distortionScale = new class_7172<>(1.0);

    public class_7172<Boolean> method_42448() {
        return viewBobbing;
    }

    public class_7172<Double> method_48974() {
        return damageTilt;
    }

    public class_7172<Double> method_42453() {
        return distortionScale;
    }
}
