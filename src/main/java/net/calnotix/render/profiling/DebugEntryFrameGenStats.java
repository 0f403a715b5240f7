/*
 * Adds a frame generation section to the debug screen from the DLSS backend's debug snapshot. When
 * the snapshot reports itself available, it adds three text lines: the on or off state, native
 * versus effective FPS with the multiplier, and requested versus supported generated frames. All
 * three lines are handed to the displayer as one group under a fixed key.
 */
package net.calnotix.render.profiling;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11630;
import net.minecraft.class_11632;
import net.minecraft.class_1937;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.calnotix.vulkan.upscaling.dlss.DlssVulkanBackend;

import org.jetbrains.annotations.Nullable;

public class DebugEntryFrameGenStats implements class_11632 {
    /**
     * Group key built from "vkmod" and "framegen"; all lines from this entry are filed under it.
     */
    private static final class_2960 GROUP = class_2960.method_60655("vkmod", "framegen");

    @Override
    public void method_72751(class_11630 debugScreenDisplayer, @Nullable class_1937 level, @Nullable class_2818 levelChunk, @Nullable class_2818 otherLevelChunk) {
        var snapshot = DlssVulkanBackend.getFrameGenerationDebugSnapshot();
        // With no snapshot data the entry adds nothing, not even the OFF line.
        if (!snapshot.available()) {
            return;
        }

        List<String> lines = new ArrayList<>();
        lines.add(snapshot.enabled() ? "DLSS Frame Generation: ON" : "DLSS Frame Generation: OFF");
        // Example: native 60, effective 120 and multiplier 2 give "DLSS-G FPS: native 60 ->
        // effective 120 (x2)".
        lines.add(String.format(
                "DLSS-G FPS: native %d -> effective %d (x%d)",
                snapshot.nativeFps(), snapshot.effectiveFps(), snapshot.currentMultiplier()
        ));
        lines.add(String.format(
                "DLSS-G Frames: requested %d, supported max %d",
                snapshot.requestedGeneratedFrames(), snapshot.supportedGeneratedFrames()
        ));

        debugScreenDisplayer.method_72744(GROUP, lines);
    }
}
