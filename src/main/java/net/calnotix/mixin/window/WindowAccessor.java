/*
 * Mixin accessor interface that exposes two private fields of class_1041 to outside code: a long
 * through getHandle and a class_3678 through getEventHandler.
 */
package net.calnotix.mixin.window;

import net.minecraft.class_1041;
import net.minecraft.class_3678;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1041.class)
public interface WindowAccessor {

    @Accessor("field_5187")
    long getHandle();

    @Accessor("field_5176")
    class_3678 getEventHandler();
}
