/*
 * Injects three hooks into the target class that drive the renderer's main pass around GUI
 * drawing, each active only when a Renderer instance exists and the main pass asks to resolve
 * before GUI. Around one call in method_3192 it begins and ends a GUI capture on the current
 * command buffer; at the return of method_3188 it resolves the main pass for the GUI. It also
 * replaces method_32796 entirely.
 */
package net.calnotix.mixin.render;

import net.minecraft.class_757;
import net.minecraft.class_9779;
import net.calnotix.vulkan.Renderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class GameRendererMixin {

    /**
     * Runs at RETURN, so after all of method_3188's own work.
     */
    @Inject(method = "method_3188(Lnet/minecraft/class_9779;)V", at = @At("RETURN"))
    private void resolveMainPassBeforeGui(class_9779 deltaTracker, CallbackInfo ci) {
        Renderer renderer = Renderer.getInstance();
        if (renderer != null && renderer.getMainPass().shouldResolveBeforeGui()) {
            renderer.getMainPass().resolveForGui(Renderer.getCommandBuffer());
        }
    }

    @Inject(
            method = "method_3192(Lnet/minecraft/class_9779;Z)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11246;method_70926()V", shift = At.Shift.BEFORE)
    )
    private void beginMainPassGuiCapture(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        Renderer renderer = Renderer.getInstance();
        if (renderer != null && renderer.getMainPass().shouldResolveBeforeGui()) {
            renderer.getMainPass().beginGuiCapture(Renderer.getCommandBuffer());
        }
    }

    @Inject(
            method = "method_3192(Lnet/minecraft/class_9779;Z)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_70879()V", shift = At.Shift.AFTER)
    )
    private void endMainPassGuiCapture(class_9779 deltaTracker, boolean renderLevel, CallbackInfo ci) {
        Renderer renderer = Renderer.getInstance();
        if (renderer != null && renderer.getMainPass().shouldResolveBeforeGui()) {
            renderer.getMainPass().endGuiCapture(Renderer.getCommandBuffer());
        }
    }

    /**
     * Overwrite replaces the whole target body, so this always returns positive infinity
     * regardless of game state.
     */
    @Overwrite
    public float method_32796() {
        return Float.POSITIVE_INFINITY;
    }
}
