package net.calnotix.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.calnotix.config.gui.VOptionScreen;

/**
 * Mod Menu's entry: the mod's config button opens the options screen.
 */
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return VOptionScreen::new;
    }
}
