/*
 * Mixin accessor reading field_21403 of the target nested class as a class_1921.class_4688.
 */
package net.calnotix.mixin.render;

import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net/minecraft/class_1921$class_4687")
public interface RenderTypeAccessor {
    @Accessor("field_21403")
    class_1921.class_4688 calnotix$getState();
}
