/*
 * Rewrites a debug-screen line that starts with a number followed by fps so it shows DLSS
 * frame-generation output from the backend's debug snapshot; any other line passes through
 * unchanged.
 */
package net.calnotix.mixin.debug;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calnotix.vulkan.upscaling.dlss.DlssVulkanBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net/minecraft/class_340$1")
public abstract class DebugScreenOverlayPriorityLineM {
    @Unique
    private static final Pattern CALNOTIX_FPS_LINE_PATTERN = Pattern.compile("^(\\d+) fps\\b.*", Pattern.CASE_INSENSITIVE);

    /**
     * Runs at method entry and replaces the String argument. Example: line "60 fps" with snapshot
     * native 0, effective 0, multiplier 3 gives "DLSS 180 FPS (60x3)".
     */
    @ModifyVariable(method = "method_72745(Ljava/lang/String;)V", at = @At("HEAD"), argsOnly = true)
    private String calnotix$replaceFrameGenFpsLine(String line) {
        Matcher matcher = CALNOTIX_FPS_LINE_PATTERN.matcher(line);
        if (!matcher.matches()) {
            return line;
        }

        DlssVulkanBackend.FrameGenerationDebugSnapshot snapshot = DlssVulkanBackend.getFrameGenerationDebugSnapshot();
        int multiplier = Math.max(1, snapshot.currentMultiplier());
        // Leaves the line alone unless the snapshot is available, enabled and multiplying by more
        // than 1.
        if (!snapshot.available() || !snapshot.enabled() || multiplier <= 1) {
            return line;
        }

        int parsedBaseFps = Integer.parseInt(matcher.group(1));
        // Snapshot native FPS takes precedence over the number parsed from the line.
        int baseFps = snapshot.nativeFps() > 0 ? snapshot.nativeFps() : parsedBaseFps;
        if (baseFps <= 0) {
            return line;
        }

        int actualFps = snapshot.effectiveFps() > 0 ? snapshot.effectiveFps() : baseFps * multiplier;
        return String.format(Locale.ROOT, "DLSS %d FPS (%dx%d)", actualFps, baseFps, multiplier);
    }
}
