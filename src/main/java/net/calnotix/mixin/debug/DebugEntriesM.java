/*
 * Hooks the end of class_11631's static initializer to add one entry, keyed
 * calnotix:frame_generation and backed by a DebugEntryFrameGenStats object.
 */
package net.calnotix.mixin.debug;

import net.minecraft.class_11631;
import net.minecraft.class_2960;
import net.calnotix.Initializer;
import net.calnotix.render.profiling.DebugEntryFrameGenStats;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers the frame-generation entry with the game's debug entries once they are set up.
 */
@Mixin(class_11631.class)
public abstract class DebugEntriesM {
    /**
     * TAIL runs after the class's own static setup, so the entry is added once, when the class
     * first loads.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void calnotix$registerFrameGenStats(CallbackInfo ci) {
        class_11631.method_72763(class_2960.method_60655(Initializer.MOD_ID, "frame_generation"), new DebugEntryFrameGenStats());
    }
}
