package net.calnotix.mixin.render;

import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_4668;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the TextureBinding inner class to read the texture location.
 */
@Mixin(class_4668.class_4683.class)
public interface TextureBindingAccessor {
    @Accessor("field_21397")
    Optional<class_2960> calnotix$getTexture();

    /**
     * Unwraps the Optional and returns null when it is empty, so callers must null-check the
     * result.
     */
    default class_2960 getLocation() {
        return calnotix$getTexture().orElse(null);
    }
}
