/*
 * Mixin invoker that lets callers run the target class's method_23564 and get its Optional result.
 */
package net.calnotix.mixin.render;

import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_4668;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_4668.class_5939.class)
public interface EmptyTextureStateShardAccessor {
    @Invoker("method_23564")
    Optional<class_2960> callCutoutTexture();
}
